package com.evteza.libs.utils;

import android.content.pm.PackageManager;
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
}
