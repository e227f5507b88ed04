package com.android.api.net;

/**
 * The SIM as TelephonyManager reports it: state (TelephonyManager.SIM_STATE_*), operator
 * (MCC+MNC) and its name, ICCID, IMSI and phone number.
 */
public class SimInfo {
    public final int state;
    public final String operator;
    public final String operatorName;
    public final String iccid;
    public final String imsi;
    public final String number;

    public SimInfo(int state, String operator, String operatorName, String iccid, String imsi, String number) {
        this.state = state;
        this.operator = operator;
        this.operatorName = operatorName;
        this.iccid = iccid;
        this.imsi = imsi;
        this.number = number;
    }
}
