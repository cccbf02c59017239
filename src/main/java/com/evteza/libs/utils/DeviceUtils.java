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
    public static boolean IS_SURPORT_MUTITOUCH_GESTURER;

    static {
        DisplayMetrics dm = XApp.self().getResources().getDisplayMetrics();
        currentDeviceWidth = dm.widthPixels;
        currentDeviceHeight = dm.heightPixels;
        IS_SURPORT_MUTITOUCH_GESTURER = XApp.self().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
    }

    /**
     * The largest heap this app may use, in MB.
     */
    public static long getMaxHeapSize() {
        return Runtime.getRuntime().maxMemory() / 1024 / 1024;
    }

    /**
     * The SSID of the Wi-Fi network the phone is connected to, without the double quotes Android
     * puts around UTF-8 names.
     */
    public static String getAP() {
        WifiManager wifiManager = (WifiManager) XApp.self().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiinfo = wifiManager.getConnectionInfo();
        String nameString = wifiinfo == null ? "" : wifiinfo.getSSID();
        if (nameString.startsWith("\"") && nameString.endsWith("\"")) {
            nameString = nameString.substring(1, nameString.length() - 1);
        }
        return nameString;
    }
}
