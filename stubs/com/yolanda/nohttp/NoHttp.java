// Stands in for the unavailable com.yolanda.nohttp library, written from the project's callers.
package com.yolanda.nohttp;

import android.content.Context;

import com.yolanda.nohttp.download.DownloadQueue;
import com.yolanda.nohttp.download.DownloadRequest;

import java.nio.charset.Charset;
import java.util.Locale;

/** Entry point: builds requests and queues. */
public final class NoHttp {

    private NoHttp() {
    }

    /** Nothing needs setting up in this stand-in; kept for the callers. */
    public static void init(Context context) {
    }

    /** A queue running requests on threadCount worker threads. */
    public static RequestQueue newRequestQueue(int threadCount) {
        return new RequestQueue(threadCount);
    }

    /** A queue running downloads on threadCount worker threads. */
    public static DownloadQueue newDownloadQueue(int threadCount) {
        return new DownloadQueue(threadCount);
    }

    /** A request whose result is the body as text, in the charset the answer names (UTF-8 if none). */
    public static Request<String> createStringRequest(String url, RequestMethod method) {
        return new Request<String>(url, method) {
            @Override
            protected String parseResponse(Headers headers, byte[] body) {
                return new String(body, charsetOf(headers.getValue("Content-Type")));
            }
        };
    }

    /** See DownloadRequest for what isRange and isDeleteOld do. */
    public static DownloadRequest createDownloadRequest(String url, String fileFolder, String fileName,
                                                        boolean isRange, boolean isDeleteOld) {
        return new DownloadRequest(url, fileFolder, fileName, isRange, isDeleteOld);
    }

    private static Charset charsetOf(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                part = part.trim();
                if (part.toLowerCase(Locale.US).startsWith("charset=")) {
                    try {
                        return Charset.forName(part.substring(8).replace("\"", "").trim());
                    } catch (Exception e) {
                        break;
                    }
                }
            }
        }
        return Charset.forName("UTF-8");
    }
}
