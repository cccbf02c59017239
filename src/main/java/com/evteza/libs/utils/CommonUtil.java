package com.evteza.libs.utils;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.evteza.libs.XApp;

import java.util.concurrent.atomic.AtomicInteger;

public class CommonUtil {
    private static final AtomicInteger sUniqueId = new AtomicInteger();

    /**
     * A new id on every call, unique in the process.
     */
    public static int getUniqueId() {
        return sUniqueId.incrementAndGet();
    }

    public static int getAndroidSDKVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Starts the launcher screen of the package, with the extras given.
     */
    public static void launchApp(String packageName, Bundle extras) {
        Intent intent = XApp.self().getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            return;
        }
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        XApp.self().startActivity(intent);
    }
}
