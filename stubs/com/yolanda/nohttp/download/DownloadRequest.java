// Stands in for the unavailable com.yolanda.nohttp library, written from the project's callers.
package com.yolanda.nohttp.download;

import android.os.Handler;

import com.yolanda.nohttp.Headers;
import com.yolanda.nohttp.Request;
import com.yolanda.nohttp.RequestMethod;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * A GET whose body is saved as fileFolder/fileName. It is written to fileName + ".part" first and
 * renamed when complete. isRange: continue an existing ".part" file with a Range header (a server
 * answering 200 instead of 206 restarts it). isDeleteOld: an existing file is deleted and fetched
 * again; otherwise it is reported finished without any network access. Run it through a
 * DownloadQueue.
 */
public class DownloadRequest extends Request<Void> {

    private final String fileFolder;
    private final String fileName;
    private final boolean isRange;
    private final boolean isDeleteOld;

    public DownloadRequest(String url, String fileFolder, String fileName, boolean isRange, boolean isDeleteOld) {
        super(url, RequestMethod.GET);
        this.fileFolder = fileFolder;
        this.fileName = fileName;
        this.isRange = isRange;
        this.isDeleteOld = isDeleteOld;
    }

    @Override
    protected Void parseResponse(Headers headers, byte[] body) {
        throw new UnsupportedOperationException("add a DownloadRequest to a DownloadQueue");
    }

    /** Runs on a worker thread; every listener call is posted to main. */
    void download(final int what, final DownloadListener listener, Handler main) {
        final File target = new File(fileFolder, fileName);
        File part = new File(fileFolder, fileName + ".part");
        HttpURLConnection conn = null;
        try {
            if (isCanceled())
                throw new IOException("canceled");
            if (target.exists()) {
                if (!isDeleteOld) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFinish(what, target.getAbsolutePath());
                        }
                    });
                    return;
                }
                target.delete();
            }
            new File(fileFolder).mkdirs();
            if (!isRange)
                part.delete();
            long have = part.length();
            if (have > 0)
                setHeader("Range", "bytes=" + have + "-");
            conn = connect();
            int code = conn.getResponseCode();
            if (code == 416)
                part.delete();
            Exception httpError = httpError(code);
            if (httpError != null)
                throw httpError;
            final boolean resume = have > 0 && code == HttpURLConnection.HTTP_PARTIAL;
            final long rangeSize = resume ? have : 0;
            long length = -1;
            try {
                length = Long.parseLong(conn.getHeaderField("Content-Length"));
            } catch (NumberFormatException e) {
                // unknown size
            }
            final long total = length < 0 ? 0 : rangeSize + length;
            final Headers headers = new Headers(conn.getHeaderFields());
            main.post(new Runnable() {
                @Override
                public void run() {
                    listener.onStart(what, resume, rangeSize, headers, total);
                }
            });
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(part, resume);
            try {
                byte[] chunk = new byte[8192];
                long count = rangeSize;
                int lastPercent = -1;
                int n;
                while ((n = in.read(chunk)) != -1) {
                    if (isCanceled())
                        throw new IOException("canceled");
                    out.write(chunk, 0, n);
                    count += n;
                    final int percent = total > 0 ? (int) (count * 100 / total) : 0;
                    if (total > 0 && percent != lastPercent) {
                        lastPercent = percent;
                        final long soFar = count;
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onProgress(what, percent, soFar);
                            }
                        });
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (isCanceled())
                throw new IOException("canceled");
            if (!part.renameTo(target))
                throw new IOException("cannot rename " + part + " to " + target);
            main.post(new Runnable() {
                @Override
                public void run() {
                    listener.onFinish(what, target.getAbsolutePath());
                }
            });
        } catch (Exception e) {
            final Exception error = e instanceof IOException ? translate((IOException) e) : e;
            final boolean canceled = isCanceled();
            if (!isRange)
                part.delete();
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (canceled)
                        listener.onCancel(what);
                    else
                        listener.onDownloadError(what, error);
                }
            });
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }
}
