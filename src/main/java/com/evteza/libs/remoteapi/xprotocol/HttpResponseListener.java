/*
 * Adapts NoHttp's OnResponseListener to XListener, adding the originating XRequest and the Request
 * to each callback. The XRequest is null when the listener is built with the two-argument
 * constructor. A success with a missing body, or an exception thrown by the caller's success
 * handler, is reported as a failure with codes 111 and 113. Library failures are mapped to one
 * integer code before onFailed is called. When the callback is null, results are dropped.
 */
package com.evteza.libs.remoteapi.xprotocol;

import com.evteza.libs.XLog;
import com.evteza.libs.remoteapi.XRequest;
import com.yolanda.nohttp.OnResponseListener;
import com.yolanda.nohttp.Request;
import com.yolanda.nohttp.Response;
import com.yolanda.nohttp.error.ClientError;
import com.yolanda.nohttp.error.NetworkError;
import com.yolanda.nohttp.error.ServerError;
import com.yolanda.nohttp.error.TimeoutError;
import com.yolanda.nohttp.error.UnKnownHostError;

import java.net.ConnectException;
import java.net.ProtocolException;

/**
 * 网络请求回调。
 */
public class HttpResponseListener<T> implements OnResponseListener<T> {
    private Request<T> mRequest;
    private XListener<T> callback;
    private XRequest req;

    /**
     * 有参构造方法
     *
     * @param request      request对象
     * @param httpCallback 网络请求监听器，根据自己的业务处理结果
     */
    public HttpResponseListener(Request<T> request, XListener<T> httpCallback) {
        this.mRequest = request;
        this.callback = httpCallback;
    }

    public HttpResponseListener(XRequest req, Request<T> request, XListener<T> httpCallback) {
        this.mRequest = request;
        this.callback = httpCallback;
        this.req = req;
    }


    @Override
    public void onStart(int what) {
    }

    /**
     * 请求成功回调
     *
     * @param what     请求标识
     * @param response 响应对象
     */
    @Override
    public void onSucceed(int what, Response<T> response) {
        // For example, a response whose get() returns null leads to onFailed with code 111, and
        // the success callback never runs.
        if (response == null || response.get() == null) {
            if (callback != null)
                callback.onFailed(what, req, mRequest, 111); // 无响应数据
            return;
        }
        try {
            if (callback != null)
                callback.onSucceed(what, req, mRequest, response);
        } catch (Throwable e) { // 响应回调结果处理过程出错
            e.printStackTrace();
            if (callback != null)
                callback.onFailed(what, req, mRequest, 113); // 从业务角度处理结果错误
        }
    }

    /**
     * 请求失败回调
     *
     * @param what
     */
    @Override
    public void onFailed(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis) {

        // Client errors keep 400, 403 and 404 and fold every other status into 444 (for example
        // 401 becomes 444). Server errors keep the HTTP code. Network, timeout, unknown-host and
        // connect exceptions become 102, protocol exceptions become 120, and anything else,
        // including a null exception, becomes 106.
        if (exception instanceof ClientError) {
            // 客户端请求失败
            switch (responseCode) {
                case 400:// URL格式错误
                case 403:// 拒绝访问
                case 404:// 未找到请求页
                    break;
                default:
                    responseCode = 444;
                    break;
            }
            XLog.d("ClientError" + exception.toString() + " > " + responseCode);
        } else if (exception instanceof ServerError) {
            // 服务端响应失败
            XLog.d("ServerError" + exception.toString() + " > " + responseCode);
        } else if (exception instanceof NetworkError || exception instanceof TimeoutError || exception instanceof UnKnownHostError || exception instanceof ConnectException) {
            // 网络状态异常
            responseCode = 102;
        } else if (exception instanceof ProtocolException) {
            // 客户端协议错误
            responseCode = 120;
        } else {
            responseCode = 106;
        }
        // The exception text is logged only when an exception exists; the final code is then
        // logged in every case.
        if (exception != null) XLog.d("error" + exception.toString() + " > " + responseCode);
        XLog.d("error" + " > " + responseCode);
        if (callback != null)
            callback.onFailed(what, req, mRequest, responseCode);
    }

    @Override
    public void onFinish(int what) {
    }
}
