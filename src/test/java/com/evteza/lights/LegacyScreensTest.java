/*
 * Drives the older host app's screens under Robolectric: MainActivity with its device list, menu,
 * language and agreement popups, the control page fragment and activity, several dialogs, and the
 * older music classes. Most tests build an activity, post events through XApp.sendEvent, and run
 * the main looper with idle() before checking views found by id or tag, started intents, dialogs
 * or WebView shadows. Before each test the first server URL points at an unused loopback port, and
 * afterwards the EventController and Settings singletons are cleared.
 */
package com.evteza.lights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.media.audiofx.Visualizer;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.evteza.libs.AppConst;
import com.evteza.libs.Settings;
import com.evteza.libs.XApp;
import com.evteza.libs.audio.MusicTest;
import com.evteza.libs.beans.DeviceBean;
import com.evteza.libs.bluetooth.MyBTDevice;
import com.evteza.libs.event.EventController;
import com.evteza.lights.activity.ControllerWebviewActivity;
import com.evteza.lights.activity.GuideActivity;
import com.evteza.lights.activity.PopupActivity;
import com.evteza.lights.airkiss.AirkissFragment;
import com.evteza.lights.component.CommonDialog;
import com.evteza.lights.component.PercentageProgress;
import com.evteza.lights.component.dialog.BrowserDialog;
import com.evteza.lights.component.dialog.XinDialog;
import com.evteza.lights.component.dialog.XinProgressDialog;
import com.evteza.lights.fragment.ControllerWebviewFragment;
import com.evteza.lights.fragment.MyLightsFragment;
import com.evteza.lights.music.XCallback;
import com.evteza.lights.music.XMediaPlayer;
import com.evteza.lights.utils.FileIOUtils;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;


@RunWith(RobolectricTestRunner.class)
public class LegacyScreensTest {

    @Before
    public void noVendorServer() {
        // The host's start asks the API server for the latest version: nothing listens here.
        AppConst.SERVER_LIST_HTTPS[0] = "http://127.0.0.1:9/";
    }

    @After
    public void forgetSingletons() {
        // Activities of one test must not hear the events of the next.
        ReflectionHelpers.setStaticField(EventController.class, "sInstance", null);
        // Settings is dropped too, so the next test loads its stored values afresh instead of
        // seeing a language or session left here.
        ReflectionHelpers.setStaticField(Settings.class, "_instance", null);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * setup runs create, start and resume. The idle then runs work posted during start-up, such as
     * showing the first fragment.
     */
    private static MainActivity host() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return a;
    }

    private static Fragment shown(MainActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.main_fragment_layout);
    }

    /**
     * Views on a device card are found by string tags that join a role, the link kind and the
     * serial, for example NAME:BLE:DN00A1B2.
     */
    private static String text(View root, Object tag) {
        return ((TextView) root.findViewWithTag(tag)).getText().toString();
    }

    private static PopupMenu menu(MainActivity a) {
        // Clicking the settings button is what creates the popup, and the shadow then hands back
        // the most recent one.
        a.findViewById(R.id.btn_setting).performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private static void choose(MainActivity a, int id) {
        PopupMenu m = menu(a);
        // The item's click listener is called directly with the item, the same call a tap on it
        // would make.
        shadowOf(m).getOnMenuItemClickListener().onMenuItemClick(m.getMenu().findItem(id));
        idle();
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * This sets both the reported Wi-Fi SSID and a connected Wi-Fi active network, since the title
     * bar shows Connected to: followed by this name.
     */
    private static void joinWifi(String ssid) {
        Context app = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void hostStartsOnTheDeviceListUnderItsTitleBar() {
        joinWifi("Home");
        MainActivity a = host();

        assertTrue(shown(a) instanceof MyLightsFragment);
        assertEquals(View.VISIBLE, a.findViewById(R.id.layTitle).getVisibility());
        assertEquals("My lights", ((TextView) a.findViewById(R.id.main_title)).getText().toString());
        assertEquals("Connected to:Home", ((TextView) a.findViewById(R.id.tv_netstate)).getText().toString());
    }

    @Test
    public void languageItemOpensThePopupWhoseConfirmStoresTheLanguage() {
        MainActivity a = host();
        // Item 4 is disabled while the device list is shown. The control page test checks that it
        // becomes enabled there.
        assertFalse(menu(a).getMenu().getItem(4).isEnabled());
        choose(a, R.id.menu_language);

        Intent popup = nextStarted();
        assertEquals(PopupActivity.class.getName(), popup.getComponent().getClassName());
        PopupActivity p = Robolectric.buildActivity(PopupActivity.class, popup).setup().get();
        assertEquals(View.VISIBLE, p.findViewById(R.id.img_en).getVisibility());
        // Choosing French moves the tick away from English before anything is confirmed.
        p.findViewById(R.id.language_fr).performClick();
        assertEquals(View.GONE, p.findViewById(R.id.img_en).getVisibility());
        p.findViewById(R.id.btn_confirm).performClick();

        assertEquals("fr", Settings.get().getLang());
        assertTrue(p.isFinishing());
        // Confirming stores fr and restarts MainActivity from the activity package with NEW_TASK
        // and CLEAR_TASK together, so the whole task is rebuilt.
        Intent restart = nextStarted();
        assertEquals(com.evteza.lights.activity.MainActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
    }

    private static <T extends android.app.Activity> T start(Intent i, Class<T> c) {
        // The intent's target is checked before building, so a wrong screen fails on its class
        // name instead of on a cast.
        assertEquals(c.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(c, i).setup().get();
    }

    private static void click(android.app.Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    @Test
    public void aRefusedAgreementIsAskedAgainByTheGuideUntilAccepted() {
        ActivityController<MainActivity> hc = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = hc.get();
        idle();
        choose(a, R.id.menu_agreement);
        PopupActivity p = start(nextStarted(), PopupActivity.class);
        // Refusing from the host's menu sets runFirst so the guide will ask again, and finishes
        // both the popup and the host.
        click(p, R.id.btn_refuse);

        assertTrue(p.isFinishing());
        assertTrue(a.getSharedPreferences("GuideActivity", 0).getBoolean("runFirst", false));
        assertTrue(a.isFinishing());
        hc.pause().stop().destroy();
        // The refusal started the guide, which opens the agreement popup at once. Refusing there
        // finishes the guide as well.
        ActivityController<GuideActivity> gc = Robolectric.buildActivity(GuideActivity.class, nextStarted()).setup();
        click(start(nextStarted(), PopupActivity.class), R.id.btn_refuse);
        assertTrue(gc.get().isFinishing());
        gc.pause().stop().destroy();

        // A fresh guide is opened. Agreeing clears runFirst, starts the main activity and finishes
        // the guide.
        Intent guide = new Intent(a, GuideActivity.class);
        GuideActivity g = start(guide, GuideActivity.class);
        click(start(nextStarted(), PopupActivity.class), R.id.btn_agree);
        assertFalse(a.getSharedPreferences("GuideActivity", 0).getBoolean("runFirst", true));
        assertEquals(com.evteza.lights.activity.MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(g.isFinishing());

        // With the agreement accepted, the guide finishes straight away and forwards to the main
        // activity without asking.
        assertTrue(start(guide, GuideActivity.class).isFinishing());
        assertEquals(com.evteza.lights.activity.MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void addingALightShowsTheWifiSetUpScreen() {
        MainActivity a = host();
        a.findViewById(R.id.btn_add).performClick();
        idle();

        assertTrue(shown(a) instanceof AirkissFragment);
        // The set-up screen also replaces the title shown in the host's bar.
        assertEquals("Add a light", ((TextView) a.findViewById(R.id.main_title)).getText().toString());
    }

    @Test
    public void aDeviceOpensItsControlPageWhoseMenuReachesTheDeviceSettings() {
        MainActivity a = host();
        DeviceBean bean = new DeviceBean();
        bean.deviceId = "DN00A1B2";
        bean.isBle = true;
        XApp.sendEvent(11062, bean);
        idle();

        ControllerWebviewFragment f = (ControllerWebviewFragment) shown(a);
        WebView wv = f.getView().findViewById(R.id.my_wv);
        // The Bluetooth page is loaded with the serial, l=en and f=3. A Bluetooth light gets no ip
        // parameter.
        assertEquals("file:///android_asset/HTML/BLE02/main.html#?sn=DN00A1B2&l=en&f=3", shadowOf(wv).getLastLoadedUrl());
        assertTrue(menu(a).getMenu().getItem(4).isEnabled());
        choose(a, R.id.menu_device_settings);
        // The device settings item does not start a screen; it evaluates go_setting() in the page.
        assertEquals("go_setting()", shadowOf(wv).getLastEvaluatedJavascript());
    }

    @Test
    public void controllerActivityLoadsItsUrlAndTellsThePageTheSsid() {
        joinWifi("Home");
        String url = "file:///android_asset/HTML/V5/main.html#?sn=C0FFEE01";
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ControllerWebviewActivity.class)
                .putExtra(ControllerWebviewActivity.PARAMS_URL, url);
        ControllerWebviewActivity c = Robolectric.buildActivity(ControllerWebviewActivity.class, i).setup().get();
        WebView wv = c.findViewById(R.id.my_wv);
        assertEquals(url, shadowOf(wv).getLastLoadedUrl());

        ((ControllerWebviewActivity.JavaScriptObject) shadowOf(wv).getJavascriptInterface("AppJS")).ssid("netconfig.onSsid");
        idle();
        // The page passes its callback by name. The activity answers by evaluating a call that
        // ends with that name and the SSID, Home, set by joinWifi.
        assertTrue(shadowOf(wv).getLastEvaluatedJavascript(), shadowOf(wv).getLastEvaluatedJavascript().endsWith("('netconfig.onSsid','Home');"));
    }

    @Test
    public void aBleLightIsListedUnderItsStoredName() {
        MainActivity a = host();
        MyLightsFragment f = (MyLightsFragment) shown(a);
        // The stored name is keyed by DEVICENAME: plus the serial. The card shows it followed by
        // the serial's last four characters, Desk[A1B2], and the MAC appears in place of an IP.
        Settings.get().set("DEVICENAME:DN00A1B2", "Desk");
        MyBTDevice d = new MyBTDevice();
        d.db = new DeviceBean();
        d.db.deviceId = "DN00A1B2";
        d.db.isBle = true;
        d.db.bleConn = true;
        d.db.mac = "C4:00:00:00:A1:B2";
        f.ble_online(d);
        idle();

        View root = f.getView();
        assertEquals(1, ((LinearLayout) root.findViewById(R.id.lay_main)).getChildCount());
        assertEquals("Desk[A1B2]", text(root, "NAME:BLE:DN00A1B2"));
        assertEquals(d.db.mac, text(root, "IP:BLE:DN00A1B2"));
        ImageView icon = root.findViewWithTag("IMG:BLE:DN00A1B2");
        assertEquals(R.mipmap.icon_kzq_ble, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // Once a light is listed, the loading view is hidden.
        assertEquals(View.GONE, root.findViewById(R.id.lay_loading).getVisibility());
    }

    @Test
    public void aWifiCardGreysOnAPoorNetworkAndHidesWhenOffline() {
        MainActivity a = host();
        View root = shown(a).getView();
        DeviceBean bean = new DeviceBean();
        bean.deviceId = "C0FFEE01";
        bean.ip = "lamp-1.local";
        // Event 11027 adds the card, and 11032 with the serial disables its control button.
        XApp.sendEvent(11027, bean);
        XApp.sendEvent(11032, "C0FFEE01");
        idle();
        Button ctl = root.findViewWithTag("CTL:WIFI:C0FFEE01");
        assertFalse(ctl.isEnabled());

        // A repeated 11027 re-enables the same card and must not add a second one.
        XApp.sendEvent(11027, bean);
        idle();
        assertTrue(ctl.isEnabled());
        assertEquals(1, ((LinearLayout) root.findViewById(R.id.lay_main)).getChildCount());

        // Event 11029 hides the card. With no light left, the loading view shows again.
        XApp.sendEvent(11029, "C0FFEE01");
        idle();
        assertEquals(View.GONE, root.findViewWithTag("ROOT_WIFI:C0FFEE01").getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.lay_loading).getVisibility());
    }

    @Test
    public void refusedPermissionsAreOnlyExplainedOnTheNextStart() {
        host();
        // The first start asks for permissions with a dialog that has a cancel button, and
        // cancelling closes it.
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("Permissions", ((TextView) ask.findViewById(R.id.title)).getText().toString());
        ask.findViewById(R.id.cancel).performClick();
        assertFalse(ask.isShowing());

        // The second start shows a different dialog with no cancel button, whose text ends by
        // pointing to system settings, instead of asking again.
        host();
        Dialog notice = ShadowDialog.getLatestDialog();
        assertNotSame(ask, notice);
        assertNull(notice.findViewById(R.id.cancel));
        assertTrue(((TextView) notice.findViewById(R.id.content)).getText().toString().endsWith("system settings."));
    }

    // The older host's screens and dialogs on ordinary input (issue 16).

    @Test
    public void aRecreatedHostKeepsOneDeviceList() {
        ActivityController<MainActivity> hc = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // Recreating and then pressing back must not leave a restored MyLightsFragment alongside a
        // new one.
        hc.recreate();
        idle();
        hc.get().onBackPressed();
        idle();
        int lists = 0;
        for (Fragment f : hc.get().getSupportFragmentManager().getFragments()) {
            lists += f instanceof MyLightsFragment ? 1 : 0;
        }
        assertEquals(1, lists);
    }

    @Test
    public void aPopupOfATypeWithNoViewCloses() {
        XinProgressDialog.DialogInfo none = new XinProgressDialog.DialogInfo();
        // Neither a default XinDialog.DialogInfo nor popType -1 has a view to show, so
        // PopupActivity must finish at once.
        none.popType = -1;
        for (Serializable info : new Serializable[]{new XinDialog.DialogInfo(), none}) {
            Intent i = new Intent(RuntimeEnvironment.getApplication(), PopupActivity.class).putExtra(PopupActivity.POP_DATA, info);
            assertTrue(Robolectric.buildActivity(PopupActivity.class, i).setup().get().isFinishing());
        }
    }

    @Test
    public void commonDialogsShowAndCloseWithoutAListener() {
        android.app.Activity a = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        CommonDialog bare = new CommonDialog(a);
        bare.show();
        // With no listener set, the ensure button, and the cancel button of a dialog given only a
        // negative label, must still dismiss the dialog.
        bare.findViewById(R.id.ensure).performClick();
        assertFalse(bare.isShowing());

        CommonDialog.DialogInfo info = new CommonDialog.DialogInfo();
        info.negative = "Later";
        CommonDialog later = new CommonDialog(a, info);
        later.show();
        later.findViewById(R.id.cancel).performClick();
        assertFalse(later.isShowing());
    }

    @Test
    @Config(qualifiers = "de")
    public void progressTakesACountUnderADecimalCommaLocale() {
        // German formatting uses a decimal comma. There is no assertion, so the test passes as
        // long as setCurrentCount does not throw for 33.337.
        new PercentageProgress(RuntimeEnvironment.getApplication()).setCurrentCount(33.337f);
    }

    @Test
    public void vendorPageEndingInASlashOpensWithTheSession() {
        // Session id 7 and token k1 are appended as the uid and sessionkey parameters. Because the
        // page address already ends in a slash, the query follows it directly after a question
        // mark.
        Settings.get().setId(7);
        Settings.get().setToken("k1");
        XinDialog.DialogInfo info = new XinDialog.DialogInfo();
        JSONObject j = new JSONObject();
        j.put("url", "https://vendor.example/");
        info.data = j;
        BrowserDialog d = new BrowserDialog(Robolectric.buildActivity(android.app.Activity.class).setup().get(), info);
        WebView wv = d.findViewById(R.id.dialog_webview);
        assertEquals("https://vendor.example/?uid=7&sessionkey=k1", shadowOf(wv).getLastLoadedUrl());
    }

    private static WebView openControlPage(MainActivity a) {
        DeviceBean bean = new DeviceBean();
        bean.deviceId = "DN00A1B2";
        bean.isBle = true;
        XApp.sendEvent(11062, bean);
        idle();
        return shown(a).getView().findViewById(R.id.my_wv);
    }

    @Test
    public void theControlPageLoadsAgainWhenTheHostComesBack() {
        ActivityController<MainActivity> hc = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        WebView wv = openControlPage(hc.get());
        XApp.runMode = 1; // back from a screen the app opened, as its file chooser: no return to the list
        // A stop and restart with runMode 1 must keep the page: the WebView is not destroyed and
        // still shows the light's page. Only destroying the host destroys it.
        hc.pause().stop().restart().resume();
        idle();
        assertFalse(shadowOf(wv).wasDestroyCalled());
        assertTrue(shadowOf(wv).getLastLoadedUrl().startsWith("file:///android_asset/HTML/BLE02/main.html#?sn=DN00A1B2"));
        hc.pause().stop().destroy();
        assertTrue(shadowOf(wv).wasDestroyCalled());
    }

    /** A page's request for the microphone, answered into result. */
    static class MicRequest extends PermissionRequest {
        final Uri origin;
        /**
         * result stays none if the client neither grants nor denies. getResources asks only for
         * audio capture.
         */
        String result = "none";

        MicRequest(String origin) {
            this.origin = Uri.parse(origin);
        }

        public Uri getOrigin() {
            return origin;
        }

        public String[] getResources() {
            return new String[]{RESOURCE_AUDIO_CAPTURE};
        }

        public void grant(String[] resources) {
            result = "grant";
        }

        public void deny() {
            result = "deny";
        }
    }

    @Test
    public void controlPagesKeepToTheirOwnSite() {
        WebView fw = openControlPage(host());
        // Mixed content is never allowed. The fragment's client takes over a link to a foreign
        // site and reports it as handled by returning true.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, fw.getSettings().getMixedContentMode());
        assertTrue(shadowOf(fw).getWebViewClient().shouldOverrideUrlLoading(fw, "https://example.com/"));

        // The older host may open a light's own page at its address.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ControllerWebviewActivity.class)
                .putExtra(ControllerWebviewActivity.PARAMS_URL, "http://192.168.1.5/main_app.html");
        WebView cw = Robolectric.buildActivity(ControllerWebviewActivity.class, i).setup().get().findViewById(R.id.my_wv);
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, cw.getSettings().getMixedContentMode());
        WebViewClient client = shadowOf(cw).getWebViewClient();
        // The activity lets the page move within its own origin, returning false, but takes over a
        // link to another site, returning true.
        assertFalse(client.shouldOverrideUrlLoading(cw, "http://192.168.1.5/setup.html"));
        assertTrue(client.shouldOverrideUrlLoading(cw, "https://example.com/"));
        // With RECORD_AUDIO granted to the app, the microphone is granted to a request from the
        // page's own origin and denied to any other origin.
        MicRequest own = new MicRequest("http://192.168.1.5/");
        MicRequest other = new MicRequest("https://example.com/");
        shadowOf(cw).getWebChromeClient().onPermissionRequest(own);
        shadowOf(cw).getWebChromeClient().onPermissionRequest(other);
        assertEquals("grant", own.result);
        assertEquals("deny", other.result);
    }

    // The older music classes and their FileIOUtils.

    @Test
    public void olderFileIOUtilsCachesAFileOnlyOnceItCameWhole() throws Exception {
        // This runs the shared check from MusicTest with the older FileIOUtils lookup and download
        // methods and the two file names it expects.
        MusicTest.downloadsReachTheCacheOnlyWhenWhole(FileIOUtils::getMp3File, FileIOUtils::loadAndSave, "gone.gif", "cut.gif");
    }

    @Test
    public void olderXMediaPlayerPlaysHoldsLoudBinsAt127AndReleasesItsVisualizer() {
        // A 4000 ms media entry is registered for the path so the shadow player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/Music/g.mp3"), new MediaInfo(4000, 0));
        List<byte[]> ffts = new ArrayList<>();
        XMediaPlayer p = new XMediaPlayer();
        p.setCallback(new XCallback() {
            public void onPCM(byte[] pcm, int rate) {}
            public void onFFT(byte[] fft, int rate) { ffts.add(fft); }
            public void onEnd() {}
            public void onStart(int duration) {}
        });
        p.initMedia("/sdcard/Music/g.mp3", 64);
        idle();
        assertFalse(XMediaPlayer.stoped);

        Visualizer v = ReflectionHelpers.getField(p, "visualizer");
        shadowOf(v).setSource(new ShadowVisualizer.VisualizerSource() {
            // Both fake values exceed a signed byte. The -128 entry has size 128, and the 100, 100
            // pair has a hypotenuse of about 141. The first two output bins must therefore stay at
            // 127 instead of wrapping negative.
            public int getFft(byte[] b) {
                b[1] = -128;
                b[2] = 100;
                b[3] = 100;
                return 0;
            }
        });
        shadowOf(v).triggerDataCapture();
        assertEquals(127, ffts.get(0)[0]);
        assertEquals(127, ffts.get(0)[1]);
        p.release();
        // release must also release the visualizer, after which querying it throws
        // IllegalStateException.
        assertThrows(IllegalStateException.class, v::getEnabled);
    }
}
