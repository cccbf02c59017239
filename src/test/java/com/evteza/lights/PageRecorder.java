/*
 * A Robolectric WebView shadow that appends every script passed to evaluateJavascript to one
 * static list shared by all tests.
 */
package com.evteza.lights;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps every script the app sends to its page, in order.
 */
@Implements(WebView.class)
public class PageRecorder extends ShadowWebView {
    public static final List<String> CALLS = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        CALLS.add(script);
        // Passing the call on keeps ShadowWebView's own record, such as its last evaluated script,
        // up to date.
        super.evaluateJavascript(script, callback);
    }
}
