/*
 * Reads device facts: screen size and multitouch support once, when the class is first used, and
 * the Wi-Fi SSID and heap limit on each call.
 */
package com.evteza.libs.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.DisplayMetrics;

import com.evteza.libs.XApp;

public class DeviceUtils {
    public static int currentDeviceWidth;
    public static int currentDeviceHeight;
    public static boolean IS_SUPPORT_MULTITOUCH;

    static {
        DisplayMetrics dm = XApp.self().getResources().getDisplayMetrics();
        currentDeviceWidth = dm.widthPixels;
        currentDeviceHeight = dm.heightPixels;
        IS_SUPPORT_MULTITOUCH = XApp.self().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
    }

    /**
     * The SSID of the Wi-Fi access point the phone is on, without quotes; "" when there is none.
     */
    public static String getAP() {
        WifiManager wm = (WifiManager) XApp.self().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm.getConnectionInfo();
        String ssid = info == null ? "" : info.getSSID();
        // Android reports UNKNOWN_SSID when there is no Wi-Fi connection or the name cannot be
        // read; both give "".
        if (WifiManager.UNKNOWN_SSID.equals(ssid)) {
            return "";
        }
        // A quoted name such as "\"Home\"" becomes Home. The length check keeps a lone quote from
        // reaching substring(1, 0), which would throw.
        if (ssid.startsWith("\"") && ssid.endsWith("\"") && ssid.length() > 1) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * The largest heap this app may use, in MB.
     */
    public static long getMaxHeapSize() {
        // For example, 268435456 bytes gives 256.
        return Runtime.getRuntime().maxMemory() / 1024 / 1024;
    }
}
