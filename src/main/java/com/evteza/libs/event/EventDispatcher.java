/*
 * Handler singleton that forwards each message it handles to one replaceable EventListener. Built
 * with Handler's no-argument constructor, it binds to the Looper of the thread making the first
 * getInstance call, so that thread must have a Looper.
 */
package com.evteza.libs.event;

import android.os.Handler;
import android.os.Message;

/* UI 事件处理器 -- Java语言--单例 */
public class EventDispatcher extends Handler
{
    private static EventDispatcher sInstance = null;
    private EventListener mListener = null;

    private EventDispatcher(EventListener l)
    {
        mListener = l;
    }

    /* 只有首次调用时传入的监听器生效，之后可用 setListener 替换 */
    public static synchronized EventDispatcher getInstance(EventListener l)
    {
        if (null == sInstance)
        {
            sInstance = new EventDispatcher(l);
        }
        return sInstance;
    }

    @Override
    public void handleMessage(Message msg)
    {
        // A null listener, whether passed at creation or through setListener, means messages are
        // consumed without any callback.
        if (mListener != null)
        {
            mListener.handleEvent(msg);
        }
        super.handleMessage(msg);
    }

    public void setListener(EventListener l)
    {
        mListener = l;
    }
}
