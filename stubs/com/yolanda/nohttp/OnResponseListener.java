// Stands in for the unavailable com.yolanda.nohttp library, written from the project's callers.
package com.yolanda.nohttp;

/** Result of a queued request. Every call is made on the Android main thread. */
public interface OnResponseListener<T> {

    void onStart(int what);

    void onSucceed(int what, Response<T> response);

    /**
     * exception is a ClientError (4xx), ServerError (5xx), UnKnownHostError, TimeoutError or
     * NetworkError, or whatever else went wrong; responseCode is the HTTP status, 0 when none came
     * back; tag is always null here.
     */
    void onFailed(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis);

    void onFinish(int what);
}
