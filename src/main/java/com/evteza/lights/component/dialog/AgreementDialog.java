/*
 * Shows an agreement page in a dialog's WebView with close, refuse and agree buttons, each of
 * which finishes the hosting activity. The constructor wires the buttons, configures the WebView
 * through initSetting, and then loads the page with a lang query parameter. Refusing also records
 * a flag in shared preferences and sends a refuse event. Agreeing sends an agree event, and
 * closing sends nothing.
 */
package com.evteza.lights.component.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ZoomButtonsController;

import com.alibaba.fastjson.JSONObject;
import com.evteza.libs.Settings;
import com.evteza.libs.XApp;
import com.evteza.libs.event.EventDispatcherEnum;
import com.evteza.libs.XLog;
import com.evteza.libs.utils.CommonUtil;
import com.evteza.libs.utils.DeviceUtils;
import com.evteza.libs.utils.FileUtil;
import com.evteza.libs.utils.WebviewHackUtils;
import com.evteza.lights.R;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AgreementDialog extends XinDialog {


    WebView webView;
    /**
     * Kept so that onClick can reach shared preferences through the context passed in.
     */
    Context mContext;
    public AgreementDialog(Context context, DialogInfo info) {
        super(context, R.layout.dialog_agreement, info);
        mContext =context;
        initialView(info);

    }

    private void initialView(DialogInfo info) {
        findViewById(R.id.img_close).setOnClickListener(this);
        findViewById(R.id.btn_refuse).setOnClickListener(this);
        findViewById(R.id.btn_agree).setOnClickListener(this);



        webView = (WebView) findViewById(R.id.dialog_webview);
        JSONObject j = null;
        initSetting(j);
        // The saved app language wins; when it is empty, the system locale's language code, such
        // as "en", is used instead.
        String lang = Settings.get().getLang();
        if(lang.isEmpty())
        lang =  getResources().getConfiguration().locale.getLanguage(); // Android L 以前获取方法
        // Loading comes after initSetting so the first request already runs with JavaScript, DOM
        // storage and the cache paths set.
        String url = "https://s5.vendor.example/agreement_sp.html?lang="+lang;
        webView.loadUrl(url);

    }


    /**
     * Each button closes the screen by casting getContext() to Activity, so that context must be
     * an Activity for the cast to succeed.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Close only finishes the activity: no event is sent and no preference is written,
            // unlike refuse.
            case R.id.img_close:
                ((Activity) getContext()).finish();
            break;
            // finish only schedules the activity to close, so the preference write and the refuse
            // event below still run; apply stores the flag asynchronously.
            case R.id.btn_refuse:
                ((Activity) getContext()).finish();
                SharedPreferences sharedPreferences = mContext
                        .getSharedPreferences("GuideActivity", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("runFirst", true);
                editor.apply();
                XApp.sendEvent(EventDispatcherEnum.PRIVACY_REFUSE);
                break;
            // Agree persists nothing here; it only sends the event before finishing.
            case R.id.btn_agree:
                XApp.sendEvent(EventDispatcherEnum.PRIVACY_AGREE);
                ((Activity) getContext()).finish();
                break;
            default:
                break;
        }

    }

    private WebChromeClient mWebChromeClient = new WebChromeClient() {

    };

    /**
     * Turns on zoom, JavaScript, DOM storage, database and app cache, appends a fixed app marker
     * and the number 1 to the user agent, and hides the on-screen zoom buttons. Optional or
     * version-specific calls go through reflection with their exceptions caught. A method that is
     * missing on a given Android version therefore only skips that setting instead of aborting
     * setup.
     */
    private void initSetting(JSONObject j) {
        webView.setScrollbarFadingEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        int api = CommonUtil.getAndroidSDKVersion();
        WebSettings settings = webView.getSettings();
        settings.setBuiltInZoomControls(true);// 支持放大缩小
        String ua = settings.getUserAgentString();
        settings.setUserAgentString(ua + "/DNAPP/Android/" + 1);
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSavePassword(false);

        // setPluginsEnabled is looked up by name because it exists only on some API levels; any
        // failure is printed and setup goes on.
        Class<?> clazz = settings.getClass();
        try {
            Method method = clazz.getMethod("setPluginsEnabled", boolean.class);
            if (null != method)
                method.invoke(settings, true);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // DOM storage is enabled reflectively as well; only a SecurityException is printed, and
        // the other failures are silently ignored.
        try {
            Method method = settings.getClass().getMethod(
                    "setDomStorageEnabled", boolean.class);
            if (method != null) {
                method.invoke(settings, true);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
        // 移除 searchBoxJavaBridge_ 接口
        try {
            Method method = webView.getClass().getMethod(
                    "removeJavascriptInterface", String.class);
            if (method != null) {
                method.invoke(webView, new Object[] { "searchBoxJavaBridge_" });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The cache and the database share the one directory returned by FileUtil.
        settings.setAppCachePath(FileUtil.getWebViewCacheDir());// 设置缓存文件存放目录
        settings.setDatabasePath(FileUtil.getWebViewCacheDir());
        settings.setDatabaseEnabled(true);
        settings.setAppCacheEnabled(true);
        // supportWebViewFullScreen returns true in this class, so this block always runs; the
        // inner branches still depend on the API level and on multitouch support.
        if (supportWebViewFullScreen()) {
            settings.setUseWideViewPort(true);
            // setLoadWithOverviewMode is only attempted from API level ECLAIR_MR1 on, so the page
            // is zoomed out to fit the wide viewport set just above.
            if (api >= Build.VERSION_CODES.ECLAIR_MR1) {
                try {
                    Method m = settings.getClass().getMethod(
                            "setLoadWithOverviewMode", boolean.class);
                    m.invoke(settings, true);
                } catch (Exception e) {}
            }
            if (DeviceUtils.IS_SUPPORT_MULTITOUCH) {
                try {
                    // Below Honeycomb, the private zoom controller field is replaced by a new
                    // controller whose controls are hidden; from Honeycomb on,
                    // setDisplayZoomControls(false) does the same. Either way pinch zoom, enabled
                    // above, stays and only the on-screen buttons go.
                    if (api < Build.VERSION_CODES.HONEYCOMB) {
                        // Use reflection to remove the (gone) zoom controls
                        Field sZoomControls = android.webkit.WebView.class
                                .getDeclaredField("mZoomButtonsController");
                        sZoomControls.setAccessible(true);
                        ZoomButtonsController zoomButtonsController = new ZoomButtonsController(
                                webView);
                        zoomButtonsController.getZoomControls()
                                .setVisibility(View.GONE);
                        try {
                            sZoomControls.set(webView, zoomButtonsController);
                        } catch (IllegalArgumentException e) {}
                    } else {
                        Method m = webView.getSettings().getClass()
                                .getMethod("setDisplayZoomControls", boolean.class);
                        m.invoke(webView.getSettings(), false);
                    }
                } catch (Exception e) {}
            }
        }
        webView.setWebChromeClient(mWebChromeClient);

        // 清除google搜索应用预装功能
        WebviewHackUtils.clearSGoogleApps();
    }

    private boolean supportWebViewFullScreen() {
        return true;
    }



    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        }

        @Override
        public void onPageFinished(WebView view, final String url) {
            XLog.d("onPageFinished  "+url);
        }



        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }



        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            String url =error.getUrl();
            XLog.d("onReceivedSslError:"+url+">>>"+error.toString());
            super.onReceivedSslError(view, handler, error);
        }

    }
}
