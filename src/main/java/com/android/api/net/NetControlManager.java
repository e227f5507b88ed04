/*
 * Wraps three kinds of network control. Wi-Fi goes straight to WifiManager, and its static or DHCP
 * addressing is changed by editing the saved WifiConfiguration of the connected network. Ethernet
 * addressing runs chained `ip` commands in Util's root shell, and the mode is stored per port in
 * private SharedPreferences only when the shell succeeds. getEthInfo later reports that stored
 * mode beside addresses read from NetworkInterface and ConnectivityManager. setCurrentNetwork
 * switches Ethernet, Wi-Fi and mobile data together, and two static helpers convert between dotted
 * masks and prefix lengths.
 */
package com.android.api.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.EthernetManager;
import android.net.IpConfiguration;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.RouteInfo;
import android.net.StaticIpConfiguration;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.android.api.util.Util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.List;

/**
 * Wi-Fi through WifiManager, Ethernet addressing through `ip` in Util's root shell, mobile data
 * and SIM through TelephonyManager. Most calls need a system app.
 */
public class NetControlManager {
    private static final String TAG = "NetControlManager";

    public interface WifiScanListener {
        void onScanResult(List<ScanResult> results);
    }

    /**
     * Each constant carries the kernel interface name that the shell commands and lookups use.
     */
    public enum EthPort {
        ETH0("eth0"), ETH1("eth1");

        private final String mIface;

        EthPort(String iface) {
            mIface = iface;
        }
    }

    public enum NetworkType {
        /**
         * Each constant carries Util's type code, which setCurrentNetwork compares against to
         * decide what to enable.
         */
        WIFI(Util.NETWORK_TYPE_WIFI), ETH(Util.NETWORK_TYPE_ETH), MOBILE(Util.NETWORK_TYPE_4G);

        private final int mType;

        NetworkType(int type) {
            mType = type;
        }
    }

    private final Context mContext;
    private final WifiManager mWifiManager;
    private final TelephonyManager mTelephonyManager;
    /**
     * The addressing mode last set on each Ethernet port, keyed by EthPort name.
     */
    private final SharedPreferences mEthModes;

    public NetControlManager(Context context) {
        mContext = context;
        mWifiManager = context.getSystemService(WifiManager.class);
        mTelephonyManager = context.getSystemService(TelephonyManager.class);
        // The mode stored here outlives the process, so getEthInfo reports it after a restart.
        mEthModes = context.getSharedPreferences("netctrl_eth_modes", Context.MODE_PRIVATE);
    }

    public void setWifiEnabled(boolean enabled) {
        mWifiManager.setWifiEnabled(enabled);
    }

    /**
     * The listener gets the results once, when the system announces them.
     */
    public void scanWifi(WifiScanListener callback) {
        // The receiver is registered before startScan so that a fast results broadcast is not
        // missed.
        mContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The receiver unregisters first, so the listener runs only for the first results
                // broadcast after registering.
                mContext.unregisterReceiver(this);
                callback.onScanResult(mWifiManager.getScanResults());
            }
        }, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        mWifiManager.startScan();
    }

    /**
     * WPA-PSK with a password, an open network without one.
     */
    public void connectWifi(String ssid, String psk) {
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration takes a text SSID and passphrase wrapped in double quotes; unquoted
        // values are read as hex.
        config.SSID = "\"" + ssid + "\"";
        if (TextUtils.isEmpty(psk)) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            config.preSharedKey = "\"" + psk + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        }
        // addNetwork returns the new network id, and true asks the system to connect to it.
        mWifiManager.enableNetwork(mWifiManager.addNetwork(config), true);
        mWifiManager.reconnect();
    }

    public WifiInfo getCurrentWifiInfo() {
        return mWifiManager.getConnectionInfo();
    }

    public void setWifiStaticIp(IpInfo info) {
        try {
            StaticIpConfiguration staticIp = new StaticIpConfiguration();
            staticIp.ipAddress = new LinkAddress(InetAddress.getByName(info.ip), maskToPrefix(info.mask));
            staticIp.gateway = InetAddress.getByName(info.gateway);
            staticIp.dnsServers.add(InetAddress.getByName(info.dns));
            saveCurrentWifi(IpConfiguration.IpAssignment.STATIC, staticIp);
        } catch (UnknownHostException e) {
            // Any of the addresses that fails to parse ends the call here, before the saved
            // configuration is touched.
            Log.e(TAG, "setWifiStaticIp: not an address", e);
        }
    }

    public void setWifiDhcp() {
        saveCurrentWifi(IpConfiguration.IpAssignment.DHCP, null);
    }

    /**
     * Gateway and DNS come from the system's network on the port; the mode is the one last set
     * here, DHCP until then. Null when the board has no such interface.
     */
    public IpInfo getEthInfo(EthPort port) {
        // These stay null for whatever the lookups below don't find.
        String ip = null;
        String mask = null;
        String gateway = null;
        String dns = null;
        try {
            NetworkInterface nif = NetworkInterface.getByName(port.mIface);
            if (nif == null) {
                return null;
            }
            // When the interface has several IPv4 addresses, the last one listed wins; IPv6
            // addresses are skipped.
            for (InterfaceAddress address : nif.getInterfaceAddresses()) {
                if (address.getAddress() instanceof Inet4Address) {
                    ip = address.getAddress().getHostAddress();
                    mask = prefixToMask(address.getNetworkPrefixLength());
                }
            }
        } catch (SocketException e) {
            // A socket error still continues to the ConnectivityManager lookup, with address and
            // mask left null.
            Log.e(TAG, "getEthInfo: " + port.mIface, e);
        }
        ConnectivityManager cm = mContext.getSystemService(ConnectivityManager.class);
        // Networks are matched by interface name; a later matching network overwrites the gateway
        // and DNS found earlier.
        for (Network network : cm.getAllNetworks()) {
            LinkProperties lp = cm.getLinkProperties(network);
            if (lp == null || !port.mIface.equals(lp.getInterfaceName())) {
                continue;
            }
            for (RouteInfo route : lp.getRoutes()) {
                if (route.isDefaultRoute() && route.getGateway() instanceof Inet4Address) {
                    // Only an IPv4 default route counts, so an interface without one reports a
                    // null gateway.
                    gateway = route.getGateway().getHostAddress();
                }
            }
            if (!lp.getDnsServers().isEmpty()) {
                dns = lp.getDnsServers().get(0).getHostAddress();
            }
        }
        // The mode comes from this class's record, not from the system; a port never set here
        // reads as DHCP.
        return new IpInfo(mEthModes.getInt(port.name(), Util.NETWORK_MODE_DHCP), ip, mask, gateway, dns);
    }

    /**
     * Sets address, mask and default route; DNS stays with the system's resolver.
     */
    public void setEthStaticIp(EthPort port, IpInfo info) {
        String iface = port.mIface;
        try {
            setEth(port, Util.NETWORK_MODE_STATIC_IP, "ip addr flush dev " + iface
                    + " && ip addr add " + info.ip + "/" + maskToPrefix(info.mask) + " dev " + iface
                    + " && ip route replace default via " + info.gateway + " dev " + iface);
        } catch (UnknownHostException e) {
            // A mask that can't be parsed runs no command and leaves the stored mode unchanged.
            Log.e(TAG, "setEthStaticIp: bad mask " + info.mask, e);
        }
    }

    /**
     * Drops the static addresses and restarts the link, so the system asks DHCP again.
     */
    public void setEthDhcp(EthPort port) {
        String iface = port.mIface;
        // Bouncing the link down and up gives the system a fresh link on which to request DHCP.
        setEth(port, Util.NETWORK_MODE_DHCP, "ip addr flush dev " + iface
                + " && ip link set " + iface + " down && ip link set " + iface + " up");
    }

    /**
     * Turns the chosen network on and the other two off.
     */
    public void setCurrentNetwork(NetworkType type) {
        // Ethernet is switched first, then Wi-Fi, then mobile data; each is on only when the
        // type's code matches its own.
        setEthernetEnabled(type.mType == Util.NETWORK_TYPE_ETH);
        mWifiManager.setWifiEnabled(type.mType == Util.NETWORK_TYPE_WIFI);
        mTelephonyManager.setDataEnabled(type.mType == Util.NETWORK_TYPE_4G);
    }

    /**
     * Needs READ_PRIVILEGED_PHONE_STATE (a system app) for ICCID, IMSI and number.
     */
    public SimInfo getSimInfo() {
        TelephonyManager tm = mTelephonyManager;
        return new SimInfo(tm.getSimState(), tm.getSimOperator(), tm.getSimOperatorName(),
                tm.getSimSerialNumber(), tm.getSubscriberId(), tm.getLine1Number());
    }

    private void saveCurrentWifi(IpConfiguration.IpAssignment assignment, StaticIpConfiguration staticIp) {
        // With no connected network the id is -1, so no configuration matches and the warning
        // below is logged.
        int networkId = mWifiManager.getConnectionInfo().getNetworkId();
        for (WifiConfiguration config : mWifiManager.getConfiguredNetworks()) {
            if (config.networkId == networkId) {
                config.setIpAssignment(assignment);
                config.setStaticIpConfiguration(staticIp);
                mWifiManager.updateNetwork(config);
                // The system renews the addressing of the connected network when its IP settings change.
                mWifiManager.saveConfiguration();
                return;
            }
        }
        Log.w(TAG, "No configured Wi-Fi network is connected");
    }

    private void setEth(EthPort port, int mode, String command) {
        if (Util.execRootCmdSilent(command) == 0) {
            // The mode is recorded only on exit code 0, so getEthInfo reflects the last command
            // that succeeded; apply writes in the background.
            mEthModes.edit().putInt(port.name(), mode).apply();
        } else {
            Log.e(TAG, "Ethernet addressing failed on " + port.mIface);
        }
    }

    /**
     * Through the "ethernet" service from Android 13 on, else by the links of the ports.
     */
    private void setEthernetEnabled(boolean enabled) {
        if (Build.VERSION.SDK_INT >= 33) {
            // When the "ethernet" service is absent, Ethernet is left as it is.
            EthernetManager ethernet = (EthernetManager) mContext.getSystemService("ethernet");
            if (ethernet != null) {
                ethernet.setEthernetEnabled(enabled);
            }
        } else {
            // Below API 33, every port's link is switched, and the shell's exit codes are ignored.
            for (EthPort port : EthPort.values()) {
                Util.execRootCmdSilent("ip link set " + port.mIface + (enabled ? " up" : " down"));
            }
        }
    }

    private static int maskToPrefix(String mask) throws UnknownHostException {
        int prefix = 0;
        for (byte b : InetAddress.getByName(mask).getAddress()) {
            prefix += Integer.bitCount(b & 0xff);
        }
        return prefix;
    }

    private static String prefixToMask(int prefix) {
        // Prefix 0 needs its own case because Java masks int shift distances to five bits, so -1
        // << 32 stays -1, all ones. For 24 the shift gives 0xFFFFFF00.
        int bits = prefix == 0 ? 0 : -1 << (32 - prefix);
        return (bits >>> 24) + "." + (bits >> 16 & 0xff) + "." + (bits >> 8 & 0xff) + "." + (bits & 0xff);
    }
}
