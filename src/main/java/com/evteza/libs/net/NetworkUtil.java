/*
 * Detects the active network on each request and publishes the result as a fresh NetInfo in a
 * shared volatile field. Other threads then see either the old object or the whole new one.
 */
package com.evteza.libs.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.telephony.TelephonyManager;

import com.evteza.libs.XApp;

/**
 * The current network, detected on demand.
 */
public class NetworkUtil {
    /**
     * volatile so a NetInfo set on one thread is seen by readers on others.
     */
    private static volatile NetInfo sInfo = new NetInfo();

    /** The network at the time of the call. */
    public static NetInfo getNetInfo() {
        refreshNetwork();
        return sInfo;
    }

    public static void refreshNetwork() {
        // Filled in a new object and published at the end, so no reader sees a half-set one.
        NetInfo info = new NetInfo();
        Context ctx = XApp.self();
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
        // No ConnectivityManager, no active network or an unconnected one all count as NONE, with
        // networkType left at -1.
        if (ni == null || !ni.isConnected()) {
            info.apn = APN.NONE;
        } else {
            info.networkType = ni.getType();
            // Any connected type other than Wi-Fi is recorded as MOBILE.
            info.apn = ni.getType() == ConnectivityManager.TYPE_WIFI ? APN.WIFI : APN.MOBILE;
            info.isWap = info.apn == APN.MOBILE && Proxy.getDefaultHost() != null;
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null && tm.getNetworkOperator() != null) {
                info.networkOperator = tm.getNetworkOperator();
            }
        }
        sInfo = info;
    }
}
