/*
 * Hosts the device-control web page in a WebView and connects it to native Bluetooth, UDP, music
 * and settings code. The page calls into Java through the object registered as AppJS. Native
 * events (BLE callbacks, UDP packets, music start and end, and event ids 11078 and 11079) go back
 * to the page as JavaScript call strings, which runJS posts to evaluateJavascript on the main
 * thread. initSetting runs from onCreateView and needs mContext from onCreate; onStart loads
 * mCtrlUri, so setUrl must be called before the fragment starts. Event listeners and the BLE
 * callback are attached in onStart and onResume and detached in onStop, while the WebView lives
 * until onDestroyView.
 */
package com.evteza.lights.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evteza.lights.MainActivity;
import com.evteza.lights.R;
import com.evteza.libs.Settings;
import com.evteza.libs.XApp;
import com.evteza.libs.XLog;
import com.evteza.lights.airkiss.AirkissFragment;
import com.evteza.libs.beans.DeviceBean;
import com.evteza.libs.bluetooth.BleCallBack;
import com.evteza.libs.bluetooth.BleUtils;
import com.evteza.libs.bluetooth.MyBTDevice;
import com.evteza.libs.ddp.SendMessage;
import com.evteza.libs.event.EventDispatcherEnum;
import com.evteza.libs.event.UIEventListener;
import com.evteza.libs.audio.MediaService;
import com.evteza.libs.audio.MusicSearch;
import com.evteza.libs.audio.Song;
import com.evteza.libs.utils.Base64;
import com.evteza.lights.utils.FileIOUtils;
import com.evteza.libs.utils.FileUtil;
import com.evteza.libs.utils.HandlerUtils;
import com.evteza.lights.utils.IntentUtils;
import com.evteza.libs.utils.WebviewHackUtils;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class ControllerWebviewFragment extends BaseFragment
        implements BleCallBack, UIEventListener {
    WebView webView;
    MainActivity mContext;
    BleUtils bles;
    Handler mainHandler;
    /**
     * Address of the control page. onStart loads it, and shouldOverrideUrlLoading uses it as the
     * site boundary, so it must be set through setUrl before the fragment starts.
     */
    String mCtrlUri = "";
    String mUserAgent = "";

    public void log(String s) {
        XLog.d("CTRL-WB", s);
    }

    // 转义后放进js的单引号字符串
    private static String escapeJs(String s) {
        // String.valueOf turns a null into the text "null" instead of throwing. Backslashes are
        // doubled first so the backslashes added for quotes and line breaks are not doubled again;
        // for example a'b becomes a\'b.
        return String.valueOf(s).replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = (MainActivity) getActivity();
        // Handler on the activity's main looper. runJS posts through it because bridge methods run
        // on a WebView background thread and BLE callbacks may also arrive off the UI thread,
        // while evaluateJavascript must be called on the UI thread.
        mainHandler = new Handler(mContext.getMainLooper());
        bles = BleUtils.getInstance();
    }

    public void setUrl(String url) {
        mCtrlUri = url;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each listener added here has a matching removal in onStop, so a new event id handled in
        // handleUIEvent must be added in both places.
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.UDP_RECV, this);
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.MUSIC_ONSTART, this);
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.MUSIC_ONEND, this);
        XApp.self().getEventController().addUIEventListener(11078, this);
        XApp.self().getEventController().addUIEventListener(11079, this);
        // The load is posted to the main queue and runs after onStart returns, when the WebView
        // from onCreateView already exists. The page reloads on every start.
        HandlerUtils.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(mCtrlUri);
            }
        });
    }

    @Override
    public void onResume() {
        // Becomes the BLE callback only while resumed. onStop sets it back to null, so BLE events
        // are not forwarded between a stop and the next resume.
        bles.setCallback(this);
        mContext.inCtrl = true;
        super.onResume();
    }

    public static ControllerWebviewFragment newInstance() {
        ControllerWebviewFragment fragment = new ControllerWebviewFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStop() {
        super.onStop();
        mContext.inCtrl = false;
        // Raises event 11063 on every stop, before this fragment's own listeners are removed.
        XApp.sendEvent(11063);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.UDP_RECV, this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.MUSIC_ONSTART, this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.MUSIC_ONEND, this);
        XApp.self().getEventController().removeUIEventListener(11078, this);
        XApp.self().getEventController().removeUIEventListener(11079, this);
        bles.setCallback(null);
    }

    @Override
    public void onDestroyView() {
        // onStart 会在同一个 WebView 上重新加载控制页，所以到视图销毁时才释放它
        webView.removeAllViews();
        webView.destroy();
        super.onDestroyView();
    }

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        XLog.d("create View");
        // Inflated without a parent, so root layout params are not resolved against a container.
        // initSetting must follow findViewById because it configures the webView field.
        rootView = inflater.inflate(R.layout.frag_ctrl, null);
        webView = (WebView) rootView.findViewById(R.id.my_wv);
        initSetting();
        return rootView;
    }

    public class JavaScriptObject {
        MainActivity mContext;

        public JavaScriptObject(Context c) {
            mContext = (MainActivity) c;
        }

        @JavascriptInterface
        public String test() {
            return "您好";

        }

        @JavascriptInterface
        public void udpstart() {
        }

        /**
         * callback is a page function name and is inserted as given, with only the SSID escaped;
         * for example callback onSsid and SSID Home produce onSsid('Home');. When no SSID is
         * found, nothing is called back.
         */
        @JavascriptInterface
        public void ssid(String callback) {
            IntentUtils iu = new IntentUtils();
            String ssid = iu.getSSID();
            if (ssid != null && ssid.length() > 0) {

                String js = callback + "('" + escapeJs(ssid) + "');";
                runJS(js);
            }
        }

        @JavascriptInterface
        public void bleAgent(String b64) {
            // Bluetooth calls from the page are ignored unless the activity reports the BLE
            // service running. An empty decode result means there is nothing to send.
            if (!mContext.bleInService) return;
            byte[] rawData = Base64.decode(b64);
            if (rawData.length == 0) {
                return;
            }
            bles.sendDdpData(rawData);

        }

        /**
         * Unlike bleAgent, this rejects a null or empty string before decoding and passes notify
         * through to sendBinData.
         */
        @JavascriptInterface
        public void bleAgentBuff(int notify, String base64) {
            if (!mContext.bleInService) return;

            byte[] rawData = null;
            if (base64 != null && base64.length() > 0)
                rawData = Base64.decode(base64);
            if (rawData == null) {
                return;
            }
            bles.sendBinData(rawData, notify);

        }


        @JavascriptInterface
        public void getDeviceInfo(String deviceId) {
            if (!mContext.bleInService) return;

            // Device info is answered at once by feeding the bytes to ble_recv, so the page
            // receives them through its bleRecv function like data from the device.
            byte[] rawData = bles.getDeviceInfoNotify(deviceId);
            if (rawData == null) {
                return;
            }
            ble_recv(rawData);
        }

        @JavascriptInterface
        public void udpAgent(final String ip, final int port, final String b64) {
            // Not gated on bleInService. The packet is handed off as a UDP_SEND event carrying the
            // page-supplied address and port, so sending happens wherever that event is handled.
            byte[] rawData = Base64.decode(b64);
            if (rawData.length == 0) {
                return;

            }
            XApp.sendEvent(EventDispatcherEnum.UDP_SEND, new SendMessage(ip, port, rawData));
        }

        @JavascriptInterface
        public void airKiss() {
            // Finishes the host activity and then raises UI_START_AIRKISS, so the network-setup
            // flow is started by the handler of that event, not by this fragment.
            mContext.finish();
            XApp.sendEvent(EventDispatcherEnum.UI_START_AIRKISS);
        }

        @JavascriptInterface
        public void connectToDevice(String deviceId) {
            if (!mContext.bleInService) return;
            XLog.d("CTRL-WB", "连接设备，来自浏览器");
            bles.connectTo(deviceId);
        }

        @JavascriptInterface
        public void log(String s, String s1, String s2) {
            // Null extra parts are skipped; for example ("a", null, "c") logs ">>>a c".
            if (s1 != null) {
                s += " " + s1;
            }
            if (s2 != null) {
                s += " " + s2;
            }
            XLog.d(">>>" + s);
        }

        @JavascriptInterface
        public void getLastApInfo() {
            // With no stored access point, a three-slot array of nulls is used, and escapeJs turns
            // each null into "null". The page then gets setLastAp('null','null','null').
            String[] d = AirkissFragment.getLastAp();
            if (d == null) {
                d = new String[3];
            }
            String js = "netconfig.setLastAp('" + escapeJs(d[0]) + "','" + escapeJs(d[1]) + "','" + escapeJs(d[2]) + "');";
            runJS(js);
        }

        @JavascriptInterface
        public String getConnBle() {
            // Returns an empty string instead of null, so the page always receives a string.
            String s = bles.getCurrentDeviceId();
            if (s == null) {
                s = "";
            }
            return s;
        }

        @JavascriptInterface
        public void setMusicModeId(int m) {
            MediaService.setMusicShowMode(m);
        }

        @JavascriptInterface
        public void musicStartRemote(String url, int f, int d) {
            // f and d travel as the event's two int arguments and url as its object; their meaning
            // is left to the MUSIC_START handler.
            XApp.sendEvent(EventDispatcherEnum.MUSIC_START, f, d, url);
        }

        @JavascriptInterface
        public void musicStartLocal(String idx, int f, int d) {
            // idx is a decimal text index into the list last built by musicLocalList, and parseInt
            // throws on non-numeric text. A call before any list exists, or an index at or past
            // the list size, is ignored.
            int i = Integer.parseInt(idx);
            if (localSongs == null) {

                return;
            }
            if (i >= localSongs.size()) {
                return;
            }
            Song song = localSongs.get(i);
            XApp.sendEvent(EventDispatcherEnum.MUSIC_LOCAL_FILE, song);

        }

        @JavascriptInterface
        public String musicLocalList() {
            // Rebuilds localSongs on every call, and musicStartLocal resolves indices against this
            // latest list. Each entry's idx is its position counting from 0; two songs give
            // entries with idx 0 and 1.
            localSongs = MusicSearch.getMusicData(mContext);
            int i = 0;
            JSONArray array = new JSONArray();
            if (localSongs != null && localSongs.size() > 0) {
                for (Song ms : localSongs) {
                    JSONObject jo = new JSONObject();
                    jo.put("idx", i);
                    i++;
                    jo.put("name", ms.song);
                    jo.put("singer", ms.singer);
                    jo.put("duration", ms.duration);
                    array.add(jo);
                }
            }
            return array.toJSONString();
        }

        @JavascriptInterface
        public void musicPause() {
            XApp.sendEvent(EventDispatcherEnum.MUSIC_PAUSE);
        }

        @JavascriptInterface
        public void musicPlay() {
            XApp.sendEvent(EventDispatcherEnum.MUSIC_PLAY);
        }

        @JavascriptInterface
        public void musicStop() {
            XApp.sendEvent(EventDispatcherEnum.MUSIC_STOP);
        }

        @JavascriptInterface
        public int musicCurrentPos() {
            // Reads the position straight from MediaService, so the page gets the value
            // synchronously instead of through an event.
            return MediaService.getPlayPosition();
        }

        @JavascriptInterface
        public void musicSetMute(boolean mute) {
            // The mute state is carried as the event's first int argument: 1 mutes and 2 unmutes.
            if (mute) {
                XApp.sendEvent(EventDispatcherEnum.MUSIC_MUTE, 1, 0, null);
            } else {
                XApp.sendEvent(EventDispatcherEnum.MUSIC_MUTE, 2, 0, null);
            }
        }

        @JavascriptInterface
        public void musicSetPos(int p) {
            XApp.sendEvent(EventDispatcherEnum.MUSIC_SEEK, p, 0, null);
        }

        @JavascriptInterface
        public String getDeviceName(String deviceId) {
            // Names are stored in Settings under "DEVICENAME:" plus the id, for example
            // DEVICENAME:AB12 for id AB12. Unknown ids give an empty string.
            return Settings.get().getString("DEVICENAME:" + deviceId, "");
        }

        @JavascriptInterface
        public void setDeviceName(String deviceId, String name) {
            // Null or empty ids are refused, so no key of the bare "DEVICENAME:" form is written.
            if (deviceId == null || deviceId.length() == 0) return;
            Settings.get().set("DEVICENAME:" + deviceId, name);

        }

        @JavascriptInterface
        public void setTitle(String title) {
            //处理控制界面标题
            XApp.sendEvent(EventDispatcherEnum.SET_TITLE, title);
        }

        @JavascriptInterface
        public void closeWebView() {
        }

    }

    /**
     * Configures the WebView once per created view: file access, user agent, JavaScript, caching,
     * the AppJS bridge and the clients. It needs mContext, so it depends on onCreate having run.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initSetting() {
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY); //滚动条的样式

        WebSettings ws = webView.getSettings();
        ws.setAllowFileAccess(true);
        ws.setAllowFileAccessFromFileURLs(true);

        //start-----------------设置用户代理 user-agent-----------------
        String currentLanguage = Settings.get().getLang();
        // Uses the language saved in app settings and falls back to the system locale's language
        // code when that is empty.
        if (currentLanguage.isEmpty()) currentLanguage = getResources().getConfiguration().locale.getLanguage();
        PackageManager pm = mContext.getPackageManager();
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(mContext.getPackageName(), 0);
        } catch (Exception e) {
        }
        String appver = pi.versionName;
        int vercode = pi.versionCode;
        //这里模拟设置一个个性化的user-agent
        String appendUserAgent = String.format(
                "/DNAPP Android VERSION@%s@%s@%s@%s@%s@%d@%s@%d",
                currentLanguage,
                android.os.Build.MANUFACTURER, android.os.Build.BRAND,
                android.os.Build.MODEL, android.os.Build.VERSION.RELEASE,
                android.os.Build.VERSION.SDK_INT, appver, vercode);

        // The suffix lists, separated by @, the language, manufacturer, brand, model, Android
        // release, SDK level, version name and version code. It is appended to the default agent,
        // so the page keeps the normal browser identity and also gets these details.
        ws.setUserAgentString(ws.getUserAgentString() + appendUserAgent);
        ws.setJavaScriptEnabled(true); //与js交互
        ws.setJavaScriptCanOpenWindowsAutomatically(true); //设置js可以直接打开窗口，如window.open()
        ws.setAppCachePath(mContext.getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath()); //设置应用缓存的路径
        ws.setAppCacheEnabled(true);//开启H5(APPCache)缓存功能
        ws.setCacheMode(WebSettings.LOAD_DEFAULT);//根据cache-control决定是否从网络上取数据

        // The mixed-content setting exists only from API 21. On newer devices an https page cannot
        // load http subresources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ws.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        // Registered before onStart calls loadUrl, because an added interface only becomes visible
        // to pages loaded afterwards.
        webView.addJavascriptInterface(new JavaScriptObject(mContext), "AppJS"); //把JavaScriptObject映射为js的AppJS对象
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {// Enable remote debugging via chrome://inspect
            WebView.setWebContentsDebuggingEnabled(true);
        }
        webView.setBackgroundColor(Color.parseColor("#121A2A"));
        // setPluginsEnabled is called through reflection only if this WebSettings class has it.
        // Any failure is printed and ignored.
        final Class<?> settingsClass = ws.getClass();
        try {
            Method method = settingsClass.getMethod("setPluginsEnabled", boolean.class);
            if (null != method) {
                method.invoke(ws, true);
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {

            // DOM storage is turned on through reflection. Every failure is ignored, and only a
            // SecurityException is printed.
            Method m = ws.getClass().getMethod("setDomStorageEnabled", boolean.class);

            if (m != null) {

                m.invoke(ws, true);

            }

        } catch (SecurityException e) {

            e.printStackTrace();

        } catch (NoSuchMethodException e) {

        } catch (IllegalArgumentException e) {

        } catch (IllegalAccessException e) {

        } catch (InvocationTargetException e) {

        }

        // These paths replace the app cache path set earlier, so the FileUtil directory is the one
        // in effect for both cache and databases.
        ws.setAppCachePath(FileUtil.getWebViewCacheDir());
        ws.setDatabasePath(FileUtil.getWebViewCacheDir());
        ws.setDatabaseEnabled(true);
        ws.setAppCacheEnabled(true);
        // The chrome client is an empty subclass, so default WebChromeClient behaviour applies.
        webView.setWebChromeClient(mWebChromeClient);
        webView.setWebViewClient(new MyWebViewClient());
        //重要，清除插件
        WebviewHackUtils.clearSGoogleApps();
    }

    private void setSupportZoom(boolean flag) {
        if (webView != null) {
            webView.getSettings().setSupportZoom(flag);
        }
    }

    @Override
    public void ble_online(MyBTDevice device) {

    }

    /**
     * Delivers raw device bytes to the page's bleRecv as Base64 text. getDeviceInfo also uses this
     * path.
     */
    @Override
    public void ble_recv(byte[] buff) {
        //通知js收数据
        String base64 = new String(Base64.encode(buff));
        String js = "bleRecv('" + base64 + "')";
        runJS(js);
    }

    /**
     * Always posts, even when already on the main thread, so the script runs later in queue order.
     * The script's result is discarded because no value callback is passed.
     */
    public void runJS(final String js) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(js, null);
            }
        });
    }

    /**
     * ble_offline and ble_disConnect both call the page's ble_offline, so the page handles both
     * cases the same way.
     */
    @Override
    public void ble_offline(String deviceid) {
        String js = String.format("ble_offline('%s')", escapeJs(deviceid));
        runJS(js);

    }

    /**
     * Calls the page's ble_ready with the connected device id.
     */
    @Override
    public void ble_connect(DeviceBean device) {
        //这里告诉JS 可以操作设备了
        String js = String.format("ble_ready('%s')", escapeJs(device.deviceId));
        runJS(js);
    }

    @Override
    public void ble_disConnect(String deviceId) {
        //这里应该告诉JS设备断开了
        String js = String.format("ble_offline('%s')", escapeJs(deviceId));
        runJS(js);
    }

    private WebChromeClient mWebChromeClient = new WebChromeClient() {

    };

    /**
     * Song list shared with the bridge object; musicLocalList fills it and musicStartLocal reads
     * it.
     */
    List<Song> localSongs;
    @Override
    public void handleUIEvent(Message msg) {
        // Each case turns the event payload into a call to a page function. Ids not listed here
        // are ignored.
        switch (msg.what) {
            case EventDispatcherEnum.UDP_RECV:
                SendMessage sm = (SendMessage) msg.obj;
                String data = new String(Base64.encode(sm.data));
                // The port goes in as a bare number and the data as Base64; for example port 8000
                // yields udpRecv('<ip>',8000,'<data>').
                String js = "udpRecv('" + sm.ip + "'," + sm.port + ",'" + data + "')";

                runJS(js);
                break;
            case EventDispatcherEnum.MUSIC_ONSTART:
                Song s = (Song) msg.obj;
                // duration is inserted unquoted as a number and the song name is escaped; the
                // object literal with single quotes is valid JavaScript.
                js = "musicCB({'op':'start', 'duration':" + s.duration
                        + ",'name':'" + escapeJs(s.song) + "'})";
                runJS(js);
                break;
            case EventDispatcherEnum.MUSIC_ONEND:
                js = "musicCB({'op':'end'})";
                runJS(js);
                break;
            // Event 11078 carries a byte array that reaches music_fft as Base64. Event 11079 has
            // no payload and only calls go_setting.
            case 11078:
                byte[] fftData = (byte[]) msg.obj;
                String b64 = new String(Base64.encode(fftData));
                js = "music_fft('" + b64 + "')";
                runJS(js);
                break;
            case 11079:
                js = "go_setting()";
                runJS(js);
                break;
        }
    }

    /**
     * Serves localimg images from local files and limits navigation to the control page's site.
     */
    private class MyWebViewClient extends WebViewClient {

        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            String scheme = request.getUrl().getScheme();
            log("SCHEME:" + scheme);
            if ("localimg".equalsIgnoreCase(scheme)) {
                String host = request.getUrl().getHost();
                String name = request.getUrl().getLastPathSegment();
                InputStream is = null;
                if ("effect".equalsIgnoreCase(host)) {
                    // effect 表示个人效果，需要gid_idx映射到文件名
                    long gid = 0;
                    int idx = -1;
                    try {
                        // A name without an underscore makes substring throw, and a bad number
                        // does the same, leaving the defaults. For example 5_x keeps idx at -1,
                        // and the check below then skips loading.
                        String gs = name.substring(0, name.indexOf("_"));
                        gid = Long.parseLong(gs);
                        String idx_s = name.substring(name.indexOf("_") + 1);
                        idx = Integer.parseInt(idx_s);
                    } catch (Exception ee) {

                    }
                    if (gid > 0 && idx >= 0) {
                        is = FileIOUtils.getPreviewGif(gid, idx);
                    }
                } else if ("amx".equalsIgnoreCase(host)) {
                    // name表示文件名
                    try {
                        long amxId = Long.parseLong(name);
                        if (amxId > 0) {
                            is = FileIOUtils.loadAmxGif(amxId);
                        }
                    } catch (Exception ee) {

                    }
                }
                // A response is always returned for localimg, so these URLs never reach the
                // network. When no stream was opened, it is marked 404.
                WebResourceResponse wrr = new WebResourceResponse("images/gif", "utf-8", is);
                if (is == null) {
                    wrr.setStatusCodeAndReasonPhrase(404, "Loading Failed");
                }
                return wrr;
            } else {
                return super.shouldInterceptRequest(view, request);
            }
        }


        //非http(s)的链接和控制页站点（协议和主机）以外的网址会被拦截
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true keeps the WebView from loading the URL. An empty URL returns false
            // and is left to the WebView.
            XLog.d("TEST", "shouldOverrideUrlLoading  " + url);
            if (TextUtils.isEmpty(url)) {
                return false;
            }

            // The http prefix test also matches https. Matching URLs on the control page's site go
            // to the default handling, which lets the WebView load them in place.
            if ((url.startsWith("http")||url.startsWith("https")) && WebviewHackUtils.sameSite(url, mCtrlUri)) {
                return super.shouldOverrideUrlLoading(view, url);
            }
            return true;
        }

        public void onPageFinished(WebView view, String url) {
            XLog.d("TEST", "onPageFinished  " + url);
        }

        public void onPageStarted(WebView view, String url, Bitmap bm) {

            XLog.d("TEST", "onPageStarted  " + url);
        }

        /**
         * Only logs and then defers to the default handling, which cancels the load on a
         * certificate error.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

            XLog.d("TEST", "onReceivedSslError:" + error.getUrl() + ">>>" + error.toString());
            super.onReceivedSslError(view, handler, error);
        }
    }

}
