// Stands in for the unavailable com.yolanda.nohttp library, written from the project's callers.
package com.yolanda.nohttp.download;

import com.yolanda.nohttp.Headers;

/** Progress of a queued download. Every call is made on the Android main thread. */
public interface DownloadListener {

    /**
     * isResume: a partial file is being continued from byte rangeSize; allCount: size of the whole
     * file, 0 when the server does not say.
     */
    void onStart(int what, boolean isResume, long rangeSize, Headers responseHeaders, long allCount);

    /** progress in percent (only when the size is known); fileCount: bytes in the file so far. */
    void onProgress(int what, int progress, long fileCount);

    void onFinish(int what, String filePath);

    /** exception is a ClientError, ServerError, UnKnownHostError, TimeoutError or NetworkError, or other failure. */
    void onDownloadError(int what, Exception exception);

    void onCancel(int what);
}
