package com.evteza.libs.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs short background tasks, each on its own pooled thread, so tasks that wait do not hold up
 * the others.
 */
public class TemporaryThreadManager {
    private static final TemporaryThreadManager sInstance = new TemporaryThreadManager();
    private final ExecutorService mPool = Executors.newCachedThreadPool();

    public static TemporaryThreadManager get() {
        return sInstance;
    }

    public void start(Runnable r) {
        mPool.execute(r);
    }
}
