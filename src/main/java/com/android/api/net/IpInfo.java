package com.android.api.net;

/**
 * IPv4 settings of one interface: mode (Util.NETWORK_MODE_DHCP or NETWORK_MODE_STATIC_IP), address,
 * mask (dotted, e.g. "255.255.255.0"), gateway and DNS server; null where the system has none.
 */
public class IpInfo {
    public final int mode;
    public final String ip;
    public final String mask;
    public final String gateway;
    public final String dns;

    public IpInfo(int mode, String ip, String mask, String gateway, String dns) {
        this.mode = mode;
        this.ip = ip;
        this.mask = mask;
        this.gateway = gateway;
        this.dns = dns;
    }
}
