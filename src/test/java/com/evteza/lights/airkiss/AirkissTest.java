/*
 * Exercises the Wi-Fi set-up flow over real UDP on loopback. The screen tests open it through
 * addScreen and click Start. light() then collects one round of packet lengths, rebuilds password
 * and SSID from the magic, prefix and sequence fields, checks each CRC, and answers on port 10000.
 * Outcomes arrive as UI events recorded in results, and awaitResult waits for them.
 */
package com.evteza.lights.airkiss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.evteza.libs.AppConst;
import com.evteza.libs.Settings;
import com.evteza.libs.XApp;
import com.evteza.libs.event.EventController;
import com.evteza.lights.MainActivity;
import com.evteza.lights.R;
import com.evteza.lights.activity.ControllerWebviewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Wi-Fi set-up screen of the older host against a stand-in light on 127.0.0.1:10001, which
 * decodes the network from the datagram lengths by its own reading of the AirKiss protocol.
 */
@RunWith(RobolectricTestRunner.class)
public class AirkissTest {
    private final List<Integer> results = new ArrayList<>();

    @Before
    public void setUp() {
        // Points the first server at a local port, so no HTTP request from the screen goes to a
        // real server.
        AppConst.SERVER_LIST_HTTPS[0] = "http://127.0.0.1:9/";
        AirkissSender.BROADCAST = "127.0.0.1";
        AirkissSender.TIMEOUT = 30000;
        // Registers one listener per outcome. The asserts below bear out 10202 as joined, 10201 as
        // no answer, 10203 as canceled and 10200 as an error.
        for (int id = 10200; id <= 10203; id++) {
            XApp.self().getEventController().addUIEventListener(id, m -> results.add(m.what));
        }
    }

    @After
    public void forgetSingletons() {
        ReflectionHelpers.setStaticField(EventController.class, "sInstance", null);
        ReflectionHelpers.setStaticField(Settings.class, "_instance", null);
    }

    /** The older host on the network "Home-2G", moved to this screen by "Add". */
    private static MainActivity addScreen() {
        Context app = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home-2G");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each idle runs the work posted to the main thread, first by setup and then by the Add
        // click, before the screen is used.
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.btn_add).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private void awaitResult() throws InterruptedException {
        // Polls up to 3000 rounds of 10 ms, about 30 s, idling the main looper so events from the
        // sender thread are delivered. On running out of time it returns quietly, and the asserts
        // then fail.
        for (int i = 0; i < 3000 && results.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Computes a CRC over b[from, to), starting at 0 and taking bits low first; when a 1 is
     * shifted out, 0x8C is folded back in. An empty range gives 0.
     */
    private static int crc8(byte[] b, int from, int to) {
        int crc = 0;
        for (int i = from; i < to; i++) {
            crc ^= b[i] & 0xFF;
            for (int k = 0; k < 8; k++) {
                crc = (crc & 1) == 0 ? crc >> 1 : (crc >> 1) ^ 0x8C;
            }
        }
        return crc;
    }

    private static DatagramSocket lightSocket() throws Exception {
        // The 10 s receive limit makes a silent sender fail the test instead of hanging it.
        DatagramSocket s = new DatagramSocket(10001, InetAddress.getByName("127.0.0.1"));
        s.setSoTimeout(10000);
        return s;
    }

    /**
     * The light: reads one round of lengths, decodes magic, prefix and sequence, answers the random
     * byte to 127.0.0.1:10000 and returns {ssid, password}.
     */
    private static String[] light(DatagramSocket s) throws Exception {
        List<Integer> l = new ArrayList<>();
        DatagramPacket p = new DatagramPacket(new byte[512], 512);
        boolean sequence = false;
        // Stops at the first length under 0x80 once any length of 0x80 or more has arrived. The
        // list thus ends with one unbroken run of sequence lengths plus one packet after it.
        do {
            s.receive(p);
            l.add(p.getLength());
            sequence |= p.getLength() >= 0x80;
        } while (!sequence || p.getLength() >= 0x80);
        int i = 0;
        while (!(l.get(i) < 0x10 && l.get(i + 1) >> 4 == 1 && l.get(i + 2) >> 4 == 2 && l.get(i + 3) >> 4 == 3)) {
            i++;
        }
        // The total length takes its high nibble from the first length and its low nibble from the
        // second. For s3cret-pass and Home-2G the total is 11 + 1 + 7 = 19, so lengths 0x01 and
        // 0x13 give 1 << 4 | 3 = 19. The SSID CRC is built the same way from the next two lengths.
        int len = l.get(i) << 4 | l.get(i + 1) & 0xF, ssidCrc = (l.get(i + 2) & 0xF) << 4 | l.get(i + 3) & 0xF;
        while (l.get(i) >> 4 != 4) {
            i++;
        }
        // The password length is built from two low nibbles and must equal the CRC of that single
        // byte; s3cret-pass gives 11.
        int pwdLen = (l.get(i) & 0xF) << 4 | l.get(i + 1) & 0xF;
        assertEquals(crc8(new byte[]{(byte) pwdLen}, 0, 1), (l.get(i + 2) & 0xF) << 4 | l.get(i + 3) & 0xF);
        while (l.get(i) < 0x80) {
            i++;
        }
        byte[] data = new byte[len];
        for (int got = 0; got < len; i += 2) {
            // Each block is a CRC and an index, both with the top bit dropped, followed by up to
            // four data lengths. The last block may be shorter: with 19 bytes, index 4 carries
            // min(4, 19 - 16) = 3.
            int crc = l.get(i) & 0x7F, idx = l.get(i + 1) & 0x7F, n = Math.min(4, len - idx * 4);
            byte[] chunk = new byte[n + 1];
            chunk[0] = (byte) idx;
            for (int k = 1; k <= n; k++) {
                chunk[k] = (byte) (int) l.get(i + 1 + k);
            }
            // The block CRC covers the index followed by its data and is compared on its low seven
            // bits.
            assertEquals(crc8(chunk, 0, chunk.length) & 0x7F, crc);
            System.arraycopy(chunk, 1, data, idx * 4, n);
            got += n;
            i += n;
        }
        // The data holds the password, one random byte at pwdLen, then the SSID. In the example,
        // SSID bytes 12 to 18 must match the CRC from the magic field.
        assertEquals(crc8(data, pwdLen + 1, len), ssidCrc);
        // The answer's payload is only data[pwdLen]. Holding port 10000 elsewhere is what
        // aBusyAnswerPortIsAnError relies on.
        s.send(new DatagramPacket(data, pwdLen, 1, InetAddress.getByName("127.0.0.1"), 10000));
        return new String[]{new String(data, pwdLen + 1, len - pwdLen - 1, StandardCharsets.UTF_8),
                new String(data, 0, pwdLen, StandardCharsets.UTF_8)};
    }

    @Test
    public void aLightThatDecodesTheNetworkAndAnswersIsAdded() throws Exception {
        MainActivity a = addScreen();
        assertEquals("Connected to:Home-2G", text(a, R.id.tv_ssid));
        // The socket is opened before Start is clicked, so the first packets of the round are not
        // lost.
        try (DatagramSocket s = lightSocket()) {
            ((EditText) a.findViewById(R.id.et_password)).setText("s3cret-pass");
            a.findViewById(R.id.btn_start).performClick();
            assertEquals("Cancel", text(a, R.id.btn_start));

            assertArrayEquals(new String[]{"Home-2G", "s3cret-pass"}, light(s));
            awaitResult();
        }
        assertEquals(Arrays.asList(10202), results);
        assertEquals("The light at 127.0.0.1 joined the network.", text(a, R.id.tv_result));
        assertEquals("Send to the light", text(a, R.id.btn_start));
        assertArrayEquals(new String[]{"Home-2G", "s3cret-pass", "127.0.0.1"}, AirkissFragment.getLastAp());
    }

    @Test
    public void noAnswerTimesOut() throws Exception {
        // Nothing listens on 10001 in this test, so no answer comes and the 300 ms limit ends the
        // run.
        AirkissSender.TIMEOUT = 300;
        MainActivity a = addScreen();
        a.findViewById(R.id.btn_start).performClick();
        awaitResult();

        assertEquals(Arrays.asList(10201), results);
        assertEquals("No light answered.", text(a, R.id.tv_result));
    }

    @Test
    public void cancelStopsSending() throws Exception {
        MainActivity a = addScreen();
        try (DatagramSocket s = lightSocket()) {
            a.findViewById(R.id.btn_start).performClick();
            DatagramPacket p = new DatagramPacket(new byte[512], 512);
            // Waiting for one packet shows that sending had begun before the second click cancels
            // it.
            s.receive(p);
            a.findViewById(R.id.btn_start).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals(Arrays.asList(10203), results);
            assertEquals("Sending stopped.", text(a, R.id.tv_result));
            // If packets kept coming, all 200 receives would finish within 500 ms each and no
            // timeout would be thrown.
            s.setSoTimeout(500);
            // What was sent before the cancel drains; then nothing more comes.
            assertThrows(SocketTimeoutException.class, () -> {
                for (int i = 0; i < 200; i++) {
                    s.receive(p);
                }
            });
        }
    }

    @Test
    public void aBusyAnswerPortIsAnError() throws Exception {
        MainActivity a = addScreen();
        // Holding port 10000, where the answer is sent, leaves the sender unable to listen there,
        // and the run ends with the error outcome.
        try (DatagramSocket busy = new DatagramSocket(10000)) {
            a.findViewById(R.id.btn_start).performClick();
            awaitResult();
        }
        assertEquals(Arrays.asList(10200), results);
        assertEquals("The network could not be sent.", text(a, R.id.tv_result));
    }

    @Test
    public void aControlPageGetsTheStoredNetworkAfterARestart() throws Exception {
        try (DatagramSocket s = lightSocket()) {
            new AirkissSender("Home-2G", "s3cret-pass").start();
            light(s);
            awaitResult();
        }
        ReflectionHelpers.setStaticField(Settings.class, "_instance", null); // a restart: Settings reloads from its table
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ControllerWebviewActivity.class)
                .putExtra(ControllerWebviewActivity.PARAMS_URL, "file:///android_asset/HTML/V5/main.html");
        WebView wv = Robolectric.buildActivity(ControllerWebviewActivity.class, i).setup().get().findViewById(R.id.my_wv);
        ((ControllerWebviewActivity.JavaScriptObject) shadowOf(wv).getJavascriptInterface("AppJS")).getLastApInfo();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("netconfig.setLastAp('Home-2G','s3cret-pass','127.0.0.1');", shadowOf(wv).getLastEvaluatedJavascript());
    }
}
