// Stands in for the unavailable com.yolanda.nohttp library, written from the project's callers.
package com.yolanda.nohttp.download;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

/**
 * Runs downloads on a fixed number of worker threads. A canceled download reports onCancel.
 * After stop() the workers end and queued or newly added downloads never run.
 */
public class DownloadQueue {

    private final ExecutorService workers;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<DownloadRequest> pending = new ArrayList<DownloadRequest>();

    public DownloadQueue(int threadCount) {
        workers = Executors.newFixedThreadPool(threadCount, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "NoHttpDownload");
                t.setDaemon(true);
                return t;
            }
        });
    }

    public void add(final int what, final DownloadRequest request, final DownloadListener listener) {
        synchronized (pending) {
            pending.add(request);
        }
        try {
            workers.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        request.download(what, listener, mainHandler);
                    } finally {
                        synchronized (pending) {
                            pending.remove(request);
                        }
                    }
                }
            });
        } catch (RejectedExecutionException stopped) {
            synchronized (pending) {
                pending.remove(request);
            }
        }
    }

    /** Cancels every queued or running download whose cancel sign equals sign. */
    public void cancelBySign(Object sign) {
        synchronized (pending) {
            for (DownloadRequest r : pending) {
                if (sign != null && sign.equals(r.getCancelSign()))
                    r.cancel();
            }
        }
    }

    public void cancelAll() {
        synchronized (pending) {
            for (DownloadRequest r : pending)
                r.cancel();
        }
    }

    /** Ends the worker threads; queued downloads are dropped without callbacks. */
    public void stop() {
        workers.shutdownNow();
        synchronized (pending) {
            pending.clear();
        }
    }
}
