/*
 * Shows a page named in the dialog info in a WebView, with one confirm button that finishes the
 * hosting activity. initialView reads the JSONObject in info.data, configures the WebView through
 * initSetting, and loads the url after combineUrl has added query parameters. Pages on VENDOR_HOST
 * or its subdomains get the user id and session key and are loaded without cache. Any page gets a
 * lang parameter when a language is saved.
 */
package com.evteza.lights.component.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ZoomButtonsController;

import com.alibaba.fastjson.JSONObject;
import com.evteza.libs.Settings;
import com.evteza.libs.XLog;
import com.evteza.libs.utils.CommonUtil;
import com.evteza.libs.utils.DeviceUtils;
import com.evteza.libs.utils.FileUtil;
import com.evteza.libs.utils.WebviewHackUtils;
import com.evteza.lights.R;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;

public class BrowserDialog extends XinDialog {
  /**
   * Used as a literal host name by isVendorHost.
   */
  private static final String VENDOR_HOST = "vendor.example";
  /**
   * Device models, matched against the exact Build.MODEL, for which supportWebViewFullScreen turns
   * off the wide-viewport and zoom tweaks.
   */
  private static ArrayList<String> specialModel = new ArrayList<>();
    static {
      specialModel.add("MT870");
        specialModel.add("XT910");
        specialModel.add("XT928");
        specialModel.add("MT917");
        specialModel.add("Lenovo A60");
    }


  WebView webView;

  Button btn_confirm;

  public BrowserDialog(Context context, DialogInfo info) {
    super(context, R.layout.dialog_browser, info);
    initialView(info);

  }

  /**
   * The match ignores case and needs either the exact host or a dot right before it, so a
   * subdomain matches while a host that only ends in the same letters does not. A url without a
   * host, such as a relative path, returns false; the url itself must not be null, since Uri.parse
   * rejects null.
   */
  private static boolean isVendorHost(String url) {
    String host = Uri.parse(url).getHost();
    if (host == null) {
      return false;
    }
    host = host.toLowerCase(Locale.US);
    return host.equals(VENDOR_HOST) || host.endsWith("." + VENDOR_HOST);
  }

  /**
   * Example: for a url on a subdomain of VENDOR_HOST ending in /p?a=1, with id 7, token t and
   * language en, the result ends in /p?a=1&uid=7&sessionkey=t&lang=en. On another host only the
   * lang part is added, and with an empty language nothing is. The ? or & choice is made again
   * after the uid step, so lang then always joins with &.
   */
  private static String combineUrl(String url) {
    if (isVendorHost(url)) {
      if (url.contains("?")) {
        url += ("&uid=" + Settings.get().getId() + "&sessionkey=" + Settings.get().getToken());
      } else {
        url += ("?uid=" + Settings.get().getId() + "&sessionkey=" + Settings.get().getToken());
      }
    }
    String langForApi = Settings.get().getLang();
    if (!TextUtils.isEmpty(langForApi)) {
      url = url + (url.contains("?") ? "&lang=" : "?lang=") + langForApi;
    }
    return url;
  }

  private void initialView(DialogInfo info) {
    webView = (WebView) findViewById(R.id.dialog_webview);
    // info.data must be a JSONObject holding a non-null url: initSetting copes with a missing url,
    // but combineUrl needs one.
    JSONObject j = (JSONObject) info.data;
    btn_confirm = (Button) findViewById(R.id.btn_confirm);
    btn_confirm.setOnClickListener(this);
    initSetting(j);
    String url = combineUrl(j.getString("url"));
    webView.loadUrl(url);

  }




  private WebChromeClient mWebChromeClient = new WebChromeClient() {

  };

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      // Confirm finishes the hosting activity through a cast of getContext() to Activity, so that
      // context must be an Activity.
      case R.id.btn_confirm:
        ((Activity) getContext()).finish();
        break;
      default:break;
    }

  }


  /**
   * Returns false for a model that contains the fixed substring or is listed in specialModel,
   * which skips the whole wide-viewport block in initSetting.
   */
  private boolean supportWebViewFullScreen() {
    // 不支持全屏的特殊机型
    String model = Build.MODEL;
    if (model.contains("vivo") || specialModel.contains(model)) {
      return false;
    }
    return true;
  }

  /**
   * Apart from the cache rule for VENDOR_HOST pages and the model check in
   * supportWebViewFullScreen, this setup matches AgreementDialog.initSetting. Reflective calls
   * swallow their exceptions, so a method missing on a given Android version only skips that
   * setting.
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
    String url =j.getString("url");
    if (url != null && isVendorHost(url)) {
      // These pages are always fetched from the network rather than served from the WebView cache.
      settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    }
    settings.setSavePassword(false);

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
    try {
      Method method = settings.getClass().getMethod("setDomStorageEnabled",
              new Class[] { boolean.class });
      if (method != null) {
        method.invoke(settings, new Object[] { true });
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

    settings.setAppCachePath(FileUtil.getWebViewCacheDir());// 设置缓存文件存放目录
    settings.setDatabasePath(FileUtil.getWebViewCacheDir());
    settings.setDatabaseEnabled(true);
    settings.setAppCacheEnabled(true);
    if (supportWebViewFullScreen()) {
      settings.setUseWideViewPort(true);
      if (api >= Build.VERSION_CODES.ECLAIR_MR1) {
        try {
          Method m = settings.getClass().getMethod(
                  "setLoadWithOverviewMode", boolean.class);
          m.invoke(settings, true);
        } catch (Exception e) {}
      }
      if (DeviceUtils.IS_SUPPORT_MULTITOUCH) {
        try {
          // Below Honeycomb, the private zoom controller is swapped for one with hidden controls;
          // later versions call setDisplayZoomControls(false). Pinch zoom stays enabled in both
          // cases.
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
