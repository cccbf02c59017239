/*
 * Holds one process-wide pair of NoHttp queues, one for string requests and one for downloads,
 * each created with size 5 by the lazy singleton getRequestInstance. The add methods set timeouts,
 * optional SSL settings and headers on a request before queueing it. String requests are wrapped
 * in a HttpResponseListener that forwards results to an XListener. The what or requestID given
 * when queueing is also used as the cancel sign by the methods that set one, so cancelByID or
 * cancelDownloadByID with that value removes the request. Data requests built from an XRequest
 * always go to the first entry of AppConst.SERVER_LIST_HTTPS, with the XRequest serialized as
 * JSON.
 */
package com.evteza.libs.remoteapi.xprotocol;

import com.evteza.libs.AppConst;
import com.evteza.libs.Global;
import com.evteza.libs.cache.CacheManager;
import com.evteza.libs.remoteapi.XRequest;
import com.yolanda.nohttp.NoHttp;
import com.yolanda.nohttp.Request;
import com.yolanda.nohttp.RequestMethod;
import com.yolanda.nohttp.RequestQueue;
import com.yolanda.nohttp.cache.CacheMode;
import com.yolanda.nohttp.download.DownloadListener;
import com.yolanda.nohttp.download.DownloadQueue;
import com.yolanda.nohttp.download.DownloadRequest;

import javax.net.ssl.SSLContext;

/**
 * 对外提供访问网络的接口
 */
public class CallServer {

    /**
     * Both timeouts are in milliseconds, so 10 * 1000 is 10 seconds.
     */
    public static final int READ_TIMEOUT = 10 * 1000;//读取超时
    public static final int CONNECT_TIMEOUT = 10 * 1000;//连接超时

    /**
     * 请求队列
     */
    private RequestQueue requestQueue;
    private DownloadQueue downloadQueue;

    /**
     * 请求对象
     */
    private static CallServer callServer;

    /**
     * 创建请求队列
     */
    private CallServer() {
        // The constructor is private and only getRequestInstance calls it, so only one pair of
        // queues is ever built.
        requestQueue = NoHttp.newRequestQueue(5);
        downloadQueue = NoHttp.newDownloadQueue(5);
    }

    /**
     * 单实例请求对象
     */
    public synchronized static CallServer getRequestInstance() {
        // Creation runs under the class lock, so concurrent first callers still get the same
        // instance.
        if (callServer == null)
            callServer = new CallServer();
        return callServer;
    }

    /**
     * request images to cache
     *
     * @param what   请求标识
     * @param url    URL
     * @param result 网络请求回调对象
     */
    public void requestImageToCache(int what, String url, DownloadListener result) {// 添加到请求队列

        // The target file is the CacheManager cache directory plus a name derived from the URL, so
        // the same URL always maps to the same cache file.
        DownloadRequest request = NoHttp.createDownloadRequest(
                url,
                CacheManager.getInstance().getCacheDir(),
                CacheManager.getInstance().getCacheName(url),
                false,
                true);
        request.setConnectTimeout(CONNECT_TIMEOUT);
        request.setReadTimeout(READ_TIMEOUT);
        request.setCacheMode(CacheMode.DEFAULT);// 设置.若请求结果在缓存中存在,缓存可以保留,但是会首先返回.
        // what serves both as the queue key and as the cancel sign, so cancelDownloadByID(what)
        // removes this download.
        request.setCancelSign(what);//取消条件设定
        request.setHeader("User-Agent",
                Global.HTTP_USER_AGENT);

        // The DownloadListener is passed straight to the queue; it is not wrapped in
        // HttpResponseListener like the string requests are.
        downloadQueue.add(what, request, result);

    }

    /**
     * Builds a POST string request but does not queue it; the caller passes it to request or add.
     * The read timeout here is 30 s rather than 10 s. The custom SSL factory and hostname verifier
     * are applied only to https URLs, and only when SSLContextUtil returns a context.
     */
    public Request<String> formSPERequest(final String url, final int requestID) {
        // 创建请求对象
        Request<String> request = NoHttp.createStringRequest(url, RequestMethod.POST);
        // 请求超时的时间
        request.setConnectTimeout(CONNECT_TIMEOUT);
        // 读取返回数据超时的时间
        request.setReadTimeout(30000);
        request.setCacheMode(CacheMode.DEFAULT);// 设置.若请求结果在缓存中存在,缓存可以保留,但是会首先返回.
        request.setCancelSign(requestID);// 取消条件设定，这里设定为requestID
        if (url.startsWith("https")) {
            SSLContext sslContext = SSLContextUtil.getSSLContext();
            if (sslContext != null) {
                request.setSSLSocketFactory(sslContext.getSocketFactory());
                request.setHostnameVerifier(SSLContextUtil.hostnameVerifier);
            }
        }
        return request;
    }

    /**
     * 网络请求
     *
     * @param what   请求标识
     * @param url    请求对象
     * @param result 网络请求回调对象
     */
    public void request(final int what, final Request<String> url, final XListener<String> result) {
        // No timeout or cancel sign is set here, so the request keeps whatever the caller
        // configured, for example through formSPERequest.
        requestQueue.add(what, url, new HttpResponseListener<>(url, result));
    }

    public void addDataSpeRequest(final String url, final int requestID, byte[] bytes, final XListener<String> result) {
        final Request<String> request = NoHttp.createStringRequest(url, RequestMethod.POST);
        request.setConnectTimeout(CONNECT_TIMEOUT);
        request.setReadTimeout(READ_TIMEOUT);
        request.setCacheMode(CacheMode.DEFAULT);
        request.setCancelSign(requestID);
        SSLContext sslContext = SSLContextUtil.getSSLContext();
        if (sslContext != null) {
            request.setSSLSocketFactory(sslContext.getSocketFactory());
            request.setHostnameVerifier(SSLContextUtil.hostnameVerifier);
        }
        request.setRequestBody(bytes);
        request.setHeader("Pragma", "no-cache");
        request.setContentType("application/json");
        requestQueue.add(requestID, request, new HttpResponseListener<>(request, result));
    }


    /**
     * Sends the XRequest's JSON as a string body with the fixed 10 s read timeout. The XRequest is
     * handed to the listener so that callbacks can tell which logical request finished.
     */
    public void addDataRequest_s(final XRequest req, final XListener<String> result) {
        final int requestID = req.requestID;

        final Request<String> request = NoHttp.createStringRequest(AppConst.SERVER_LIST_HTTPS[0], RequestMethod.POST);
        // 请求超时的时间
        request.setConnectTimeout(CONNECT_TIMEOUT);
        // 读取返回数据超时的时间
        request.setReadTimeout(READ_TIMEOUT);
        // 设置.若请求结果在缓存中存在,缓存可以保留,但是会首先返回.
        request.setCacheMode(CacheMode.DEFAULT);
        // 取消条件设定，这里设定为requestID
        request.setCancelSign(requestID);
        SSLContext sslContext = SSLContextUtil.getSSLContext();
        if (sslContext != null) {
            request.setSSLSocketFactory(sslContext.getSocketFactory());
            request.setHostnameVerifier(SSLContextUtil.hostnameVerifier);
        }
        request.setRequestBody(req.toJSonString());


        request.setHeader("User-Agent", Global.HTTP_USER_AGENT);

        request.setHeader("Pragma", "no-cache");
        request.setContentType("application/json");
        requestQueue.add(requestID, request, new HttpResponseListener<>(req, request, result));
    }

    /**
     * timeout sets only the read timeout in milliseconds; connecting still uses CONNECT_TIMEOUT.
     * The body is the JSON string encoded with getBytes() in the platform default charset.
     */
    public void addDataRequest(final XRequest req, final XListener<String> result, int timeout) {
        final int requestID = req.requestID;
        final Request<String> request = NoHttp.createStringRequest(AppConst.SERVER_LIST_HTTPS[0], RequestMethod.POST);
        // 请求超时的时间
        request.setConnectTimeout(CONNECT_TIMEOUT);
        // 读取返回数据超时的时间
        request.setReadTimeout(timeout);
        // 设置.若请求结果在缓存中存在,缓存可以保留,但是会首先返回.
        request.setCacheMode(CacheMode.DEFAULT);
        // 取消条件设定，这里设定为requestID
        request.setCancelSign(requestID);
        request.setRequestBody(req.toJSonString().getBytes());
        request.setHeader("User-Agent", Global.HTTP_USER_AGENT);
        request.setHeader("Pragma", "no-cache");
        request.setContentType("application/json");
        SSLContext sslContext = SSLContextUtil.getSSLContext();
        if (sslContext != null) {
            request.setSSLSocketFactory(sslContext.getSocketFactory());
            request.setHostnameVerifier(SSLContextUtil.hostnameVerifier);
        }
        requestQueue.add(requestID, request, new HttpResponseListener<>(req, request, result));
    }

    /**
     * 添加特定数据请求 默认超时代时间
     *
     * @param req
     * @param result
     */
    public void addDataRequest(final XRequest req, final XListener<String> result) {
        // CONNECT_TIMEOUT is passed as the read timeout, so reads wait 10 s.
        addDataRequest(req, result, CONNECT_TIMEOUT);
    }

    /**
     * Generic variant for any response type. Like request, it leaves the request's own settings
     * untouched.
     */
    public <T> void add(int what, Request<T> request, final XListener<T> result) {
        requestQueue.add(what, request, new HttpResponseListener<>(request, result));
    }

    /**
     * 按标签取消请求
     *
     * @param sign
     */
    public void cancelBySign(Object sign) {
        // This affects only the string queue; downloads are cancelled with cancelDownloadBySign.
        requestQueue.cancelBySign(sign);
    }

    /**
     * 按指定ID 取消请求
     */
    public void cancelByID(final int req) {
        // The int is boxed and matched as a sign, so it must equal the value that was passed to
        // setCancelSign.
        requestQueue.cancelBySign(req);
    }

    /**
     * 取消所有请求
     */
    public void cancelAll() {
        requestQueue.cancelAll();
    }

    /**
     * 停止所有请求
     */
    public void stopAll() {
        // The singleton keeps this queue object after stopping it; nothing here recreates it.
        requestQueue.stop();
    }


    /* ----------------- 下载器相关 --------------------- */

    public void cancelDownloadBySign(Object sign) {
        downloadQueue.cancelBySign(sign);
    }

    /**
     * 按指定ID 取消请求
     */
    public void cancelDownloadByID(final int req) {
        // Matches the what value that requestImageToCache set as the cancel sign.
        downloadQueue.cancelBySign(req);
    }

    /**
     * 取消所有请求
     */
    public void cancelDownloadAll() {
        downloadQueue.cancelAll();
    }

    /**
     * 停止所有请求
     */
    public void stopDownloadAll() {
        downloadQueue.stop();
    }

}
