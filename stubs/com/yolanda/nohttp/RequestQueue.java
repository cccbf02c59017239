// Stands in for the unavailable com.yolanda.nohttp library, written from the project's callers.
package com.yolanda.nohttp;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

/**
 * Runs requests on a fixed number of worker threads and calls the listener on the main thread.
 * A canceled request gets no onSucceed or onFailed; if onStart was already sent it still gets
 * onFinish. After stop() the workers end and queued or newly added requests never run.
 */
public class RequestQueue {

    private final ExecutorService workers;
    protected final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Request<?>> pending = new ArrayList<Request<?>>();

    protected RequestQueue(int threadCount) {
        workers = Executors.newFixedThreadPool(threadCount, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "NoHttp");
                t.setDaemon(true);
                return t;
            }
        });
    }

    public <T> void add(final int what, final Request<T> request, final OnResponseListener<T> listener) {
        submit(request, new Runnable() {
            @Override
            public void run() {
                perform(what, request, listener);
            }
        });
    }

    /** Runs job on a worker while the request counts as pending. */
    protected void submit(final Request<?> request, final Runnable job) {
        synchronized (pending) {
            pending.add(request);
        }
        try {
            workers.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        job.run();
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

    private <T> void perform(final int what, final Request<T> request, final OnResponseListener<T> listener) {
        if (request.isCanceled())
            return;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onStart(what);
            }
        });
        long start = System.currentTimeMillis();
        int[] code = new int[1];
        T result = null;
        Exception error = null;
        try {
            result = request.execute(code);
        } catch (Exception e) {
            error = e;
        }
        final long millis = System.currentTimeMillis() - start;
        final int responseCode = code[0];
        final T value = result;
        final Exception failure = error;
        post(new Runnable() {
            @Override
            public void run() {
                if (!request.isCanceled()) {
                    if (failure == null)
                        listener.onSucceed(what, new Response<T>(value));
                    else
                        listener.onFailed(what, request.url(), null, failure, responseCode, millis);
                }
                listener.onFinish(what);
            }
        });
    }

    private void post(Runnable r) {
        mainHandler.post(r);
    }

    /** Cancels every queued or running request whose cancel sign equals sign. */
    public void cancelBySign(Object sign) {
        synchronized (pending) {
            for (Request<?> r : pending) {
                if (sign != null && sign.equals(r.getCancelSign()))
                    r.cancel();
            }
        }
    }

    public void cancelAll() {
        synchronized (pending) {
            for (Request<?> r : pending)
                r.cancel();
        }
    }

    /** Ends the worker threads; queued requests are dropped without callbacks. */
    public void stop() {
        workers.shutdownNow();
        synchronized (pending) {
            pending.clear();
        }
    }
}
