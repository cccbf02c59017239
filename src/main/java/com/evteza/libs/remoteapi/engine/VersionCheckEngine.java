/*
 * Keeps the latest version info in memory and in the per-user cache, and refreshes it from the
 * server. getVersion returns what is known right away and only starts an asynchronous request. The
 * answer arrives later through onSucceed, which replaces the in-memory info, rewrites the cache,
 * stamps the check time and broadcasts UI_VERSION_CHECKED; onFailed broadcasts
 * UI_VERSION_CHECKED_FAIL instead. Callers therefore have to listen for those events rather than
 * expect getVersion to return the fresh value.
 */
package com.evteza.libs.remoteapi.engine;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.evteza.libs.XApp;
import com.evteza.libs.XLog;
import com.evteza.libs.event.EventDispatcherEnum;
import com.evteza.libs.remoteapi.VersionCheckRequest;
import com.evteza.libs.remoteapi.XRequest;
import com.evteza.libs.remoteapi.XResponse;
import com.evteza.libs.remoteapi.entity.VersionInfo;
import com.evteza.libs.remoteapi.xprotocol.CallServer;
import com.yolanda.nohttp.Request;
import com.yolanda.nohttp.Response;

/**
 * 检测版本更新.
 * <p/>
 * 使用单例引擎实现.使用方法: <br/>
 * VersionCheckEngine.getInstance().getVersion(bForce)
 */
public class VersionCheckEngine extends XEngine {
    private static final String KEY_CACHE_VERSION = "VERSION_CHECKING";

    private VersionInfo mVersionInfo;// 最新的版本信息
    /**
     * Stays 0 until a successful reply, so after info is loaded only from the cache, the next
     * non-forced call always exceeds the gap and sends a request.
     */
    private long mLastCheckTime = 0; //最新版本信息请求的时间

    public static VersionCheckEngine getInstance() {
        return getInstance(VersionCheckEngine.class);
    }

    /**
     * 从缓存中读取版本信息，如果初次获取还需要发送网络请求.<br/>
     * 根据 bForce 强制检查或在缓存时间超过 STRONG_REQUEST_GAP 向服务器发送请求.
     *
     * @param bForce 强制向服务器检测版本
     * @return 缓存的最新版本信息或null(在未曾请求过时).
     */
    synchronized public VersionInfo getVersion(boolean bForce) {
        // On the first call, the cached reply is loaded if there is one and the server is always
        // asked; the cached value, or null, is returned now.
        if (mVersionInfo == null) {
            JSONObject vinfo = XResponse.loadFromCache(KEY_CACHE_VERSION);
            if (vinfo != null)
                mVersionInfo = new VersionInfo(vinfo.toJSONString());

            sendRequest();
        } else if (bForce)
            sendRequest();
        else {//当缓存的版本信息的时间超过 STRONG_REQUEST_GAP时向服务器发送请求
            // E.g. with the last success at time t, a call at t plus 25 hours exceeds the one-day
            // gap and sends a request, while a call at t plus 23 hours returns the held info
            // without one.
            if (System.currentTimeMillis() - mLastCheckTime > STRONG_REQUEST_GAP)
                sendRequest();
        }
        return mVersionInfo;
    }

    public void sendRequest() {
        VersionCheckRequest request = new VersionCheckRequest();
        CallServer.getRequestInstance().addDataRequest(request, this);

    }

    @Override
    public void onSucceed(int what, XRequest xrequest, Request<String> request, Response<String> response) {
        // Only replies to the tools.version command are handled; other commands routed to this
        // listener are ignored.
        if (xrequest == null || TextUtils.isEmpty(xrequest.cmd) || !xrequest.cmd.equals(VersionCheckRequest.CMD)) {
            return;
        }

        VersionInfo vinfo = new VersionInfo(response.get());

        // A non-zero code keeps the previous info and check time and sends no event.
        if (vinfo.code != 0) //出错了.
            return;

        synchronized (this) {
            mVersionInfo = vinfo;
        }
        vinfo.saveToCache(KEY_CACHE_VERSION);
        mLastCheckTime = System.currentTimeMillis();
        XApp.sendEvent(EventDispatcherEnum.UI_VERSION_CHECKED, mVersionInfo);
    }

    @Override
    public void onFailed(int what, XRequest xrequest, Request<String> request, int responseCode) {
        XLog.d("CheckVersionRequest onFailed:" + responseCode);
        XApp.sendEvent(EventDispatcherEnum.UI_VERSION_CHECKED_FAIL, "");
    }
}
