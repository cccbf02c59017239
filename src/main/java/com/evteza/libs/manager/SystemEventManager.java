package com.evteza.libs.manager;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Reacts to system events for the whole app.
 */
public class SystemEventManager {
    private static final SystemEventManager sInstance = new SystemEventManager();

    public static SystemEventManager getInstance() {
        return sInstance;
    }

    /**
     * Frees the image memory cache that XApp set up.
     */
    public void onLowMemory() {
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().clearMemoryCache();
        }
    }
}
