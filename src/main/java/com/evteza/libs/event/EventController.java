/*
 * Keeps, for each event id, a list of UIEventListeners, and passes each dispatched Message to the
 * listeners for its id. Adding and removing are synchronized because SparseArray is not
 * thread-safe. The lists are copy-on-write, so dispatch can iterate without holding the lock.
 */
package com.evteza.libs.event;

import android.os.Message;
import android.util.SparseArray;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each message from EventDispatcher to the UIEventListeners added for its id. Adding a
 * listener twice keeps one entry; removing one that was never added does nothing.
 */
public class EventController implements EventListener {
    private static EventController sInstance;
    /**
     * An id keeps its list after its last listener is removed; the empty list just dispatches to
     * no one.
     */
    private final SparseArray<CopyOnWriteArrayList<UIEventListener>> mListeners = new SparseArray<>();

    public static synchronized EventController getInstance() {
        if (sInstance == null) {
            sInstance = new EventController();
        }
        return sInstance;
    }

    public synchronized void addUIEventListener(int what, UIEventListener l) {
        CopyOnWriteArrayList<UIEventListener> list = mListeners.get(what);
        if (list == null) {
            list = new CopyOnWriteArrayList<>();
            mListeners.put(what, list);
        }
        // addIfAbsent compares with equals, so a second add of the same listener keeps one entry.
        list.addIfAbsent(l);
    }

    public synchronized void removeUIEventListener(int what, UIEventListener l) {
        CopyOnWriteArrayList<UIEventListener> list = mListeners.get(what);
        if (list != null) {
            list.remove(l);
        }
    }

    @Override
    public void handleEvent(Message msg) {
        CopyOnWriteArrayList<UIEventListener> list;
        // Only the lookup is locked. Listeners run outside the lock, and one that adds or removes
        // listeners during dispatch does not change the iteration in progress.
        synchronized (this) {
            list = mListeners.get(msg.what);
        }
        if (list != null) {
            for (UIEventListener l : list) {
                l.handleUIEvent(msg);
            }
        }
    }
}
