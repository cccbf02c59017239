/*
 * Supplies Android handlers: one shared handler on the main looper, built lazily, and a new
 * handler on a freshly started background thread for each request.
 */
package com.evteza.lights.music;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

public final class HandlerUtils {

    /**
     * Volatile so the double-checked locking in getMainHandler publishes a fully built handler to
     * other threads.
     */
    private static volatile Handler mMainHandler = null;

    public static Handler getMainHandler() {
        if (mMainHandler == null) {
            synchronized (HandlerUtils.class) {
                if (mMainHandler == null) {
                    mMainHandler = new Handler(Looper.getMainLooper());
                }
            }
        }
        return mMainHandler;
    }

    public static Handler getHandler(String threadName) {
        if (TextUtils.isEmpty(threadName)) {
            threadName = "default-thread";
        }
        // Each call starts a separate thread, even when the name repeats.
        HandlerThread thread = new HandlerThread(threadName);
        thread.start();
        Looper looper = thread.getLooper();
        if (looper != null) {
            return new Handler(looper);
        }
        return null;
    }

    public static Handler getHandler() {
        return getHandler(null);
    }

}
