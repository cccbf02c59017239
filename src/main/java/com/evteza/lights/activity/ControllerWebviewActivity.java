/*
 * Hosts a WebView page and bridges it to the app's event bus in both directions. Page script calls
 * the object exposed as AppJS, whose methods post events such as BLE or UDP sends, an SSID lookup
 * or a music pick through XApp.sendEvent. The activity listens between onStart and onStop, and
 * handleUIEvent answers by evaluating JavaScript calls in the page, passing binary data as Base64
 * strings. File pickers opened for the page return through onActivityResult to the WebView
 * callback that is waiting. Navigation and microphone access are limited to http(s) URLs on the
 * same site as the start URL.
 */
package com.evteza.lights.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;
import android.widget.ZoomButtonsController;

import com.evteza.lights.MainActivity;
import com.evteza.lights.R;
import com.evteza.libs.Settings;
import com.evteza.libs.XApp;
import com.evteza.libs.XLog;
import com.evteza.libs.activity.BaseAppCompatActivity;
import com.evteza.lights.airkiss.AirkissFragment;
import com.evteza.libs.ddp.SendMessage;
import com.evteza.libs.event.EventDispatcherEnum;
import com.evteza.libs.event.UIEventListener;
import com.evteza.libs.utils.Base64;
import com.evteza.libs.utils.CommonUtil;
import com.evteza.libs.utils.DeviceUtils;
import com.evteza.libs.utils.FileUtil;
import com.evteza.libs.utils.HandlerUtils;
import com.evteza.lights.utils.IntentUtils;
import com.evteza.libs.utils.WebviewHackUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class ControllerWebviewActivity extends BaseAppCompatActivity implements UIEventListener {

    /**
     * Set to this activity in onCreate. It starts MainActivity and is handed to the JavaScript
     * bridge.
     */
    private Context mContext;

    /**
     * The latest WebView permission request, kept so askForPermission can grant or deny it. Each
     * new request overwrites it.
     */
    private PermissionRequest myRequest;
    /**
     * Request code passed to requestPermissions when the page asks for the microphone.
     */
    private static final int MY_PERMISSIONS_REQUEST_RECORD_AUDIO = 101;

    /**
     * Intent extra key for the start URL. The launcher must supply it, because onCreate calls
     * indexOf on the value without a null check.
     */
    public static final String PARAMS_URL = "BROWSER_URL";

    public static String mUserAgent = "/DNAPP Android ANDROIDVER@";
    private WebView webView;
    /**
     * Start URL. It is loaded in onCreate and is the reference site for sameSite checks on
     * navigation and permission requests.
     */
    private String url;

    /**
     * Request code for pickers opened by the page through onShowFileChooser. It is the only code
     * that onActivityResult acts on.
     */
    public static final int FILECHOOSER_RESULTCODE = 100;

    /**
     * Request code for the audio picker started by the PLAY_LOCAL_MUSIC event.
     */
    public static final int FILECHOOSER_MUSIC = 102;
    /**
     * The one pending file-chooser callback from the WebView. It is completed and cleared in
     * onActivityResultAboveL, or completed with null when a new chooser request replaces it.
     */
    private ValueCallback<Uri[]> uploadMessageAboveL;

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private static String escapeJs(String value) {
        // Null stays null, so string concatenation that uses the result writes the four letters
        // null between the quotes.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so the backslashes added before quotes are not doubled
        // again; for example a'b\c becomes a\'b\\c.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    // Builds a call of the page function named by a (possibly dotted) path with one string argument
    private static String callbackCall(String name, String arg) {
        // The generated script splits the name on dots and walks down from window, keeping the
        // parent in t so the function runs with its owner as this. For example, the name
        // netconfig.done with Home calls window.netconfig.done.call(window.netconfig,'Home').
        return "(function(n,a){var o=window,t=window,p=n.split('.');"
                + "for(var i=0;i<p.length;i++){t=o;o=o[p[i]];}o.call(t,a);})('"
                + escapeJs(name) + "','" + escapeJs(arg) + "');";
    }

    /**
     * Dispatches on msg.what and turns each event object into a JavaScript call evaluated in the
     * page. Any event without a case, such as SERVICE_DP_NOTIFY, is ignored.
     */
    @Override
    public void handleUIEvent(Message msg) {

        switch (msg.what) {
            case EventDispatcherEnum.BLE_OFFLINE:{
                // msg.obj is expected to be a MAC string, and it is placed inside the
                // single-quoted argument as it is.
                String mac = (String)msg.obj;
                String toCall =String.format("ble_offline('%s')",mac);
                XLog.d(toCall);
                webView.evaluateJavascript(toCall, null);
            }break;
            case EventDispatcherEnum.BLE_RECV:{
                byte[] data = (byte[]) msg.obj;
                // Raw bytes are Base64-encoded so binary data can travel as one plain string
                // argument.
                String msgBase64 = new String(Base64.encode(data));
                String toCall = "bleRecv('" + msgBase64 + "')";
                webView.evaluateJavascript(toCall, null);

            }break;
            case EventDispatcherEnum.BLE_READY:{
                String mac = (String)msg.obj;
                String toCall =String.format("ble_ready('%s')",mac);
                XLog.d(toCall);
                webView.evaluateJavascript(toCall, null);
            }break;
            case EventDispatcherEnum.BLE_SYNC:{
                byte[] data = (byte[]) msg.obj;
                String msgBase64 = new String(Base64.encode(data));
                // arg1 is passed as an unquoted number before the data; for example, arg1 3 gives
                // ble_sync(3,'<base64>').
                String toCall = "ble_sync(" + (msg.arg1) + ",'" + msgBase64 + "')";
                XLog.d(toCall);
                webView.evaluateJavascript(toCall, null);
            }break;
            case EventDispatcherEnum.UDP_RECV: {
                SendMessage msgin = (SendMessage) msg.obj;
                String dataSend = new String(Base64.encode(msgin.data));
                // Produces udpRecv('ip',port,'base64'), with the sender's address and port taken
                // from the SendMessage.
                String toFn = "udpRecv('" + msgin.ip + "'," + msgin.port + "," + "'" + dataSend + "')";
                webView.evaluateJavascript(toFn, null);
            }
            break;
            // Both events finish this page and start MainActivity. NEW_TASK with CLEAR_TASK clears
            // the existing activities of that task first.
            case EventDispatcherEnum.UI_EVENT_FORGROUND:
            case EventDispatcherEnum.CLOSE_WEB: {
                finish();
                Intent intent = new Intent(mContext, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                mContext.startActivity(intent);
            }
            break;
            case EventDispatcherEnum.BLE_IDLE: {
                // msg.obj is concatenated directly, so a null object reaches the page as 'null'.
                String toCall = "ble_idle('" + msg.obj + "')";
                webView.evaluateJavascript(toCall, null);
            }
            break;
            case EventDispatcherEnum.GET_LASTAP: {
                String[] apInfo = AirkissFragment.getLastAp();
                // getLastAp may return null. An empty three-slot array keeps the index reads below
                // from failing, and each null slot then reaches the page as 'null'.
                if (apInfo == null) apInfo = new String[3];
                String src = "netconfig.setLastAp('" + escapeJs(apInfo[0]) + "','" + escapeJs(apInfo[1]) + "','" + escapeJs(apInfo[2]) + "');";
                webView.evaluateJavascript(src, null);
            }
            break;
            case EventDispatcherEnum.GET_SSID: {
                // msg.obj is the callback path the page gave to AppJS.ssid. When the looked-up
                // SSID is null or empty, the page receives no call.
                String val = (String) msg.obj;
                IntentUtils intentUtils = new IntentUtils();
                String ssid = intentUtils.getSSID();
                if(ssid!=null&&ssid.length()>0){
                    String toCall = callbackCall(val, ssid);
                    webView.evaluateJavascript(toCall, null);
                }
            }
            break;
            case EventDispatcherEnum.PLAY_LOCAL_MUSIC: {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                String[] mimeTypes = new String[]{"audio/*"};
                if (mimeTypes.length > 1) {
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                } else if (mimeTypes.length == 1) {
                    intent.setType(mimeTypes[0]);
                } else {
                    intent.setType("*/*");
                }
                startActivityForResult(Intent.createChooser(intent, "ChooseFile"), FILECHOOSER_MUSIC);
            }
            break;
            case EventDispatcherEnum.GET_REMOTE_FILE:{
                // localPath is the file written by playRemoteMusic, and remote_cb is the callback
                // stored by that call. If a second call starts before the first download ends,
                // both results go to the later callback.
                String localPath = (String) msg.obj;
                String toCall = callbackCall(remote_cb, localPath);
                webView.evaluateJavascript(toCall, null);
            }
            break;
            default:
                break;
        }
    }

    /**
     * Callback path written by playRemoteMusic on the bridge thread and read in handleUIEvent.
     */
    String remote_cb;

    public class JavaScriptObject {

        /**
         * Holds the activity; several methods cast it to Activity to finish the page.
         */
        Context mContext;

        public JavaScriptObject(Context context) {
            this.mContext = context;
        }

        @JavascriptInterface
        public String test() {
            return "您好";
        }


        /**
         * Closes this page and then posts UI_START_AIRKISS for another listener to act on.
         */
        @JavascriptInterface
        public void airKiss() {
            ((Activity) mContext).finish();
            XApp.sendEvent(EventDispatcherEnum.UI_START_AIRKISS);
        }

        /**
         * Only finishes this activity. Unlike the CLOSE_WEB event, it does not start MainActivity.
         */
        @JavascriptInterface
        public void home() {
            ((Activity) mContext).finish();
        }

        /**
         * Each non-null extra parameter is appended after a space; for example,
         * log("scan","ok",null) writes >>>scan ok.
         */
        @JavascriptInterface
        public void log(String message, String param1, String param2) {
            if (param1 != null)
                message += " " + param1;
            if (param2 != null)
                message += " " + param2;
            XLog.d(">>>" + message);
        }


        /**
         * The argument is used as the name of a page callback, not as an SSID. The reply comes
         * through GET_SSID, handleUIEvent and callbackCall.
         */
        @JavascriptInterface
        public void ssid(String ssid) {
            XApp.sendEvent(EventDispatcherEnum.GET_SSID, ssid);
        }

        /**
         * The answer reaches the page as a netconfig.setLastAp call with three string arguments.
         */
        @JavascriptInterface
        public void getLastApInfo() {
            XApp.sendEvent(EventDispatcherEnum.GET_LASTAP);
        }

        @JavascriptInterface
        public void bleAgent(String data) {
            byte[] payload = Base64.decode(data);
            // A payload that decodes to zero bytes is dropped without posting an event.
            if (payload.length == 0) return;
            XApp.sendEvent(EventDispatcherEnum.BLE_SEND, payload);
        }

        @JavascriptInterface
        public void bleAgentBuff(int type,String data) {
            byte[] payload = null;
            // A null or empty string leaves the payload null, so the method returns before
            // sending. Otherwise type goes out as arg1, with 0 as arg2.
            if(data!=null&&data.length()>0) {
                payload = Base64.decode(data);
            }
            if (payload == null) return;

            XApp.sendEvent(EventDispatcherEnum.BLE_BUFF_SEND, type,0,payload);
        }

        @JavascriptInterface
        public void udpAgent(String ip, int port, String data) {
            byte[] payload = Base64.decode(data);
            // A payload that decodes to zero bytes is dropped. Otherwise ip, port and bytes travel
            // together in one SendMessage.
            if (payload.length == 0) return;
            XApp.sendEvent(EventDispatcherEnum.UDP_SEND, new SendMessage(ip, port, payload));
        }


        @JavascriptInterface
        public void playLocalMusic(String data) {
            // The data argument is not used. The picker itself is started in handleUIEvent when
            // this event comes back.
            XApp.sendEvent(EventDispatcherEnum.PLAY_LOCAL_MUSIC);
        }

        /**
         * Stores cb for the reply, then downloads url on a new thread into the cache's audio
         * folder. The file name is the current millisecond count plus the text from the last dot;
         * for example, a URL ending song.mp3 at 12345 ms becomes 12345.mp3.
         */
        @JavascriptInterface
        public void playRemoteMusic(final String url, final String cb) {
            remote_cb = cb;
            new Thread(){
                @Override
                public void run() {
                    String fileHead = url.substring(url.lastIndexOf("."),url.length());
                    String outFilePath = System.currentTimeMillis()+fileHead;
                    File outDir = new File(mContext.getCacheDir()+"/audio/");
                    if(!outDir.exists()) {
                        outDir.mkdirs();

                    }
                    outFilePath = outDir.getAbsolutePath()+"/"+outFilePath;

                    FileOutputStream fos = null;
                    // Only an HTTP 200 reply leads to a written file and a GET_REMOTE_FILE event.
                    // Other codes and any exception end silently, and the page gets no call.
                    try {
                        fos = new FileOutputStream(outFilePath);
                        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                        // Connection attempts wait at most 5000 ms.
                        connection.setConnectTimeout(5000);
                        connection.setRequestMethod("GET");
                        if(connection.getResponseCode() == HttpURLConnection.HTTP_OK){
                            InputStream ins = connection.getInputStream();
                            byte[] buff = new byte[1024*4];
                            int len = ins.read(buff);
                            // Copies in 4 KB chunks until read returns -1 at the end of the
                            // stream.
                            while(len > 0){
                                fos.write(buff, 0, len);
                                len = ins.read(buff);
                            }
                            fos.flush();
                            fos.close();
                            connection.disconnect();
                            // Posts the absolute local path, which handleUIEvent passes to the
                            // stored callback.
                            XApp.sendEvent(EventDispatcherEnum.GET_REMOTE_FILE, outFilePath);
                        }
                    } catch (Exception e) {

                    }

                }

            }.start();
        }

        /**
         * Same effect as home.
         */
        @JavascriptInterface
        public void closeWebView() {
            ((Activity) mContext).finish();
        }

        @JavascriptInterface
        public void udpstart() {
        }

    }

    /**
     * True when the start URL contains main_app.html. Its only effect is to toggle serviceChecking
     * in onStart and onStop.
     */
    boolean inControl = false;

    /**
     * Reads the URL, inflates the layout and configures the WebView before loadUrl. The bridge
     * must be registered first so the first page loaded can see AppJS.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        XLog.d("TEST","开始加载网页onCreate");
        super.onCreate(savedInstanceState);
        mContext = this;
        Intent intent = getIntent();
        url = intent.getStringExtra(PARAMS_URL);
        if (url.indexOf("main_app.html") >= 0) {
            inControl = true;
        } else
            inControl = false;
        setContentView(R.layout.browser2);
        webView = (WebView) findViewById(R.id.my_wv);
        XLog.d("TEST","开始加载网页initSetting");
        this.initSetting();
        XLog.d("TEST","开始加载网页loadUrl");
        webView.loadUrl(url);
    }

    /**
     * For the control page, true while the activity is started.
     */
    boolean serviceChecking = false;

    /**
     * Registers for every event handled in handleUIEvent, plus SERVICE_DP_NOTIFY. onStop must
     * remove exactly this set.
     */
    @Override
    protected void onStart() {
        XLog.d("TEST","onStart");
        super.onStart();
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.CLOSE_WEB, this);
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.UI_EVENT_FORGROUND, this);
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.UDP_RECV, this);

        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.BLE_OFFLINE, this);
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.BLE_READY, this);
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.BLE_RECV, this);
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.BLE_SYNC, this);
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.GET_LASTAP, this);

        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.SERVICE_DP_NOTIFY, this);
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.GET_SSID, this);
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.PLAY_LOCAL_MUSIC,this);
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.GET_REMOTE_FILE,this);
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.BLE_IDLE,this);

        if (inControl) {
            serviceChecking = true;
        }
    }

    /**
     * Applies settings, the user agent suffix, the JavaScript bridge, the clients and the
     * zoom-control hiding. Several of these run through reflection, and their failures are caught.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initSetting() {
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        int sdkVersion = CommonUtil.getAndroidSDKVersion();
        WebSettings settings = webView.getSettings();

        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        String language = Settings.get().getLang();
        // An empty stored language falls back to the device locale's language code, such as en.
        if (language.isEmpty()) {
            language = getResources().getConfiguration().locale.getLanguage();
        }
        PackageManager packageManager = getPackageManager();
        PackageInfo packInfo = null;
        try {
            packInfo = packageManager.getPackageInfo(getPackageName(), 0);
        } catch (Exception e) {

        }
        String version = packInfo.versionName;
        int versionCode = packInfo.versionCode;

        String vers = String.format("/DNAPP Android VERSION@%s@%s@%s@%s@%s@%d@%s@%d", language, Build.MANUFACTURER, Build.BRAND, Build.MODEL, Build.VERSION.RELEASE, Build.VERSION.SDK_INT, version, versionCode);
        settings.setUserAgentString(settings.getUserAgentString() + vers);
        // 如果访问的页面中要与Javascript交互，则webview必须设置支持Javascript
        settings.setJavaScriptEnabled(true);

        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        // The later setAppCachePath call below replaces this path, so the FileUtil directory is
        // the one in effect.
        String appCachePath = getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath();
        settings.setAppCachePath(appCachePath);
        settings.setAppCacheEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // An https page cannot load http subresources.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // support js
        webView.addJavascriptInterface(new JavaScriptObject(mContext), "AppJS");

        WebView.setWebContentsDebuggingEnabled(true);
        webView.setBackgroundColor(Color.parseColor("#121A2A"));
        Class<?> cls = settings.getClass();
        try {
            // Looked up by reflection so a missing method only prints a stack trace.
            Method method = cls.getMethod("setPluginsEnabled", new Class[] {Boolean.TYPE});
            if (method != null) {
                method.invoke(settings, new Object[] {Boolean.valueOf(true)});
            }
        } catch (NoSuchMethodException ex) {
            ex.printStackTrace();
        } catch (Throwable th) {
            th.printStackTrace();
        }

        try {
            // A missing or failing DOM storage setter is ignored without logging, except for
            // SecurityException.
            Method method = settings.getClass().getMethod("setDomStorageEnabled", new Class[] {Boolean.TYPE});
            if (method != null) {
                method.invoke(settings, new Object[] {Boolean.valueOf(true)});
            }
        } catch (SecurityException ex) {
            ex.printStackTrace();
        } catch (NoSuchMethodException e) {

        } catch (IllegalArgumentException e) {

        } catch (IllegalAccessException e) {

        } catch (InvocationTargetException e) {

        }

        settings.setAppCachePath(FileUtil.getWebViewCacheDir());
        settings.setDatabasePath(FileUtil.getWebViewCacheDir());

        settings.setDatabaseEnabled(true);
        settings.setAppCacheEnabled(true);
        settings.setUseWideViewPort(true);
        // Overview mode is set by reflection on API level 7 and later. Any failure is ignored.
        if (sdkVersion >= Build.VERSION_CODES.ECLAIR_MR1) {
            try {
                @SuppressWarnings("rawtypes")
                Class[] parameTypes = new Class[]{boolean.class};
                Method setLoadWithOverviewMode = settings.getClass().getMethod("setLoadWithOverviewMode", parameTypes);
                setLoadWithOverviewMode.invoke(settings, true);
            } catch (Exception e) {
            }
        }

        // Hides the on-screen zoom buttons. Before Honeycomb this swaps the WebView's private
        // field for a controller whose controls are GONE; later releases call
        // setDisplayZoomControls(false). Exceptions are swallowed.
        if (DeviceUtils.IS_SUPPORT_MULTITOUCH) {
            try {
                // web缩放控制
                if (sdkVersion < Build.VERSION_CODES.HONEYCOMB) {
                    @SuppressWarnings("rawtypes")
                    Class webViewClass = Class.forName("android.webkit.WebView");
                    Field mZoomButtonsController = webViewClass.getDeclaredField("mZoomButtonsController");
                    mZoomButtonsController.setAccessible(true);
                    ZoomButtonsController zb = new ZoomButtonsController(this.webView);
                    zb.getZoomControls().setVisibility(View.GONE);
                    mZoomButtonsController.set(this.webView, zb);
                } else {
                    @SuppressWarnings("rawtypes")
                    Class[] parameTypes = new Class[]{boolean.class};
                    Method setDisplayZoomControls = this.webView.getSettings().getClass()
                            .getMethod("setDisplayZoomControls", parameTypes);
                    setDisplayZoomControls.invoke(this.webView.getSettings(), false);
                }
            } catch (Exception e) {
            }
        }
        // The chrome client handles file choosing, geolocation and permission prompts. The view
        // client limits navigation.
        webView.setWebChromeClient(mWebChromeClient);
        webView.setWebViewClient(new MyWebViewClient());

        WebviewHackUtils.clearSGoogleApps();
    }


    /**
     * Posts to the main handler because WebView calls must run on its UI thread. It reloads the
     * start URL with an accept-encoding gzip header and does nothing when the URL is empty.
     */
    private void doRefresh() {
        HandlerUtils.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(url)) {
                    Map<String, String> header = new HashMap<String, String>();
                    header.put("accept-encoding", "gzip");
                    webView.loadUrl(url, header);
                }
            }
        });
    }


    /**
     * Does nothing before the WebView exists.
     */
    private void setSupportZoom(boolean isSupport) {
        if (webView != null) {
            webView.getSettings().setSupportZoom(isSupport);
        }
    }


    /**
     * Calls the static enablePlatformNotifications by reflection, using a null receiver because it
     * is static. It then calls the WebView's own onResume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            try {
                Method resumeTimer = WebView.class.getMethod("enablePlatformNotifications");
                if (resumeTimer != null) {
                    resumeTimer.invoke(null);
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        callHiddenWebViewMethod("onResume");
    }

    /**
     * Looks up a public method with no arguments by name and invokes it on the WebView. A missing
     * method is ignored. It is used so the WebView pauses and resumes its processing together with
     * the activity.
     */
    private void callHiddenWebViewMethod(String name) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Mirrors onResume in reverse: disablePlatformNotifications, then the WebView's onPause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (webView != null) {
            try {
                Method pauseTimer = WebView.class.getMethod("disablePlatformNotifications");
                if (pauseTimer != null) {
                    pauseTimer.invoke(null);
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        callHiddenWebViewMethod("onPause");
    }

    /**
     * Removes the same thirteen registrations made in onStart. An event added there needs a
     * matching removal here, or this stopped activity keeps receiving it.
     */
    @Override
    protected void onStop() {
        super.onStop();
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.CLOSE_WEB, this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.UI_EVENT_FORGROUND, this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.UDP_RECV, this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.BLE_RECV, this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.BLE_OFFLINE, this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.BLE_SYNC, this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.GET_LASTAP, this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.SERVICE_DP_NOTIFY, this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.PLAY_LOCAL_MUSIC, this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.GET_SSID, this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.GET_REMOTE_FILE,this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.BLE_IDLE,this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.BLE_READY,this);

        if(inControl) {
            serviceChecking = false;
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Tears down the WebView. Stopping and clearing come before destroy, because the WebView
     * cannot be used after destroy.
     */
    @Override
    public void onDetachedFromWindow() {
        webView.removeAllViews();
        try {
            webView.setVisibility(View.GONE);
            webView.stopLoading();
            webView.clearHistory();
            webView.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDetachedFromWindow();
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            XLog.d("TEST","onPageFinished  "+url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            XLog.d("TEST","onPageStarted  "+url);
        }


        /**
         * Returning true blocks the navigation and nothing else opens the URL. An empty URL is
         * left to the WebView. http or https (the http prefix matches both) on the start URL's
         * site gets the default handling, which loads it in place. Anything else, such as a tel:
         * link or another site, is blocked.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            XLog.d("TEST","shouldOverrideUrlLoading  "+url);
            if (TextUtils.isEmpty(url)) {
                return false;
            }

            if ((url.startsWith("http") || url.startsWith("https")) && WebviewHackUtils.sameSite(url, ControllerWebviewActivity.this.url)) {
                return super.shouldOverrideUrlLoading(view, url);
            }

            return true; // 如果发现 scheme是不知道的，或是本页站点以外的网址，则拦截请求
        }


        /**
         * Only logs, then uses the default handling, which cancels the load.
         */
        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, final SslError error) {
            XLog.d("TEST","onReceivedSslError:"+error.getUrl()+">>>"+error.toString());
            super.onReceivedSslError(view, handler, error);
        }

    }

    private WebChromeClient mWebChromeClient = new WebChromeClient() {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {

        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
        }

        // Grants location to any origin without retaining the choice, so the page is asked again
        // next time.
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            callback.invoke(origin, true, false);
        }

        //showFileChooser
        @Override
        public boolean onShowFileChooser(
                WebView webView, ValueCallback<Uri[]> filePathCallback,
                WebChromeClient.FileChooserParams fileChooserParams) {
          XLog.d("WEBVIEW:onShowFileChooser");
            // A still-pending earlier callback is answered with null before being replaced. Each
            // callback must get an answer before the WebView can open another chooser.
            if (uploadMessageAboveL != null) {
                uploadMessageAboveL.onReceiveValue(null);
                uploadMessageAboveL = null;
            }
            uploadMessageAboveL = filePathCallback;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);

            String[] acceptTypes = fileChooserParams.getAcceptTypes();
            if (acceptTypes != null && acceptTypes.length > 1) {
                intent.putExtra(Intent.EXTRA_MIME_TYPES, acceptTypes);
            } else if (acceptTypes != null && acceptTypes.length == 1) {
                intent.setType(acceptTypes[0]);
            } else {
                intent.setType("*/*");
            }
            XApp.runMode = 1;
            startActivityForResult(Intent.createChooser(intent, "ChooseFile"), FILECHOOSER_RESULTCODE);
            return true;
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // Only AUDIO_CAPTURE is handled. Requests for other resources are neither granted nor
            // denied here.
            myRequest = request;
            for (String permission : request.getResources()) {
                XLog.d("TEST",permission);
                switch (permission) {
                    case "android.webkit.resource.AUDIO_CAPTURE": {
                        askForPermission(request.getOrigin().toString(), Manifest.permission.RECORD_AUDIO, MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
                        break;
                    }
                }
            }
        }

        // If the app lacks the Android permission, it asks the system unless a rationale should be
        // shown, and leaves the page's request unanswered. With the permission held, it grants
        // every requested resource to origins on the start URL's site and denies all others.
        public void askForPermission(String origin, String permission, int requestCode) {
            Log.d("TEST", "inside askForPermission for" + origin + "with" + permission);
            if (ContextCompat.checkSelfPermission(getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(ControllerWebviewActivity.this, permission)) {
                    ActivityCompat.requestPermissions(ControllerWebviewActivity.this, new String[] {permission}, requestCode);
                }

            } else if (WebviewHackUtils.sameSite(origin, url)) {
                myRequest.grant(myRequest.getResources());
            } else {
                myRequest.deny(); // 只给本页站点用麦克风
            }
        }

    };

    /**
     * Request code used by showFileChooser.
     */
    public final static int SELF_FILECHOOSER_RESULTCODE = 101;

    /**
     * Only FILECHOOSER_RESULTCODE results are passed on, and only while a callback is waiting.
     * Other codes are ignored here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case FILECHOOSER_RESULTCODE:
                if (null == uploadMessageAboveL) return;
                if (uploadMessageAboveL != null) {
                    onActivityResultAboveL(requestCode, resultCode, intent);
                }
                break;
        }
    }

    /**
     * On RESULT_OK, multi-select ClipData gives one URI per item. A non-null data string then
     * replaces that with a single URI; for example, two clip items and no data string give an
     * array of two. A cancel or a null intent sends null, meaning nothing was chosen. The callback
     * is cleared afterwards.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
        if (requestCode != FILECHOOSER_RESULTCODE  || uploadMessageAboveL == null)
            return;
        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK) {
            if (intent != null) {
                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                if (dataString != null)
                    results = new Uri[]{Uri.parse(dataString)};
            }
        }
        uploadMessageAboveL.onReceiveValue(results);
        uploadMessageAboveL = null;
    }

    /**
     * Opens a picker for any file type under SELF_FILECHOOSER_RESULTCODE. A device with no picker
     * shows a short toast.
     */
    public void showFileChooser() {
        XApp.runMode = 1;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("*/*");
        i.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(
                    Intent.createChooser(i, "ChooseFile"),
                    SELF_FILECHOOSER_RESULTCODE);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(XApp.self(), "NOFileChooser",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Always returns true.
     */
    private boolean supportWebViewFullScreen() {
        return true;
    }

    /**
     * Contract for a listener that supplies an Activity and receives progress and title updates
     * from a WebView.
     */
    public interface WebChromeClientListener {
        Activity getActivity();

        void onProgressChanged(WebView view, int newProgress);

        void onReceivedTitle(WebView view, String title);

    }


}
