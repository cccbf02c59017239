/*
 * Callback that receives a UI event as an Android Message.
 */
package com.evteza.libs.event;

import android.os.Message;

public interface UIEventListener {
    void handleUIEvent(Message msg);
}
