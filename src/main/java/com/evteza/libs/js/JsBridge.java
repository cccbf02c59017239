package com.evteza.libs.js;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.Toast;

import com.evteza.libs.Global;
import com.evteza.libs.Settings;
import com.evteza.libs.XApp;
import com.evteza.libs.XLog;
import com.evteza.libs.ddp.SendMessage;
import com.evteza.libs.event.EventDispatcherEnum;
import com.evteza.libs.event.UIEventListener;
import com.evteza.libs.net.APN;
import com.evteza.libs.net.NetInfo;
import com.evteza.libs.net.NetworkUtil;
import com.evteza.libs.utils.Base64;
import com.evteza.libs.utils.DeviceUtils;
import com.evteza.libs.utils.TextUtil;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * 没有数据正常返回时  是result=0
 * 没有数据返回时,data 应该是空串或者不返回,一般是设置数据
 * 有数据返回时需要以data的方式返回
 *
 * 失败返回格式
 * Result: int(必填) 0=成功;-1=失败
 * Code: int(可选) 若失败时返回code码
 * Seqid:int(必填) 回调对应的seqid
 */
public class JsBridge implements UIEventListener {
    public static final int JSBRIDGE_VERSION = 1;

    public static final String ACTIVITY_STATE_CALLBACK_FUNCTION_NAME = "activityStateCallback";

    /**
     * Host name that makes invoke unpack a JSON array of calls instead of running a single call.
     */
    private static final String CALL_BATCH_NAME="callBatch";

    public static final String READY_CALLBACK_FUNCTION_NAME = "readyCallback";
    public static final String BUTTON_CLICK_CALLBACK_FUNCTION_NAME = "clickCallback";
    public static final String FILE_CHOOSER_CALLBACK_FUNCTION_NAME = "fileChooserCallback";
    public static final int POP_TYPE_2CARD_CONFIRM = 0x3f2;
    public static final int POP_TYPE_SMS_CONFIRM = 0x457;
    public static final String IS_INTERFACE_READY_NAME = "isInterfaceReady";
    public static final String LOGIN_CALLBACK_FUNCTION_NAME = "loginCallback";
    public static final String STATE_CALLBACK_FUNCTION_NAME = "stateCallback";
    /**
     * Prefix used when each batched call is rebuilt into a single-call URL.
     */
    public static final String JS_BRIDGE_SCHEME = "jsb://";
    private String authFuction = null;
    /**
     * Maximum size of one stored value, counted in bytes of the default charset encoding.
     */
    private static final long STORE_DATA_MAX_LENGTH = 1024;
    /**
     * Per-bridge key/value store for pages; created on the first store call and discarded by
     * recycle, so it lives only as long as this bridge.
     */
    private HashMap<String, String> mStoreData;
    private WebView mWebView;
    /**
     * Held weakly so that the bridge does not keep a finished activity reachable.
     */
    private WeakReference<Activity> mActivityRef;
    /**
     * Page URL used for every authorization check. It is set by loadAuthorization and is null
     * until then, which denies every method outside the no-authorization list.
     */
    private String currentUrl;
    private volatile Uri uri;

    private Context mContext;

    /**
     * Registers for popup button events immediately, so recycle is needed later to remove this
     * listener.
     */
    public JsBridge(Activity activity, WebView webview) {
        mActivityRef = new WeakReference<Activity>(activity);
        mContext = XApp.self();
        registerAuthEvent();
        createTime = System.currentTimeMillis();
        mWebView = webview;
        try {
            if (mWebView != null) {
                // searchBoxJavaBridge_
                Class cls = mWebView.getClass();
                // Looked up by reflection; if the lookup or the call throws, the exception is
                // printed and construction continues.
                Method method = cls.getMethod("removeJavascriptInterface", new Class[]{String.class});
                if (method != null) {
                    method.invoke(mWebView, "searchBoxJavaBridge_");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports activity state to activityStateCallback with seqid 0 and data onResume or onPause;
     * nothing runs if the page defines no such function.
     */
    public void onResume() {
        response(ACTIVITY_STATE_CALLBACK_FUNCTION_NAME, 0, null, "onResume");
    }

    public void onPause() {
        response(ACTIVITY_STATE_CALLBACK_FUNCTION_NAME, 0, null, "onPause");
    }

    private void registerAuthEvent() {
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.UI_EVENT_POPUP_POSITIVE_BUTTON_CLICK, this);
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.UI_EVENT_POPUP_NEGATIVE_BUTTON_CLICK, this);
    }

    private void unRegisterAuthEvent() {
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.UI_EVENT_POPUP_POSITIVE_BUTTON_CLICK, this);

        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.UI_EVENT_POPUP_NEGATIVE_BUTTON_CLICK, this);
    }

    /**
     * Removes the listeners added by registerAuthEvent and drops all stored values; getStoreByKey
     * then answers empty until store is called again.
     */
    public void recycle() {
        unRegisterAuthEvent();
        if (mStoreData != null) {
            mStoreData.clear();
            mStoreData = null;
        }
    }

    public int getVersion() {
        return JSBRIDGE_VERSION;
    }

    /**
     * Sends the same reply as getNetInfo, plus a debug log line.
     */
    public void test(final Uri uri, final int seqid, final String method,
                     final String function) {
        XLog.d("test");
        JSONObject returnObj = new JSONObject();
        try {
            NetInfo info = NetworkUtil.getNetInfo();
            if (info.apn == APN.UN_DETECT) {
                NetworkUtil.refreshNetwork();
            }

            returnObj.put("apn", info.apn);
            returnObj.put("isWap", info.isWap ? 1 : 0);
            returnObj.put("networkOperator", info.networkOperator);
            returnObj.put("networkType", info.networkType);

            response(function, seqid, method, returnObj.toString());
        } catch (Exception e) {
            responseFail(function, seqid, method, JsResult.Code_Java_Exception);
        }

    }

    /**
     * Replies with apn, isWap as 1 or 0, operator and network type. When the APN is undetected a
     * refresh is started, but the reply still uses the info read before that refresh.
     */
    public void getNetInfo(final Uri uri, final int seqid, final String method,
                           final String function) {
        JSONObject returnObj = new JSONObject();
        try {
            NetInfo info = NetworkUtil.getNetInfo();
            if (info.apn == APN.UN_DETECT) {
                NetworkUtil.refreshNetwork();
            }

            returnObj.put("apn", info.apn);
            returnObj.put("isWap", info.isWap ? 1 : 0);
            returnObj.put("networkOperator", info.networkOperator);
            returnObj.put("networkType", info.networkType);
            response(function, seqid, method, returnObj.toString());
        } catch (Exception e) {
            responseFail(function, seqid, method, JsResult.Code_Java_Exception);
        }

    }

    /**
     * The reply holds osVer (the SDK level), a resolution object with width and height from
     * DeviceUtils, and a network object with the same fields as getNetInfo.
     */
    public void getMobileInfo(final Uri uri, final int seqid,
                              final String method, final String function) {
        JSONObject returnObj = new JSONObject();
        try {
            returnObj.put("osVer", Build.VERSION.SDK_INT);

            JSONObject resolutionObj = new JSONObject();

            resolutionObj.put("width", DeviceUtils.currentDeviceWidth);
            resolutionObj.put("height", DeviceUtils.currentDeviceHeight);

            returnObj.put("resolution", resolutionObj);

            JSONObject networklObj = new JSONObject();

            NetInfo info = NetworkUtil.getNetInfo();
            if (info.apn == APN.UN_DETECT) {
                NetworkUtil.refreshNetwork();
            }
            networklObj.put("apn", info.apn);
            networklObj.put("isWap", info.isWap ? 1 : 0);
            networklObj.put("networkOperator", info.networkOperator);
            networklObj.put("networkType", info.networkType);

            returnObj.put("network", networklObj);

            response(function, seqid, method, returnObj.toString());
        } catch (Exception e) {
            responseFail(function, seqid, method, JsResult.Code_Java_Exception);
        }
    }
    /**
     * The reply holds an empty terminal object plus channel id, version name, version code and
     * phone GUID from Global; any exception becomes a Code_Java_Exception failure.
     */
    public void getPrivateMobileInfo(final Uri uri, final int seqid,
                                     final String method, final String function) {
        JSONObject returnObj = new JSONObject();
        try {
            final JSONObject terminalObj = new JSONObject();
            returnObj.put("terminal", terminalObj);
            returnObj.put("channelId", Global.getChannelId());
            returnObj.put("versionName", Global.getAppVersionName());
            returnObj.put("versionCode", Global.getAppVersionCode());
            returnObj.put("phoneGuid",Global.getPhoneGuid());
            response(function, seqid, method, returnObj.toString());
        } catch (Exception e) {
            responseFail(function, seqid, method, JsResult.Code_Java_Exception);
        }
    }

    /**
     * Decodes query p from Base64 and forwards it with ip and port as a UDP_SEND event. Nothing is
     * sent back to the page, and an empty p or an empty decoded body stops silently.
     */
    public void udpAgent(final Uri uri, final int seqid, String method,
                         String function) {
        final String ip = uri.getQueryParameter("ip");
        // A missing or non-numeric port throws here, which callAMethod reports as
        // Code_Java_Exception.
        final int port = Integer.parseInt(uri.getQueryParameter("port"));
        final String p = uri.getQueryParameter("p");
        if (p == null || p.length() == 0)
            return;

        final byte[] body = Base64.decode(p);
        if (body.length == 0)
            return;
        XApp.sendEvent(EventDispatcherEnum.UDP_SEND, new SendMessage(ip,
                port, body));
    }

    /**
     * type 1 goes back, type 2 goes forward, and any other value reloads; the empty reply is sent
     * even when there is no WebView.
     */
    public void pageControl(final Uri uri, final int seqid,
                            final String method, final String function) {
        final int type = TextUtil.parseIntValue(uri.getQueryParameter("type"));
        if (mWebView != null) {
            if (type == 1) {
                mWebView.goBack();
            } else if (type == 2) {
                mWebView.goForward();
            } else {
                // refresh
                mWebView.reload();
            }
        }

        response(function, seqid, method, "");
    }

    public void store(final Uri uri, final int seqid, final String method,
                      final String function) {
        final int type = TextUtil.parseIntValue(uri.getQueryParameter("type"));
        final String key = uri.getQueryParameter("key");
        final String value = uri.getQueryParameter("value");
        // Values over 1024 bytes are refused with Code_IllegalArgument and are not stored, so an
        // existing entry under the same key stays.
        if (value.getBytes().length > STORE_DATA_MAX_LENGTH) {
            responseFail(function, seqid, method, JsResult.Code_IllegalArgument);
            return;
        }
        if (mStoreData == null) {
            mStoreData = new HashMap<String, String>();
        }
        // Storing under an existing key replaces the earlier value.
        mStoreData.put(key, value);
        response(function, seqid, method, "");
    }

    /**
     * Replies with the stored value, or with an empty string when the store is absent or lacks the
     * key, so a page cannot tell a missing key from an empty value.
     */
    public void getStoreByKey(final Uri uri, final int seqid,
                              final String method, final String function) {
        final String key = uri.getQueryParameter("key");

        if (mStoreData == null) {
            response(function, seqid, method, "");

        } else {
            String value = mStoreData.get(key);
            if (value != null) {
                response(function, seqid, method, value);
            } else {
                response(function, seqid, method, "");
            }
        }
    }

    /**
     * Replies with one JSON object holding every stored pair, or with an empty string if nothing
     * has been stored since creation or recycle.
     */
    public void getAllStore(final Uri uri, final int seqid,
                            final String method, final String function) {
        if (mStoreData == null) {
            response(function, seqid, method, "");
        } else {
            JSONObject item = new JSONObject();

            for (java.util.Map.Entry<String, String> entry : mStoreData
                    .entrySet()) {
                try {
                    item.put(entry.getKey(), entry.getValue());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            response(function, seqid, method, item.toString());
        }
    }

    /**
     * Returns value unless it is empty; for example, getValidString("", "x") gives "x".
     */
    private String getValidString(String value, String newValue) {
        if (!TextUtils.isEmpty(value)) {
            return value;
        }
        return newValue;
    }

    /**
     * Zero counts as unset: getValidLong(0, 5) gives 5, while getValidLong(3, 5) gives 3.
     */
    private long getValidLong(long value, long newValue) {
        if (value != 0) {
            return value;
        }
        return newValue;
    }

    public void getVersion(final Uri uri, final int seqid,
                           final String method, final String function) {
        response(function, seqid, method, String.valueOf(getVersion()));
    }

    /**
     * The data is the string "true" or "false", depending on whether the current page URL has a
     * nonzero permission mask.
     */
    public void isInterfaceReady(final Uri uri, final int seqid,
                                 final String method, final String function) {
        if (AuthrizeManger.getInstance()
                .existAuthInfo(currentUrl)) {
            response(function, seqid, method, "true");
        } else {
            response(function, seqid, method, "false");
        }
    }

    /**
     * 滚动到顶端
     */
    public void scrollToTop(final Uri uri, final int seqid,
                            final String method, final String function) {

        // No reply is sent to the page.
        if (mWebView != null) {
            mWebView.scrollTo(0, 0);
        }
    }

    /**
     * duration goes straight to Toast.makeText, where 0 means short and 1 means long; no reply is
     * sent.
     */
    public void toast(final Uri uri, final int seqid, final String method,
                      final String function) {
        int duration = TextUtil.parseIntValue(uri.getQueryParameter("duration"));
        String text = uri.getQueryParameter("text");

        Toast.makeText(mContext, text, duration).show();
    }

    /**
     * Saves the language in Settings and asks the app to restart its main UI through
     * UI_MAIN_RESTART; no reply is sent.
     */
    public void language(final Uri uri, final int seqid, final String method,
                         final String function) {
        String lang = uri.getQueryParameter("lang");

        Settings.get().setLang(lang);

        XApp.sendEvent(EventDispatcherEnum.UI_MAIN_RESTART);
    }

    /**
     * airkiss, ap_list and gohome only post their app event and never reply.
     */
    public void airkiss(final Uri uri, final int seqid, final String method,
                        final String function) {
        XApp.sendEvent(EventDispatcherEnum.UI_START_AIRKISS);
    }

    public void ap_list(final Uri uri, final int seqid, final String method,
                        final String function) {
        XApp.sendEvent(EventDispatcherEnum.UI_START_APLIST);
    }

    public void gohome(final Uri uri, final int seqid, final String method,
                       final String function) {
        XApp.sendEvent(EventDispatcherEnum.CLOSE_WEB);
    }

    /**
     * Notifies clickCallback with seqid 0 and empty data.
     */
    public void clickCallback() {
        response(BUTTON_CLICK_CALLBACK_FUNCTION_NAME, 0, null, "");
    }

    /**
     * These hold epoch milliseconds. createTime is set in the constructor; the other two stay 0
     * until updateStartLoadTime and updateLoadedTime run.
     */
    private long createTime;
    private long startLoadTime;
    private long loadedTime;

    /**
     * Always replies, even if a put failed, with whatever fields were added.
     */
    public void getStatTime(final Uri uri, final int seqid,
                            final String method, final String function) {
        JSONObject data = new JSONObject();
        try {
            data.put("createTime", createTime);
            data.put("startLoadTime", startLoadTime);
            data.put("loadedTime", loadedTime);

        } catch (Exception e) {
            e.printStackTrace();
        }
        response(function, seqid, method, data.toString());

    }

    /**
     * Runs the named function only if window defines it. data is inserted as raw script, so
     * callers pass a JSON string; for function cb and data {"a":1} the loaded URL is
     * javascript:if(!!window.cb){cb({"a":1})}.
     */
    private void callback(String function, String data) {
        if (mWebView != null) {
            StringBuffer callback = new StringBuffer();
            callback.append("javascript:");
            callback.append("if(!!").append("window." + function).append(
                    "){");
            callback.append(function).append("(").append(data).append(")}");

            mWebView.loadUrl(callback.toString());
        }
    }

    private void response(String function, int seqid, String method,
                          String data) {
        response(function, seqid, method, data, null);
    }

    /**
     * Success reply: result 0, data as a string, method when given, seqid, then the expandInfo
     * entries, which replace any field of the same name. An empty function name sends nothing.
     */
    private void response(String function, int seqid, String method,
                          String data, Map<String, String> expandInfo) {
        if (TextUtils.isEmpty(function)) {
            return;
        }
        JSONObject result = new JSONObject();
        try {
            result.put("result", 0);
            result.put("data", data);
            if (!TextUtils.isEmpty(method)) {
                result.put("method", method);
            }
            result.put("seqid", seqid);

            if (expandInfo != null) {
                for (String key : expandInfo.keySet()) {
                    result.put(key, expandInfo.get(key));
                }
            }
            callback(function, result.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 返回选择文件的路径
     */
    public void responseFileChooser(String param, String filePath) {
        // Replies to fileChooserCallback with param as data and the chosen file as an extra path
        // field.
        HashMap<String, String> extras = new HashMap<String, String>();
        extras.put("path", filePath);

        response(FILE_CHOOSER_CALLBACK_FUNCTION_NAME, 0, null, param, extras);
    }

    /**
     * Failure reply: result -1, code, method and seqid, with no data field; an empty function name
     * sends nothing.
     */
    private void responseFail(String function, int seqid, String method,
                              int Code) {
        if (TextUtils.isEmpty(function)) {
            return;
        }
        JSONObject result = new JSONObject();
        try {
            result.put("result", -1);
            result.put("code", Code);
            result.put("method", method);
            result.put("seqid", seqid);
            callback(function, result.toString());

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void responseFail(String function, int seqid, String method,
                              int Code, Map<String, String> expandInfo) {
        if (TextUtils.isEmpty(function)) {
            return;
        }
        JSONObject result = new JSONObject();
        try {
            result.put("result", -1);
            result.put("code", Code);
            result.put("method", method);
            result.put("seqid", seqid);
            if (expandInfo != null) {
                for (String key : expandInfo.keySet()) {
                    result.put(key, expandInfo.get(key));
                }
            }

            callback(function, result.toString());

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Failure reply that carries data instead of method.
     */
    private void responseFailWithData(String function, int seqid, int Code,
                                      String data) {
        if (TextUtils.isEmpty(function)) {
            return;
        }
        JSONObject result = new JSONObject();
        try {
            result.put("result", -1);
            result.put("code", Code);

            result.put("seqid", seqid);
            result.put("data", data);
            callback(function, result.toString());

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Call this with each page URL, because later authorization checks use it. An empty URL leaves
     * the previous value in place.
     */
    public void loadAuthorization(String url) {
        if (TextUtils.isEmpty(url))
            return;
        currentUrl = url;
        if (AuthrizeManger.getInstance()
                .existAuthInfo(currentUrl)) {
        }
    }

    public void invoke(String method) {
        // ex:
        // "jsb://test/1/test/?imei={imei}&test={test}&imsi={imsi}&2g={2g}&gprs={gprs}&apn={apn}"
        final Uri uri = Uri.parse(method);
        String functionName = uri.getHost();
        if (TextUtils.isEmpty(functionName)) {
            return;
        }

        int seqid = 0;
        String function = null;
        List<String> paths = uri.getPathSegments();
        if (paths != null && paths.size() > 0) {
            seqid = TextUtil.parseIntValue(paths.get(0));

            if (paths.size() > 1) {
                function = paths.get(1);
            }

        }
        // param holds a JSON array of objects with method, seqid, an optional callback and args;
        // each object becomes its own jsb URL and is dispatched in order.
        if(functionName.equals(CALL_BATCH_NAME)){
            //批量执行
            try {
                final String param=uri.getQueryParameter("param");
                JSONArray jsonArray=new JSONArray(param);
                for (int index=0,length=jsonArray.length();index<length;index++){
                    JSONObject jsonObject=jsonArray.getJSONObject(index);
                    String realFunctionName=jsonObject.getString("method");

                    int realSeqId=jsonObject.getInt("seqid");
                    String realCallbackFunction=jsonObject.optString("callback");
                    JSONObject realParams=jsonObject.getJSONObject("args");
                    StringBuilder realUriBuilder=new StringBuilder();
                    realUriBuilder.append(JS_BRIDGE_SCHEME).append(realFunctionName).append("/")
                            .append(realSeqId).append("/")
                            .append(!TextUtils.isEmpty(realCallbackFunction) ? realCallbackFunction : "").append("?");
                    if(null!=realParams){
                        Iterator<String> keyIterator=realParams.keys();
                        while (keyIterator.hasNext()){
                            String key=keyIterator.next();
                            String value=realParams.getString(key);
                            // Decoding before encoding means a value that arrives already
                            // percent-encoded is not encoded twice; both "a%20b" and "a b" become
                            // a%20b.
                            value=Uri.decode(value);
                            realUriBuilder.append(key).append("=").append(Uri.encode(value)).append("&");
                        }
                    }
                    callAMethod(Uri.parse(realUriBuilder.toString()),realFunctionName,realSeqId,realCallbackFunction);
                }
            }catch (Exception e){
                // A malformed entry stops the rest of the batch, but earlier entries have already
                // run. The failure goes to the outer callback with the outer seqid and the
                // AUTHORIZE_FAIL code.
                if (!TextUtils.isEmpty(function)) {
                    responseFail(function, seqid, functionName,
                            JsResult.AUTHORIZE_FAIL);
                }
            }
        }else{
            callAMethod(uri,functionName,seqid,function);
        }

    }

    /**
     * Authorization is checked against currentUrl, not against the invoking URL. The handler is
     * found by name with the signature (Uri, int, String, String). If no such method exists, or
     * the handler throws, the result is Code_Java_Exception, sent only when a callback was named.
     */
    private void callAMethod(Uri uri,String functionName,int seqid,String function){
        if (authorize(functionName)) {

            try {
                Method targetMethod = JsBridge.class.getDeclaredMethod(functionName,Uri.class,int.class, String.class, String.class);

                targetMethod.invoke(this,uri,seqid,functionName, function);
            } catch (Exception e) {
                e.printStackTrace();
                if (!TextUtils.isEmpty(function)) {
                    responseFail(function, seqid, functionName,
                            JsResult.Code_Java_Exception);
                }
            }
        } else if (!TextUtils.isEmpty(function)) {
            responseFail(function, seqid, functionName, JsResult.AUTHORIZE_FAIL);
        }
    }
    private boolean authorize(String method) {
        return AuthrizeManger.getInstance().authorize(
                currentUrl, method);
    }

    /**
     * Records when page loading started; getStatTime reports it.
     */
    public void updateStartLoadTime() {
        startLoadTime = System.currentTimeMillis();
    }

    public void updateLoadedTime() {
        loadedTime = System.currentTimeMillis();
    }

    @Override
    public void handleUIEvent(Message msg) {

    }

    /**
     * Sends readyCallback with seqid 1 and data "true" only if the current page URL has
     * permissions; otherwise nothing is sent.
     */
    public void doPageLoadFinished() {
        if (AuthrizeManger.getInstance()
                .existAuthInfo(currentUrl)) {
            response(READY_CALLBACK_FUNCTION_NAME, 1, null, "true");
        }
    }

    /**
     * Plain holder of a mask and a domain, separate from AuthrizeManger.AuthrizationInfo, which
     * carries the matching logic.
     */
    public static class AuthrizationInfo {
        long mask;
        String domain;

        public AuthrizationInfo() {
        }

        public AuthrizationInfo(long mask, String domain) {
            this.mask = mask;
            this.domain = domain;
        }
    }

}
