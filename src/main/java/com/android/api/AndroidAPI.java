/*
 * Exposes one process-wide facade that forwards device requests to seven feature managers
 * (network, system control, UART serial ports, GPIO, power alarms, display and device information)
 * and to a few static Util helpers. Callers obtain it through androidAPICreate, which stores the
 * application context before the lazily built singleton is first touched, so every manager is
 * constructed with that context. Apart from the navigation-bar slide method, each public method
 * passes its arguments straight to one manager or Util call and returns that result unchanged. All
 * checks and failure handling therefore live in those targets.
 */
package com.android.api;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.util.Log;

import com.android.api.alarm.AlarmControlManager;
import com.android.api.alarm.SpiritAlarmItem;
import com.android.api.display.DisplayControlManager;
import com.android.api.display.device.DeviceInfoManager;
import com.android.api.gpio.GpioControlManager;
import com.android.api.net.IpInfo;
import com.android.api.net.NetControlManager;
import com.android.api.net.SimInfo;
import com.android.api.sysctrl.SysControlManager;
import com.android.api.uart.UartControlManager;
import com.android.api.uart.UartReceiveDataCallback;
import com.android.api.util.Util;

import java.util.List;

public class AndroidAPI {
	private static final String TAG = "AndroidAPI";
	private DeviceInfoManager mDeviceInfoManager;
	private DisplayControlManager mDisplayControlManager;
	private AlarmControlManager mAlarmControlManager;
	private GpioControlManager mGpioControlManager;
	private UartControlManager mUartControlManager;
	private SysControlManager mSysControlManager;
	private NetControlManager mNetControlManager;
	/**
	 * Static so that androidAPICreate can set it before the singleton exists, because the private
	 * constructor reads it while SingletonHolder initializes. Later calls overwrite it, but the
	 * managers keep the context they received on the first call.
	 */
	private static Context mContext;
	
	/**
	 * Runs once, during SingletonHolder class initialization, and hands each manager whatever
	 * context androidAPICreate recorded just before. Since androidAPICreate is the only code shown
	 * touching the holder, the context is already set when this runs.
	 */
	private AndroidAPI(){
		mDeviceInfoManager = new DeviceInfoManager(mContext);
		mDisplayControlManager = new DisplayControlManager(mContext);
		mAlarmControlManager = new AlarmControlManager(mContext);
		mGpioControlManager = new GpioControlManager(mContext);
		mUartControlManager = new UartControlManager(mContext);
		mSysControlManager = new SysControlManager(mContext);
		mNetControlManager = new NetControlManager(mContext);
	}
	
	/**
	 * The JVM initializes this holder on first access to instance, so construction is lazy and
	 * happens exactly once, even when several threads call androidAPICreate together.
	 */
	private final static class SingletonHolder {
		private final static AndroidAPI instance = new AndroidAPI();
	}
	
	/**
	 * Only the application context is kept, so the static field does not hold on to an Activity.
	 * Only the first call decides the managers' context, and every call returns the same instance.
	 * A null context throws NullPointerException here.
	 */
	public static AndroidAPI androidAPICreate(Context context) {
		mContext = context.getApplicationContext();
		return SingletonHolder.instance;
	}
	
	/*==================版本号===================*/
	public String androidAPIVersion() { return "1.5";}

    /*==================网络控制===================*/
	public void netctrl_setWifiEnabled(boolean enabled){
		mNetControlManager.setWifiEnabled(enabled);
	}

	public void netctrl_scanWifi(NetControlManager.WifiScanListener callback) {
		 mNetControlManager.scanWifi(callback);
	}

	public void netctrl_connectWifi(String ssid, String psk) {
		mNetControlManager.connectWifi(ssid, psk);
	}

	public WifiInfo netctrl_getCurrentWifiInfo() {
		return mNetControlManager.getCurrentWifiInfo();
	}

	public void netctrl_setWifiStaticIp(IpInfo info) {
		mNetControlManager.setWifiStaticIp(info);
	}

	public void netctrl_setWifiDhcp() {
		mNetControlManager.setWifiDhcp();
	}

	public IpInfo netctrl_getEthInfo(NetControlManager.EthPort port) {
		return mNetControlManager.getEthInfo(port);
	}

	public void netctrl_setEthStaticIp(NetControlManager.EthPort port, IpInfo info) {
		 mNetControlManager.setEthStaticIp(port, info);
	}

	public void netctrl_setEthDhcp(NetControlManager.EthPort port) {
		 mNetControlManager.setEthDhcp(port);
	}

	public void netctrl_setCurrentNetwork(NetControlManager.NetworkType type) {
		 mNetControlManager.setCurrentNetwork(type);
	}
	
	public SimInfo netctrl_getSimInfo() {
		 return mNetControlManager.getSimInfo();
	}
	

	/*==================系统控制===================*/
	public void sysctrl_installOtaPackage(String apkpath) {
		mSysControlManager.installOtaPackage(apkpath);
	}

	public void sysctrl_installApk(String apkpath) {
		mSysControlManager.installApplication(apkpath);
	}

	public void sysctrl_uninstallApk(String apk_pkgname) {
		mSysControlManager.uninstallApplication(apk_pkgname);
	}

	public void sysctrl_installApplicationLocal(String apkpath) {
		mSysControlManager.installApplicationLocal(apkpath);
	}

	public void sysctrl_uninstallApplicationLocal(String apk_pkgname) {
		mSysControlManager.uninstallApplicationLocal(apk_pkgname);
	}

	public void sysctrl_rebootNow() {
		mSysControlManager.rebootNow();
	}

	public void sysctrl_reboot(String timer, boolean just_record) {
		mSysControlManager.reboot(timer, just_record);
	}

	public void sysctrl_cancelReboot() {
		mSysControlManager.cancelReboot();
	}

	public void sysctrl_shutdownNow() {
		mSysControlManager.shutdownNow();
	}

	public void sysctrl_shutdown(String timer, boolean just_record) {
		mSysControlManager.shutdown(timer, just_record);
	}

	public void sysctrl_cancelShutdown() {
		mSysControlManager.cancelShutdown();
	}

	public void sysctrl_powerOn(String time, boolean enable) {
		mSysControlManager.powerOn(time, enable);
	}

	public boolean sysctrl_setFakeLauncherPackage(String fakePkg) {
		// These four settings methods use static Util helpers instead of a manager, so they do not
		// depend on the context given to androidAPICreate.
		return Util.setFakeLauncherPackage(fakePkg);
	}

	public boolean sysctrl_clearFakeLauncherPackage() {
		return Util.clearFakeLauncherPackage();
	}

	public boolean sysctrl_setKeepAlivePackage(Context context, String pkgName) {
		// The context passed here is used instead of the one stored by androidAPICreate.
		return Util.setKeepAlivePackage(context, pkgName);
	}

	public boolean sysctrl_clearKeepAlivePackage() {
		return Util.clearKeepAlivePackage();
	}

	/*==================串口控制===================*/
	public List<String> uart_getAvailableDevices() {
		return mUartControlManager.getUartDevices();
	}

	public boolean uart_IsOpen(String path){
		return mUartControlManager.uartIsOpen(path);
	}

	public boolean uart_open(String path, int baudrate){
		// Fills in 8 data bits, 1 stop bit and parity 0, the same defaults as the shorter
		// UartControlManager.uartOpen overloads.
		return uart_open(path, baudrate, 8, 1, 0);
	}

	public boolean uart_open(String path, int baudrate, int parity){
		// Same defaults as the two-argument form, except that the caller chooses parity.
		return uart_open(path, baudrate, 8, 1, parity);
	}

	public boolean uart_open(String path, int baudrate, int databits, int stopbits, int parity){
		// Reports failure as false instead of throwing, because the manager catches every
		// exception from opening. A successful open replaces and closes any port already open on
		// the same path.
		return mUartControlManager.uartOpen(path, baudrate, databits, stopbits, parity);
	}

	public void uart_close(String path){
		// Unknown paths are ignored. A known port is closed and forgotten, so later uart_send or
		// uart_receive calls on that path do nothing until it is opened again.
		mUartControlManager.uartClose(path);
	}

	public void uart_send(String path, byte[] buf){
		// Does nothing if the path was never opened through uart_open. Write errors are printed,
		// not thrown.
		mUartControlManager.uartSend(path, buf);
	}

	public void uart_receive(String path, UartReceiveDataCallback callback){
		// Starts a background read loop that hands each received burst of bytes to callback.
		// Calling this again on the same path first stops the earlier loop.
		mUartControlManager.uartReceive(path, callback);
	}

	public void uart_stopReceive(String path){
		// Clears the callback at once, so bytes read after this call are dropped even while the
		// loop is still finishing.
		mUartControlManager.uartStopReceive(path);
	}


	///////////////////////////////////
	/*==================GPIO===================*/
	public int gpio_export(int gpionum){
		// Each GPIO method forwards the pin number unchanged and returns the manager's int result
		// as is.
		return mGpioControlManager.export(gpionum);
	}
	
	public int gpio_direction(int gpionum, String direction){
		return mGpioControlManager.direction(gpionum, direction);
	}

	public int gpio_read(int gpionum){
		return mGpioControlManager.read(gpionum);
	}
	
	public int gpio_write(int gpionum, int value){
		return mGpioControlManager.write(gpionum, value);
	}

	public int gpio_unExport(int gpionum){
		return mGpioControlManager.unExport(gpionum);
	}

	///////////////////////////////////////////
	/*==================定时开关机===================*/

	public void alarm_start(){
		mAlarmControlManager.start();
	}

	public void alarm_removeAllalarmPower(){
		mAlarmControlManager.removeAllalarmPower();
	}

	public void alarm_setSpiritAlarmWithDay(int day, int hour, int minute){
		mAlarmControlManager.setSpiritAlarmWithDay(day,hour,minute);
	}

	public void alarm_creatOneAlarmPower(String year, String month,
										 String day, String on_hour, String on_minute,String on_second,
										 String off_hour,String off_minute,String off_second,
										 String on_am_pm,String off_am_pm){
		// Every field is passed on as an unparsed string, so any format checking happens inside
		// AlarmControlManager.
		mAlarmControlManager.creatOneAlarmPower(year, month, day, on_hour, on_minute,on_second,off_hour,off_minute,off_second,on_am_pm,off_am_pm);
	}

	public  void alarm_updateAlarmPowerActive(int position, String active){
		mAlarmControlManager.updateAlarmPowerActive(position,active);
	}

	public List<SpiritAlarmItem> alarm_getAlarmPowerList(){
		return mAlarmControlManager.getAlarmPowerList();
	}
    //////////////////////////////////////////////
    /*============ 显示屏控制 =====================*/

    public int display_getWindowWidth(){
        return mDisplayControlManager.getWindowWidth();
    }

    public int display_getWindowHeight(){
        return mDisplayControlManager.getWindowHeight();
    }

	public boolean display_getNavBar(){
		return mDisplayControlManager.getNavBar();
	}

	public void display_setNavBar(Boolean enable){
		mDisplayControlManager.setNavBar(enable);
	}

	public void display_hideNavBar(Boolean show_or_hide){
		mDisplayControlManager.hideNavBar(show_or_hide);
	}

	// 仅在 Android 7 上生效
	@Deprecated
	public void display_setNavBarSlideShow(Boolean enable){
		// Forwards only when Util.isAndroid7() reports true. On any other release the call only
		// logs a warning and this method leaves the navigation bar unchanged.
		if (Util.isAndroid7()){
			mDisplayControlManager.setNavBarSlideShow(enable);
		}else {
			Log.w(TAG,"display_setNavBarSlideShow is deprecated and only supported on Android 7.1");
		}
	}

	public int display_getScreenRotation(){
		return mDisplayControlManager.getScreenRotation();
	}

	public int display_setScreenRotation(int angle){
		return mDisplayControlManager.setScreenRotation(angle);
	}

	public int display_getScreenBrightness(){
		return mDisplayControlManager.getScreenBrightness();
	}

	public void display_setScreenBrightness(int brightness){
		mDisplayControlManager.setScreenBrightness(brightness);
	}

	public int display_getScreenBacklight(){
		return mDisplayControlManager.getScreenBacklight();
	}

	public int display_screenBacklightOn(){
		return mDisplayControlManager.screenBacklightOn();
	}

	public int display_screenBacklightOff(){
		return mDisplayControlManager.screenBacklightOff();
	}

	//////////////////////////////////////////////
	/*==================机器设备信息===================*/
    public String devinfo_getAndroidVersion(){
        return mDeviceInfoManager.getAndroidVersion();
    }

    public String devinfo_getDeviceModel(){
        return mDeviceInfoManager.getDeviceModel();
    }

    public String devinfo_getKernelVersion(){
        return mDeviceInfoManager.getKernelVersion();
    }

    public String devinfo_getBuildNumber(){
        return mDeviceInfoManager.getBuildNumber();
    }

    public int devinfo_getCpuCores(){
        return mDeviceInfoManager.getNumberOfCPUCores();
    }

	public int devinfo_getCPUMaxFreqKHz(){
		return mDeviceInfoManager.getCPUMaxFreqKHz();
	}

	public int devinfo_getCPUMinFreqKHz(){
		return mDeviceInfoManager.getCPUMinFreqKHz();
	}

	public int devinfo_getCPUCurFreqKHz(){
		return mDeviceInfoManager.getCPUCurFreqKHz();
	}

	public int devinfo_getCPUTemp(){
		return mDeviceInfoManager.getCPUTemp();
	}

	public long devinfo_getTotalMem(){
		return mDeviceInfoManager.getTotalMem();
	}

    public long devinfo_getAvailMem(){
        return mDeviceInfoManager.getAvailMem();
    }

    public long devinfo_getStorageTotalSize(){
        return mDeviceInfoManager.getStorageTotalSize();
    }

	public long devinfo_getStorageAvailableSize(){
		return mDeviceInfoManager.getStorageAvailableSize();
	}

    public String devinfo_getSerialNum(){
        return mDeviceInfoManager.getSerialNum();
    }
}
