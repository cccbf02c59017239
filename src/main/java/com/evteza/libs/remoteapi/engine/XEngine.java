/*
 * Base class for request engines. It supplies empty network callbacks for subclasses to override,
 * a per-class singleton lookup through SingleHolder, shared request gaps in milliseconds, and a
 * helper that parses a reply and turns its code into an app event.
 */
package com.evteza.libs.remoteapi.engine;

import com.alibaba.fastjson.JSONObject;
import com.evteza.libs.XApp;
import com.evteza.libs.remoteapi.XRequest;
import com.evteza.libs.remoteapi.XResponse;
import com.evteza.libs.remoteapi.xprotocol.SingleHolder;
import com.evteza.libs.remoteapi.xprotocol.XListener;
import com.yolanda.nohttp.Request;
import com.yolanda.nohttp.Response;

/**
 * 服务器请求基类.
 */
public abstract class XEngine implements XListener<String> {
    public static final String NET_ERROR = "网络不稳定，建议您切换网络后重试";


    /**
     * VersionCheckEngine compares elapsed time against STRONG_REQUEST_GAP to decide whether to ask
     * the server again.
     */
    public static final long MIN_REQUEST_GAP = 15000;   //15秒
    public static final long QUICK_REQUEST_GAP = 300000; //5分钟
    public static final long CACHE_REQUEST_GAP = 2700000; //45分钟
    public static final long STRONG_REQUEST_GAP = 86400000; //一天


    @Override
    public void onSucceed(int what, XRequest xrequest, Request<String> request, Response<String> response) {

    }

    @Override
    public void onFailed(int what, XRequest xrequest, Request<String> request, int responseCode) {

    }

    /**
     * 供子类直接调用的由SingleHolder管理的单例
     */
    public static <T extends XEngine> T getInstance(Class<T> clz) {
        return SingleHolder.getEngine(clz);
    }


    /**
     * Broadcasts codeOK on success, unless codeOK is negative, or codeNO with the response code on
     * failure; e.g. a reply with code 3001 sends codeNO carrying 3001, and a null json gets code
     * 111 and so the failure event.
     */
    static XResponse doSimpleResponse(JSONObject jsonObj, int codeOK, int codeNO) {
        XResponse resp = XResponse.loadFromJSON(jsonObj);

        if (resp.code == 0) {//自动处理错误提示代码
            if (codeOK >= 0)
                XApp.sendEvent(codeOK);
        } else
            XApp.sendEvent(codeNO, resp.code);

        return resp;
    }
}
