// Stands in for the unavailable com.yolanda.nohttp library, written from the project's callers.
package com.yolanda.nohttp.download;

import com.yolanda.nohttp.RequestQueue;

/**
 * Runs downloads on a fixed number of worker threads. A canceled download reports onCancel.
 * After stop() the workers end and queued or newly added downloads never run.
 */
public class DownloadQueue extends RequestQueue {

    public DownloadQueue(int threadCount) {
        super(threadCount);
    }

    public void add(final int what, final DownloadRequest request, final DownloadListener listener) {
        submit(request, new Runnable() {
            @Override
            public void run() {
                request.download(what, listener, mainHandler);
            }
        });
    }
}
