// Stands in for the unavailable com.yolanda.nohttp library, written from the project's callers.
package com.yolanda.nohttp;

import com.yolanda.nohttp.cache.CacheMode;
import com.yolanda.nohttp.error.ClientError;
import com.yolanda.nohttp.error.NetworkError;
import com.yolanda.nohttp.error.ServerError;
import com.yolanda.nohttp.error.TimeoutError;
import com.yolanda.nohttp.error.UnKnownHostError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * One HTTP request: URL, method, headers, optional body, time-outs and SSL settings. The
 * subclass turns the answer's body into T. Build string requests with NoHttp.createStringRequest.
 */
public abstract class Request<T> {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final String url;
    private final RequestMethod method;
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private byte[] body;
    private String contentType;
    private int connectTimeout = 10000;
    private int readTimeout = 10000;
    private SSLSocketFactory sslSocketFactory;
    private HostnameVerifier hostnameVerifier;
    private Object cancelSign;
    private volatile boolean canceled;
    private volatile HttpURLConnection connection;

    protected Request(String url, RequestMethod method) {
        this.url = url;
        this.method = method;
    }

    /** Turns the body of a successful answer into the result. */
    protected abstract T parseResponse(Headers headers, byte[] body) throws Exception;

    String url() {
        return url;
    }

    public void setConnectTimeout(int millis) {
        connectTimeout = millis;
    }

    public void setReadTimeout(int millis) {
        readTimeout = millis;
    }

    /** Accepted for the callers' sake; nothing is cached. */
    public void setCacheMode(CacheMode mode) {
    }

    public void setCancelSign(Object sign) {
        cancelSign = sign;
    }

    public Object getCancelSign() {
        return cancelSign;
    }

    /** Used only when the connection turns out to be HTTPS. */
    public void setSSLSocketFactory(SSLSocketFactory factory) {
        sslSocketFactory = factory;
    }

    /** Used only when the connection turns out to be HTTPS. */
    public void setHostnameVerifier(HostnameVerifier verifier) {
        hostnameVerifier = verifier;
    }

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    public void setContentType(String type) {
        contentType = type;
    }

    public void setRequestBody(byte[] bytes) {
        body = bytes;
    }

    /** The string is sent as UTF-8. */
    public void setRequestBody(String text) {
        body = text == null ? null : text.getBytes(UTF_8);
    }

    /** Marks the request canceled and drops its connection, if one is open. */
    public void cancel() {
        canceled = true;
        HttpURLConnection conn = connection;
        if (conn != null)
            conn.disconnect();
    }

    public boolean isCanceled() {
        return canceled;
    }

    /** Opens the connection, sends headers and body, and waits for the status line. */
    protected HttpURLConnection connect() throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        connection = conn;
        if (canceled) {
            conn.disconnect();
            throw new IOException("canceled");
        }
        if (conn instanceof HttpsURLConnection) {
            HttpsURLConnection https = (HttpsURLConnection) conn;
            if (sslSocketFactory != null)
                https.setSSLSocketFactory(sslSocketFactory);
            if (hostnameVerifier != null)
                https.setHostnameVerifier(hostnameVerifier);
        }
        conn.setRequestMethod(method.name());
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        conn.setUseCaches(false);
        for (Map.Entry<String, String> h : headers.entrySet())
            conn.setRequestProperty(h.getKey(), h.getValue());
        if (contentType != null)
            conn.setRequestProperty("Content-Type", contentType);
        if (body != null && method == RequestMethod.POST) {
            conn.setDoOutput(true);
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
        }
        conn.getResponseCode();
        return conn;
    }

    /** Sends the request and returns the parsed body; the exceptions are those of onFailed. */
    T execute(int[] responseCode) throws Exception {
        HttpURLConnection conn = null;
        try {
            conn = connect();
            int code = conn.getResponseCode();
            responseCode[0] = code;
            Exception httpError = httpError(code);
            if (httpError != null)
                throw httpError;
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try {
                byte[] chunk = new byte[8192];
                int n;
                while ((n = in.read(chunk)) != -1)
                    buf.write(chunk, 0, n);
            } finally {
                in.close();
            }
            return parseResponse(new Headers(conn.getHeaderFields()), buf.toByteArray());
        } catch (IOException e) {
            throw translate(e);
        } finally {
            if (conn != null)
                conn.disconnect();
            connection = null;
        }
    }

    /** ClientError for 4xx, ServerError for 5xx, null otherwise. */
    protected static Exception httpError(int code) {
        if (code >= 400 && code < 500)
            return new ClientError("HTTP " + code);
        if (code >= 500)
            return new ServerError("HTTP " + code);
        return null;
    }

    /** Maps an I/O failure to UnKnownHostError, TimeoutError or NetworkError. */
    protected static Exception translate(IOException e) {
        if (e instanceof UnknownHostException)
            return new UnKnownHostError(e.getMessage(), e);
        if (e instanceof SocketTimeoutException)
            return new TimeoutError(e.getMessage(), e);
        return new NetworkError(String.valueOf(e.getMessage()), e);
    }
}
