/*
 * Hands out Handlers: one shared handler on the main looper, created lazily, and a new handler on
 * each call backed by a freshly started HandlerThread.
 */
package com.evteza.libs.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

public final class HandlerUtils {
	private static volatile Handler mMainHandler;
	
	public static Handler getMainHandler() {
		// Double-checked locking; volatile makes the handler that one thread creates fully visible
		// to the others.
		if(mMainHandler == null) {
			synchronized (HandlerUtils.class) {
				if(mMainHandler == null) {
					mMainHandler = new Handler(Looper.getMainLooper());
				}
			}
		}
		return mMainHandler;
	}

	public static Handler getHandler(String tag) {
		String threadName = "default-thread";
		if (!TextUtils.isEmpty(tag)) {
			threadName = tag;
		}
		
		// Each call starts a new thread that runs until its looper is quit. getLooper waits until
		// that looper is ready and gives null only if the thread is no longer alive.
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
