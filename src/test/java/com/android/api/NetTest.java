/*
 * Tests the network calls of AndroidAPI against Robolectric's shadow WifiManager and
 * TelephonyManager, and the Ethernet calls against the host's real interfaces. setUp fetches both
 * managers from the same application that TestApi hands to AndroidAPI, so changes made through the
 * API show up on the shadows checked here. The Ethernet tests only read eth0 and only act on eth1
 * while it is absent.
 */
package com.android.api;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.IpConfiguration;
import android.net.StaticIpConfiguration;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.android.api.net.IpInfo;
import com.android.api.net.NetControlManager.EthPort;
import com.android.api.net.NetControlManager.NetworkType;
import com.android.api.net.SimInfo;
import com.android.api.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetTest {
    private Application app;
    private WifiManager wifi;
    private TelephonyManager telephony;
    private AndroidAPI api;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        wifi = app.getSystemService(WifiManager.class);
        telephony = app.getSystemService(TelephonyManager.class);
        api = TestApi.create();
    }

    @Test
    public void wifiSwitchAndCurrentNetwork() {
        api.netctrl_setWifiEnabled(false);
        assertFalse(wifi.isWifiEnabled());
        // Choosing mobile turns data on and leaves Wi-Fi off.
        api.netctrl_setCurrentNetwork(NetworkType.MOBILE);
        assertTrue(telephony.isDataEnabled());
        assertFalse(wifi.isWifiEnabled());
        // Choosing Wi-Fi turns it back on and mobile data off, so one network is active at a time.
        api.netctrl_setCurrentNetwork(NetworkType.WIFI);
        assertTrue(wifi.isWifiEnabled());
        assertFalse(telephony.isDataEnabled());
    }

    @Test
    public void scanDeliversResultsOnce() {
        ScanResult result = new ScanResult();
        result.SSID = "lab";
        // The one result the scan should hand back.
        shadowOf(wifi).setScanResults(Collections.singletonList(result));
        List<List<ScanResult>> delivered = new ArrayList<>();
        // The listener collects each delivered list; nothing arrives during the call itself.
        api.netctrl_scanWifi(delivered::add);
        assertTrue(delivered.isEmpty());
        // Robolectric announces the results of the scan that the call started.
        shadowOf(Looper.getMainLooper()).idle();
        // A second announcement, yet only one delivery follows, so the listener takes just the
        // first result set.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, delivered.size());
        assertEquals("lab", delivered.get(0).get(0).SSID);
    }

    @Test
    public void connectThenStaticIpAndDhcpOnCurrentNetwork() {
        // An empty password gives an open network with key management NONE.
        api.netctrl_connectWifi("guest", "");
        api.netctrl_connectWifi("lab", "secret");
        // Index 1 is the second saved network, "lab"; its SSID is stored in quotes.
        WifiConfiguration lab = wifi.getConfiguredNetworks().get(1);
        assertEquals("\"lab\"", lab.SSID);
        assertTrue(lab.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        assertTrue(wifi.getConfiguredNetworks().get(0).allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        // Connecting also enables the new network.
        assertTrue(shadowOf(wifi).isNetworkEnabled(lab.networkId));

        // Makes "lab" the connected network, which the static IP and DHCP calls then change.
        shadowOf(wifi).setConnectionInfo(new WifiInfo.Builder().setNetworkId(lab.networkId).build());
        assertEquals(lab.networkId, api.netctrl_getCurrentWifiInfo().getNetworkId());
        api.netctrl_setWifiStaticIp(new IpInfo(Util.NETWORK_MODE_STATIC_IP, "192.168.5.20", "255.255.255.0",
                "192.168.5.1", "192.168.5.2"));
        WifiConfiguration saved = shadowOf(wifi).getWifiConfiguration(lab.networkId);
        StaticIpConfiguration staticIp = saved.getStaticIpConfiguration();
        assertEquals(IpConfiguration.IpAssignment.STATIC, saved.getIpAssignment());
        assertEquals("192.168.5.20/24 192.168.5.1 192.168.5.2", staticIp.getIpAddress() + " "
                + staticIp.getGateway().getHostAddress() + " " + staticIp.getDnsServers().get(0).getHostAddress());
        api.netctrl_setWifiDhcp();
        saved = shadowOf(wifi).getWifiConfiguration(lab.networkId);
        assertEquals(IpConfiguration.IpAssignment.DHCP, saved.getIpAssignment());
        // Switching to DHCP also drops the saved static settings.
        assertNull(saved.getStaticIpConfiguration());
    }

    @Test
    public void ethInfoMatchesTheInterface() throws Exception {
        NetworkInterface eth0 = NetworkInterface.getByName("eth0");
        IpInfo info = api.netctrl_getEthInfo(EthPort.ETH0);
        // A missing interface yields null; a present one yields an IpInfo.
        assertEquals(eth0 == null, info == null);
        for (InterfaceAddress address : eth0 == null ? List.<InterfaceAddress>of() : eth0.getInterfaceAddresses()) {
            if (address.getAddress() instanceof Inet4Address) {
                assertEquals(address.getAddress().getHostAddress(), info.ip);
                assertEquals(address.getNetworkPrefixLength(), Arrays.stream(info.mask.split("\\."))
                        .mapToInt(part -> Integer.bitCount(Integer.parseInt(part))).sum());
                // An address read from the interface is reported in DHCP mode.
                assertEquals(Util.NETWORK_MODE_DHCP, info.mode);
            }
        }
    }

    @Test
    public void ethAddressingOnMissingPortChangesNothing() throws Exception {
        // Never touch this machine's real interfaces: eth1 must be absent here.
        assertNull(NetworkInterface.getByName("eth1"));
        api.netctrl_setEthStaticIp(EthPort.ETH1, new IpInfo(Util.NETWORK_MODE_STATIC_IP, "10.9.8.7",
                "255.255.0.0", "10.9.0.1", "10.9.0.2"));
        api.netctrl_setEthDhcp(EthPort.ETH1);
        assertNull(NetworkInterface.getByName("eth1"));
        // Neither call created the port, and it still reads as null.
        assertNull(api.netctrl_getEthInfo(EthPort.ETH1));
    }

    @Test
    public void simInfoComesFromTelephony() {
        // Reading SIM details needs this permission.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setSimOperator("46000");
        shadowOf(telephony).setSimOperatorName("CMCC");
        shadowOf(telephony).setSimSerialNumber("8986001");
        shadowOf(telephony).setSubscriberId("460001234");
        shadowOf(telephony).setLine1Number("13800000000");
        SimInfo sim = api.netctrl_getSimInfo();
        // The SIM serial number maps to iccid, the subscriber id to imsi and the line-1 number to
        // number.
        assertArrayEquals(new Object[]{TelephonyManager.SIM_STATE_READY, "46000", "CMCC", "8986001", "460001234",
                "13800000000"}, new Object[]{sim.state, sim.operator, sim.operatorName, sim.iccid, sim.imsi, sim.number});
    }
}
