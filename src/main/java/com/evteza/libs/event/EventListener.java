/*
 * Callback through which EventDispatcher hands over each Android Message it handles.
 */
package com.evteza.libs.event;

import android.os.Message;

public interface EventListener {
    void handleEvent(Message msg);
}
