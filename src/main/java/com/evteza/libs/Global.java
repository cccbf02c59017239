/*
 * Holds app-wide identity values built from package info, Settings and a name the app sets. The
 * version getters fall back to 0 or an empty string when PackageManager fails. init() joins the
 * name, version name, version code, platform and channel into the QUA string once, so setAppName
 * must run before it; hasInit tells whether it has run. The device id is made on the first
 * loadDeviceID call and stored in Settings, so later calls return the same value.
 */
package com.evteza.libs;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.util.UUID;

/**
 * App-wide identity: name, version, device id and the QUA string sent to the server.
 */
public class Global {
    public static final boolean ASSISTANT_DEBUG = false;

    public static String HTTP_USER_AGENT = "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + ")";

    private static String appName = "";
    /**
     * Null until init() runs, which is what hasInit() checks; getQUA() returns null before then.
     */
    private static String qua;
    private static short areacode;

    private static PackageInfo packageInfo() {
        try {
            return XApp.self().getPackageManager().getPackageInfo(XApp.self().getPackageName(), 0);
        } catch (Exception e) {
            // Any lookup failure gives null, which the two version getters turn into 0 and "".
            return null;
        }
    }

    public static int getAppVersionCode() {
        PackageInfo info = packageInfo();
        return info == null ? 0 : info.versionCode;
    }

    public static String getAppVersionName() {
        PackageInfo info = packageInfo();
        return info == null ? "" : info.versionName;
    }

    public static String getAppName() {
        return appName;
    }

    public static void setAppName(String name) {
        appName = name;
    }

    public static boolean hasInit() {
        return qua != null;
    }

    public static void init() {
        // Built once from the current values. With name "Lights", version "1.2", code 12 and
        // channel "c1" this gives "Lights_1.2_12_ANDROID_c1"; a later setAppName does not change
        // it.
        qua = String.format("%s_%s_%d_%s_%s", appName, getAppVersionName(), getAppVersionCode(),
                getDevicePlatform(), getChannelId());
    }

    public static String getQUA() {
        return qua;
    }

    public static void setAreacode(short code) {
        areacode = code;
    }

    /**
     * A random id made on first use and kept in Settings.
     */
    public static String loadDeviceID() {
        String guid = Settings.get().getString("guid", "");
        if (guid.isEmpty()) {
            // The dashes are removed, leaving 32 hex characters; the value is saved so the same id
            // survives restarts.
            guid = UUID.randomUUID().toString().replace("-", "");
            Settings.get().set("guid", guid);
        }
        return guid;
    }

    public static String getPhoneGuid() {
        return loadDeviceID();
    }

    public static String getDevicePlatform() {
        return "ANDROID";
    }

    public static String getChannelId() {
        return Settings.get().getChannelId();
    }

    public static boolean isDev() {
        // True only when the installed package is marked debuggable.
        return (XApp.self().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
