package com.evteza.libs.remoteapi.xprotocol;

import com.evteza.libs.remoteapi.XRequest;
import com.yolanda.nohttp.Request;
import com.yolanda.nohttp.Response;

/**
 * 网络请求监听器
 */
public interface XListener<T> {

    /**
     * 响应成功的回调
     *
     * @param what     what
     * @param response 返回的结果
     */
    void onSucceed(int what, XRequest req, Request<T> request, Response<T> response);

    /**
     * 响应失败的回调
     *
     * @param what    what
     * @param request request
     * @param code    status code
     */
    void onFailed(int what, XRequest req, Request<T> request, int code);

}
