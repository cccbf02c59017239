package com.evteza.libs.utils;

/**
 * Holder of the app's periodic data refresh work; the app registers none, so there is nothing to
 * stop.
 */
public class DataUpdater {
    private static final DataUpdater sInstance = new DataUpdater();

    public static DataUpdater getInstance() {
        return sInstance;
    }

    public void stop_all() {
    }
}
