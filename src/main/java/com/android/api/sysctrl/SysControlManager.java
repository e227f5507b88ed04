package com.android.api.sysctrl;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.os.RecoverySystem;
import android.util.Log;

import com.android.api.util.Util;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * OTA, app installs, reboot, shutdown and power-on. Times are local, written as TIMER_FORMAT, e.g.
 * "2026-12-24 07:30:00". Most calls need a system app (REBOOT, SHUTDOWN, INSTALL_PACKAGES, root).
 */
public class SysControlManager {
    public static final String TIMER_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String TAG = "SysControlManager";
    private static final String RTC_WAKEALARM = "/sys/class/rtc/rtc0/wakealarm";
    // Intent.ACTION_REQUEST_SHUTDOWN and Intent.EXTRA_KEY_CONFIRM, hidden from apps
    private static final String ACTION_REQUEST_SHUTDOWN = "com.android.internal.intent.action.REQUEST_SHUTDOWN";
    private static final String EXTRA_KEY_CONFIRM = "android.intent.extra.KEY_CONFIRM";
    private static final String REBOOT = "reboot";
    private static final String SHUTDOWN = "shutdown";

    private final Context mContext;
    private final AlarmManager mAlarmManager;
    // The recorded times, under REBOOT and SHUTDOWN
    private final SharedPreferences mTimers;
    private final AlarmManager.OnAlarmListener mRebootListener = this::rebootNow;
    private final AlarmManager.OnAlarmListener mShutdownListener = this::shutdownNow;

    public SysControlManager(Context context) {
        mContext = context;
        mAlarmManager = context.getSystemService(AlarmManager.class);
        mTimers = context.getSharedPreferences("sysctrl_timers", Context.MODE_PRIVATE);
    }

    public void installOtaPackage(String apkpath) {
        try {
            RecoverySystem.installPackage(mContext, new File(apkpath));
        } catch (IOException e) {
            Log.e(TAG, "installOtaPackage failed: " + apkpath, e);
        }
    }

    public void installApplication(String apkpath) {
        Util.silentInstall(mContext, apkpath);
    }

    public void uninstallApplication(String pkgName) {
        Util.silentUninstall(mContext, pkgName);
    }

    public void installApplicationLocal(String apkpath) {
        Util.execRootCmdSilent("pm install -r " + apkpath);
    }

    public void uninstallApplicationLocal(String pkgName) {
        Util.execRootCmdSilent("pm uninstall " + pkgName);
    }

    public void rebootNow() {
        mContext.getSystemService(PowerManager.class).reboot(null);
    }

    public void shutdownNow() {
        mContext.startActivity(new Intent(ACTION_REQUEST_SHUTDOWN)
                .putExtra(EXTRA_KEY_CONFIRM, false)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Records the time and, unless just_record, reboots then. A new time replaces the last one.
     */
    public void reboot(String timer, boolean just_record) {
        schedule(REBOOT, timer, just_record, mRebootListener);
    }

    public void cancelReboot() {
        cancel(REBOOT, mRebootListener);
    }

    /**
     * Records the time and, unless just_record, shuts down then. A new time replaces the last one.
     */
    public void shutdown(String timer, boolean just_record) {
        schedule(SHUTDOWN, timer, just_record, mShutdownListener);
    }

    public void cancelShutdown() {
        cancel(SHUTDOWN, mShutdownListener);
    }

    /**
     * Sets the board's RTC wake alarm to the time, or clears it when enable is false. Returns the
     * root shell's exit code (0 on success), or -1 for a time not in TIMER_FORMAT.
     */
    public int powerOn(String time, boolean enable) {
        // The kernel takes a new alarm only once the old one is cleared with 0.
        String clear = "echo 0 > " + RTC_WAKEALARM;
        if (!enable) {
            return Util.execRootCmdSilent(clear);
        }
        try {
            long seconds = parse(time) / 1000;
            return Util.execRootCmdSilent(clear + " && echo " + seconds + " > " + RTC_WAKEALARM);
        } catch (ParseException e) {
            Log.e(TAG, "powerOn: expected " + TIMER_FORMAT + ", got " + time);
            return -1;
        }
    }

    private void schedule(String key, String timer, boolean justRecord, AlarmManager.OnAlarmListener listener) {
        try {
            long at = parse(timer);
            mTimers.edit().putString(key, timer).apply();
            if (!justRecord) {
                mAlarmManager.setExact(AlarmManager.RTC_WAKEUP, at, key, listener, null);
            }
        } catch (ParseException e) {
            Log.e(TAG, key + ": expected " + TIMER_FORMAT + ", got " + timer);
        }
    }

    private void cancel(String key, AlarmManager.OnAlarmListener listener) {
        mTimers.edit().remove(key).apply();
        mAlarmManager.cancel(listener);
    }

    private static long parse(String time) throws ParseException {
        return new SimpleDateFormat(TIMER_FORMAT, Locale.US).parse(time).getTime();
    }
}
