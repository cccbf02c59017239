package com.evteza.libs.net;

public class NetInfo {
    public APN apn = APN.UN_DETECT;
    public boolean isWap;
    public String networkOperator = "";
    /** A ConnectivityManager.TYPE_* value, -1 when offline. */
    public int networkType = -1;
}
