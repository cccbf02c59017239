/*
 * Callback that receives a cache event as an Android Message.
 */
package com.evteza.libs.event;

import android.os.Message;

public interface CacheEventListener {
    void handleCacheEvent(Message msg);
}
