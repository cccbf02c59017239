/*
 * Checks that the host opens a light's control page from the app's assets and that those pages
 * define every JavaScript function the host calls. controlPage builds MainActivity, sends event
 * 11062 with the DeviceBean, and returns the URL last loaded into the fragment's WebView. The part
 * before the '#' must be an existing asset that calls the expected agent. The cross-check reads
 * the Java sources of the two host screens through relative paths, so it needs the module
 * directory as the working directory.
 */
package com.evteza.lights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.evteza.libs.AppConst;
import com.evteza.libs.Settings;
import com.evteza.libs.XApp;
import com.evteza.libs.beans.DeviceBean;
import com.evteza.libs.event.EventController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The control pages the older host opens for a light: HTML/BLE02/main.html and HTML/V5/main.html. */
@RunWith(RobolectricTestRunner.class)
public class ControlPagesTest {
    private static final String ASSET = "file:///android_asset/";
    private static final String BLE = "HTML/BLE02/main.html", WIFI = "HTML/V5/main.html";

    @Before
    public void noVendorServer() {
        // Nothing is expected to listen on loopback port 9, so the host's server requests do not
        // reach the network.
        AppConst.SERVER_LIST_HTTPS[0] = "http://127.0.0.1:9/";
    }

    @After
    public void forgetSingletons() {
        // Both singletons are reset so that listeners and stored settings from one test cannot
        // reach the next.
        ReflectionHelpers.setStaticField(EventController.class, "sInstance", null);
        ReflectionHelpers.setStaticField(Settings.class, "_instance", null);
    }

    // The URL the host's control page loads for the light.
    private static String controlPage(DeviceBean bean) {
        Settings.get().setLang("en"); // the URL's l; the settings table outlives a test, another may have left "fr"
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first idle runs start-up work posted by setup, so the device list is in place before
        // the event. The second lets the fragment swap and the page load happen.
        shadowOf(Looper.getMainLooper()).idle();
        XApp.sendEvent(11062, bean);
        shadowOf(Looper.getMainLooper()).idle();
        WebView wv = a.getSupportFragmentManager().findFragmentById(R.id.main_fragment_layout)
                .getView().findViewById(R.id.my_wv);
        return shadowOf(wv).getLastLoadedUrl();
    }

    private static String asset(String path) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(path)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    // The page with the scripts it includes.
    private static String pageWithScripts(String page) throws Exception {
        String text = asset(page);
        // Each script src is resolved against the page's folder and its text appended, so
        // functions defined in included scripts count. For example, js/x.js under
        // HTML/V5/main.html resolves to HTML/V5/js/x.js.
        Matcher s = Pattern.compile("<script src=\"([^\"]+)\"").matcher(text);
        while (s.find()) {
            text += asset(URI.create(page).resolve(s.group(1)).getPath());
        }
        return text;
    }

    private static void assertLoadsAShippedPage(DeviceBean bean, String expectedUrl, String sender) throws Exception {
        String url = controlPage(bean);
        assertEquals(expectedUrl, url);
        // The part after '#' is cut off to get the asset path. The page must then contain a call
        // naming its agent: bleAgent for Bluetooth, udpAgent for Wi-Fi.
        assertTrue(asset(url.substring(ASSET.length(), url.indexOf('#'))).contains("call('" + sender + "'"));
    }

    @Test
    public void aBluetoothLightOpensItsShippedPage() throws Exception {
        DeviceBean bean = new DeviceBean();
        bean.deviceId = "DN00A1B2";
        bean.isBle = true;
        // The expected URL carries the serial, the language en set in controlPage, and f=3. The
        // Wi-Fi case adds ip before l.
        assertLoadsAShippedPage(bean, ASSET + BLE + "#?sn=DN00A1B2&l=en&f=3", "bleAgent");
    }

    @Test
    public void aWifiLightOpensItsShippedPage() throws Exception {
        DeviceBean bean = new DeviceBean();
        bean.deviceId = "C0FFEE01";
        bean.ip = "192.168.1.20";
        assertLoadsAShippedPage(bean, ASSET + WIFI + "#?sn=C0FFEE01&ip=192.168.1.20&l=en&f=3", "udpAgent");
    }

    @Test
    public void everyFunctionTheHostsCallInAControlPageIsDefinedThere() throws Exception {
        // Names at the start of the JavaScript strings the fragment and the activity evaluate.
        Set<String> names = new TreeSet<>();
        for (String src : new String[]{"fragment/ControllerWebviewFragment", "activity/ControllerWebviewActivity"}) {
            String java = new String(Files.readAllBytes(Paths.get("src/main/java/com/evteza/lights/" + src + ".java")),
                    StandardCharsets.UTF_8);
            // The pattern matches a quoted string that starts with a name and an open parenthesis,
            // as "go_setting(", which is how the hosts build the JavaScript they evaluate.
            Matcher m = Pattern.compile("\"([A-Za-z_$][\\w$.]*)\\(").matcher(java);
            while (m.find()) names.add(m.group(1));
        }
        names.remove("for"); // the loop inside the activity's callbackCall wrapper
        // These known names prove the scan found real calls, so an empty or partial set cannot
        // pass the check below trivially.
        assertTrue(names.toString(), names.containsAll(Arrays.asList("bleRecv", "go_setting", "netconfig.setLastAp")));

        for (String page : new String[]{BLE, WIFI}) {
            String text = pageWithScripts(page);
            Set<String> wanted = new TreeSet<>(names);
            // and the callback the page hands to AppJS.ssid by name
            Matcher cb = Pattern.compile("call\\('ssid','([\\w.]+)'\\)").matcher(text);
            while (cb.find()) wanted.add(cb.group(1));
            for (String name : wanted) {
                String q = Pattern.quote(name);
                assertTrue(page + " defines " + name,
                        Pattern.compile("function " + q + "\\(|" + q + "=function\\(").matcher(text).find());
            }
        }
    }
}
