package com.evteza.libs.utils;

import android.net.Uri;
import android.text.TextUtils;

import java.lang.reflect.Field;

/**
 * WebView helpers. clearSGoogleApps is a best-effort fix: it empties the search app's plugin list
 * that old WebViews keep in a static field; where the field does not exist, nothing happens.
 * sameSite keeps the pages with the AppJS bridge on their own site.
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

    /** Whether an address is on the site (same scheme and host) of the page a WebView loaded. */
    public static boolean sameSite(String url, String page) {
        Uri to = Uri.parse(url), from = Uri.parse(page);
        return TextUtils.equals(to.getScheme(), from.getScheme()) && TextUtils.equals(to.getAuthority(), from.getAuthority());
    }
}
