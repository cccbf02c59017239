package com.evteza.libs.utils;

import java.lang.reflect.Field;

/**
 * Best-effort WebView fix: empties the search app's plugin list that old WebViews keep in a static
 * field. Where the field does not exist, nothing happens.
 */
public class WebviewHackUtils {
    public static void clearSGoogleApps() {
        try {
            Field field = Class.forName("android.webkit.BrowserFrame").getDeclaredField("sGoogleApps");
            field.setAccessible(true);
            field.set(null, null);
        } catch (Throwable e) {
            // Not present on this WebView.
        }
    }
}
