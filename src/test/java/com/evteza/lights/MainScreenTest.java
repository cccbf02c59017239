/*
 * Robolectric tests that start MainActivity under a chosen permission and Bluetooth state, then
 * drive its jobs by calling the WebView's AppJS interface directly, as the page's script would,
 * and check the script calls the page receives. The PageRecorder shadow collects those calls into
 * PageRecorder.CALLS; count() and page() search that list, and the list is cleared before each
 * test. Each test calls start(), which resets shared singletons and builds a fresh screen; close()
 * tears that screen down after each test. LightPeer plays the BLE lights, a loopback
 * DatagramSocket plays the UDP peer, and FakeMediaProvider holds songs and images. page() polls in
 * real time and idles the main looper between sleeps, so calls that reach the page later are still
 * seen.
 */
package com.evteza.lights;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.evteza.libs.AppConst;
import com.evteza.libs.Settings;
import com.evteza.libs.XApp;
import com.evteza.libs.activity.BaseControlWebView;
import com.evteza.libs.bluetooth.BleUtils;
import com.evteza.libs.bluetooth.LightPeer;
import com.evteza.libs.ddp.P2P;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evteza.libs.audio.MediaService;
import com.evteza.libs.audio.MicrophoneTest;
import com.evteza.libs.audio.MusicTest;
import com.evteza.libs.audio.Song;
import com.evteza.libs.ddp.DdpService;
import com.evteza.libs.remoteapi.entity.VersionInfo;
import com.evteza.libs.remoteapi.xprotocol.SingleHolder;
import com.evteza.libs.utils.Base64;
import com.evteza.libs.utils.FileCache;
import com.evteza.libs.utils.FileCacheTest;
import com.evteza.libs.utils.FileUtil;
import com.evteza.lights.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

/**
 * The main screen's jobs, driven through AppJS as the page calls them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageRecorder.class)
public class MainScreenTest {
    /**
     * Every permission the screen asks for, granted together by start(true, …): Bluetooth scan,
     * advertise and connect, audio recording and audio settings, and external storage read and
     * write.
     */
    static final String[] ALL = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Controller of the screen made by the latest start(); a second start() replaces it, so a test
     * that starts twice must end the earlier screen itself, as permissionGate and the UDP test do.
     */
    ActivityController<MainActivity> screen;
    MainActivity activity;
    WebView webView;
    /**
     * The object the page reaches as AppJS; tests call its methods directly instead of running
     * script.
     */
    BaseControlWebView.JavaScriptObject js;

    @Before
    public void reset() {
        // Calls are not cleared by start(), so within a test they pile up across screens unless a
        // test clears them itself.
        PageRecorder.CALLS.clear();
    }

    @After
    public void close() {
        // Null when a test never started a screen; otherwise it ends whichever screen start() made
        // last.
        if (screen != null) {
            screen.pause().stop().destroy();
        }
    }

    /**
     * With granted false nothing is granted, so setup raises the permission request; bluetoothOn
     * sets the default adapter's state before the activity reads it.
     */
    void start(boolean granted, boolean bluetoothOn) {
        // A fresh BLE stack on this test's Bluetooth adapter.
        ReflectionHelpers.setStaticField(BleUtils.class, "inst", null);
        // Clearing the Settings singleton makes the next Settings.get() build a new one, on which
        // the next line writes.
        ReflectionHelpers.setStaticField(Settings.class, "_instance", null);
        Settings.get().set("LastBle", ""); // no light connected by an earlier test
        AppConst.SERVER_LIST_HTTPS[0] = "http://127.0.0.1:9/"; // no API server: the check fails here
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ALL);
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Added before the activity is built, so its accelerometer lookup finds a sensor and the
        // shake job can register.
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // setup() takes the activity through create, start and resume, so the WebView and its
        // interfaces exist on return.
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        activity = screen.get();
        webView = activity.findViewById(R.id.my_wv);
        // The interface the activity registered under the name AppJS, read back from the WebView
        // shadow.
        js = (BaseControlWebView.JavaScriptObject) shadowOf(webView).getJavascriptInterface("AppJS");
        // Runs main-looper work posted for up to 600 ms of looper time, so delayed start-up steps
        // finish before a test asserts.
        idle(600);
    }

    /**
     * Moves the main looper's clock ahead by ms and runs every task due by then; idle(0) runs only
     * what is already due.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits in real time for the page to receive a call starting with prefix. */
    static String page(String prefix) throws InterruptedException {
        // At most 100 rounds of 50 ms, about 5 s; it returns the first matching call in the whole
        // list, old ones included, so callers clear the list or use count() to tell a new call
        // from an earlier one.
        for (int i = 0; i < 100; i++) {
            for (String call : PageRecorder.CALLS) {
                if (call.startsWith(prefix)) {
                    return call;
                }
            }
            Thread.sleep(50);
            idle(0);
        }
        throw new AssertionError("page never got " + prefix + " in " + PageRecorder.CALLS);
    }

    /**
     * Assumes the view with that id is a TextView.
     */
    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void permissionGate() {
        // Not granted, so setup asks for permissions with REQ_PERMISSION_BT.
        start(false, true);
        ShadowActivity.PermissionsRequest req = shadowOf(activity).getLastRequestedPermission();
        assertEquals(BaseControlWebView.REQ_PERMISSION_BT, req.requestCode);
        // The third result 0 equals PERMISSION_GRANTED, so exactly one entry is denied; that one
        // denial is enough to bring up the permiss_manu dialog.
        activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED, 0});
        Dialog refused = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.permiss_manu), text(refused, R.id.content));
        // Ends this screen before the second start() replaces the controller.
        close();

        // Permissions granted but Bluetooth off: the open_bt dialog shows, and its confirm button
        // asks the system to enable Bluetooth through a result request.
        start(true, false);
        Dialog btOff = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.open_bt), text(btOff, R.id.content));
        btOff.findViewById(R.id.ensure).performClick();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void grantedGateStartsBleAndShowsANewerCachedVersion() throws Exception {
        // A cached version reply naming version 99; with the server address unreachable (see
        // start), the dialog can only come from this file.
        FileUtil.write(FileUtil.getUserCacheDir() + File.separator + "VERSION_CHECKING",
                "{\"code\":0,\"o_ret\":{\"version\":99,\"name\":\"9.9\",\"url\":\"https://example.com/app.apk\"}}");
        // The version engine as a fresh start finds it: nothing checked yet in this process.
        ReflectionHelpers.<Map<?, ?>>getStaticField(SingleHolder.class, "sEngines").clear();
        start(true, true);
        // Up to 40 rounds of 50 ms real time for a BLE scan callback to be registered, which shows
        // the granted gate started scanning.
        for (int i = 0; i < 40 && shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .getScanCallbacks().isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        Dialog version = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.new_version), text(version, R.id.title));
        version.findViewById(R.id.ensure).performClick();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        // The started intent may wrap the view intent in EXTRA_INTENT, as a chooser does, or be
        // the view intent itself; either way its data must be the cached download address.
        Intent view = sent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Uri.parse("https://example.com/app.apk"), (view == null ? sent : view).getData());
    }

    @Test
    public void udpAgentReachesThePeerAndItsReplyReachesThePage() throws Exception {
        // The UDP relay service runs before the screen starts and is destroyed in the finally
        // block even when an assertion fails.
        ServiceController<DdpService> ddp = Robolectric.buildService(DdpService.class).create().startCommand(0, 1);
        start(true, true);
        // Bound to an ephemeral loopback port; the 5 s timeout makes a lost packet fail receive
        // instead of hanging the test.
        try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            peer.setSoTimeout(5000);
            byte[] cmd = {1, 2, 3, 4, 5};
            // The command travels base64-encoded, as the page sends it; idle(0) then runs any send
            // that was posted to the main looper.
            js.udpAgent("127.0.0.1", peer.getLocalPort(), new String(Base64.encode(cmd)));
            idle(0);
            DatagramPacket got = new DatagramPacket(new byte[64], 64);
            peer.receive(got);
            // All five bytes arrive unchanged, checked by length and by the middle byte.
            assertEquals(5, got.getLength());
            assertEquals(3, got.getData()[2]);
            // Replies to the address the command came from, so the relay's own socket receives it.
            peer.send(new DatagramPacket(new byte[]{9, 8, 7}, 3, got.getSocketAddress()));
            String call = page("udpRecv(");
            // The reply reaches the page with the peer's port and then the three bytes
            // base64-encoded as the last argument.
            assertTrue(call, call.endsWith("," + peer.getLocalPort() + ",'CQgH')"));

            // A stopped screen hears no more; the screen started after it does.
            ActivityController<MainActivity> stopped = screen.pause().stop();
            start(true, true);
            // Clears the first reply so the count below sees only calls made after the second
            // screen started.
            PageRecorder.CALLS.clear();
            peer.send(new DatagramPacket(new byte[]{9, 8, 7}, 3, got.getSocketAddress()));
            page("udpRecv(");
            // Exactly one delivery shows that the stopped screen passed nothing on and only the
            // new screen did.
            assertEquals(1, count("udpRecv("));
            stopped.destroy();
        } finally {
            ddp.destroy();
        }
    }

    @Test
    public void ssidShakeAndBackKeyReachThePage() throws Exception {
        start(true, true);
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // Asked while the Wi-Fi info still has its default SSID; the check below requires that
        // this callback never reaches the page.
        js.ssid("offWifi");
        idle(0);
        shadowOf(wifi.getConnectionInfo()).setSSID("HomeNet");
        js.ssid("onSsid");
        // Once an SSID is set, the callback gets it as a double-quoted string argument.
        assertEquals("onSsid(\"HomeNet\")", page("onSsid"));
        assertEquals(PageRecorder.CALLS.toString(), 0, count("offWifi"));

        js.startShake();
        SensorManager sm = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor acc = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Readings alternate between rest and a large jolt on every axis, with 150 ms of real time
        // between events.
        float[][] moves = {{0, 0, 0}, {10, 10, 10}, {0, 0, 0}, {10, 10, 10}};
        for (float[] m : moves) {
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc).setValues(m).build());
            Thread.sleep(150);
        }
        assertTrue(page("onShake(").startsWith("onShake("));

        // Two back presses give exactly one backKeyPressed() call on the page.
        activity.onBackPressed();
        activity.onBackPressed();
        idle(0);
        assertEquals(1, PageRecorder.CALLS.stream().filter("backKeyPressed()"::equals).count());
    }

    static String b64(byte[] data) {
        return new String(Base64.encode(data));
    }

    /**
     * Counts every recorded call starting with prefix since the list was last cleared.
     */
    static long count(String prefix) {
        return PageRecorder.CALLS.stream().filter(c -> c.startsWith(prefix)).count();
    }

    @Test
    public void bleJobsThroughAppJs() throws Exception {
        LightPeer peer = new LightPeer();
        // The last two numbers before the final argument reach the page as the final two values of
        // ble_online, here 16 and 8.
        peer.advertise("DN0001AA", -60, 16, 8, 0);
        peer.advertise("XL0002BB", -70, 32, 16, 0x13);
        start(true, true);
        assertEquals("ble_online(\"DN0001AA\",\"\",-60, 0, false, 16, 8)", page("ble_online(\"DN0001AA\""));
        page("ble_online(\"XL0002BB\"");
        JSONArray list = JSONArray.parseArray(js.bleList());
        assertEquals(2, list.size());
        // The list's order is not fixed, so the XL0002BB entry is picked by its devId.
        JSONObject xl = list.getJSONObject(list.getJSONObject(0).getString("devId").equals("XL0002BB") ? 0 : 1);
        assertEquals(32, xl.getIntValue("width"));
        assertEquals("leader", xl.getString("role"));

        js.connectToDevice("XL0002BB");
        assertEquals("ble_ready(\"XL0002BB\")", page("ble_ready("));
        assertEquals("XL0002BB", js.getConnBle());
        // Asking again repeats ble_ready, making two for that light.
        js.checkBleReady();
        idle(0);
        assertEquals(2, count("ble_ready(\"XL0002BB\")"));

        // Waits for the light's first write on ddpW, so the agent command below becomes the second
        // write, index 1.
        FileCacheTest.await("effect list request", () -> peer.ddpW.size() == 1);
        byte[] cmd = new byte[300];
        // Byte values wrap as i*7 passes 127; for example i=40 gives 280, stored as 24.
        for (int i = 0; i < cmd.length; i++) cmd[i] = (byte) (i * 7);
        js.bleAgent(b64(cmd));
        js.bleAgentBuff(16, b64(new byte[]{1, 2, 3}));
        js.bleUpload(b64(new byte[]{4, 5}));
        FileCacheTest.await("writes", () -> peer.ddpW.size() == 2 && !LightPeer.payloadWrites(peer.binW).isEmpty()
                && peer.upW.size() == 1);
        // The command fills bytes 4 to 303 of the second ddpW write, after four bytes placed ahead
        // of it.
        assertArrayEquals(cmd, Arrays.copyOfRange(peer.ddpW.get(1), 4, 304));
        // The buffered agent bytes also start at offset 4 of the first payload write on binW.
        assertArrayEquals(new byte[]{1, 2, 3}, Arrays.copyOfRange(LightPeer.payloadWrites(peer.binW).get(0), 4, 7));
        // Upload bytes reach upW as the page gave them, with nothing added.
        assertArrayEquals(new byte[]{4, 5}, peer.upW.get(0));

        // A ddp message built from type 2103 and a DeviceInfoNotify; the page gets the whole
        // message base64-encoded in bleRecv.
        byte[] info = LightPeer.ddp(2103, P2P.DeviceInfoNotify.newBuilder().setEffnum(2).build());
        peer.notify(peer.ddpN, 5, info, 100);
        assertEquals("bleRecv('" + b64(info) + "')", page("bleRecv("));
        // getDeviceInfo sends the same stored message to the page again, making two identical
        // calls.
        js.getDeviceInfo("XL0002BB");
        idle(0);
        assertEquals(2, count("bleRecv('" + b64(info) + "')"));
        // A notification on binN reaches the page as ble_sync with 0 and the base64 payload.
        peer.notify(peer.binN, 6, new byte[]{9, 9, 9, 9, 9}, 100);
        assertEquals("ble_sync(0,'" + b64(new byte[]{9, 9, 9, 9, 9}) + "')", page("ble_sync("));

        // Rescanning must report DN0001AA again, so its count has to grow past the value taken
        // here.
        long dn = count("ble_online(\"DN0001AA\"");
        js.startscan("XL0002BB");
        FileCacheTest.await("rescan", () -> count("ble_online(\"DN0001AA\"") > dn);
        js.bleDisconnect("XL0002BB");
        assertEquals("ble_offline(\"XL0002BB\")", page("ble_offline(\"XL0002BB\")"));
        assertEquals("", js.getConnBle());
    }

    @Test
    @Config(shadows = {PageRecorder.class, MicrophoneTest.Mic.class})
    public void musicAndMicrophoneJobsThroughAppJs() throws Exception {
        // Two songs, each 4000 ms, are put in a fake media store; the same store is shut in the
        // finally block.
        FakeMediaProvider store = Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
        for (int i = 0; i < 2; i++) {
            ContentValues v = new ContentValues();
            v.put(MediaStore.Audio.Media.DISPLAY_NAME, "song" + i + ".mp3");
            v.put(MediaStore.Audio.Media.TITLE, "Song " + i);
            v.put(MediaStore.Audio.Media.DURATION, 4000);
            v.put(MediaStore.Audio.Media.IS_MUSIC, 1);
            XApp.self().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
        }
        // MediaService starts before the screen so the music jobs have a running service.
        ServiceController<MediaService> music = Robolectric.buildService(MediaService.class).create().startCommand(0, 1);
        LightPeer peer = new LightPeer();
        peer.advertise("DN0001AA", -60, 16, 8, 0);
        start(true, true);
        // The only advertised light becomes ready without any connect call from the test.
        page("ble_ready(\"DN0001AA\")");
        try {
            JSONArray songs = JSONArray.parseArray(js.musicLocalList());
            assertEquals(2, songs.size());
            assertEquals("Song 1", songs.getJSONObject(1).getString("name"));
            String[] paths = new String[2];
            for (int i = 0; i < 2; i++) {
                paths[i] = songs.getJSONObject(i).getString("uri");
                new File(paths[i]).getParentFile().mkdirs();
                Files.write(new File(paths[i]).toPath(), new byte[]{(byte) i, 1, 2});
                // Tells the MediaPlayer shadow that each path plays for 4000 ms.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(paths[i]), new ShadowMediaPlayer.MediaInfo(4000, 0));
            }
            assertArrayEquals(new byte[]{1, 1, 2}, bytes(load("local://music/1").getData()));

            js.setMusicModeId(5);
            js.musicStart(paths[1], 64, 5);
            // The start callback carries the 4000 ms duration and an empty name.
            assertEquals("musicCB({'op':'start', 'duration':4000,'name':\"\"})", page("musicCB("));
            // A data capture on the visualizer shadow, using zeroed 128-byte arrays, sends FFT
            // text to the page and a 134-byte frame to the light.
            ShadowVisualizer vis = MusicTest.visualizer(new byte[128], new byte[128]);
            vis.triggerDataCapture();
            assertTrue(page("music_fft('").length() > 20);
            FileCacheTest.await("frame", () -> LightPeer.payloadWrites(peer.binW).stream().anyMatch(p -> p.length == 134));
            // Frames are picked out of other binW payload writes by their 134-byte length.
            byte[] frame = LightPeer.payloadWrites(peer.binW).stream().filter(p -> p.length == 134).findFirst().get();
            assertEquals(16, frame[3]);
            assertEquals(5, frame[5]);

            // With no looper time passed since start, the position after pausing is 0.
            js.musicPause();
            idle(0);
            assertEquals(0, js.musicCurrentPos());
            js.musicPlay();
            js.musicSetPos(2000);
            js.musicSetMute(true);
            idle(0);
            assertEquals(2000, js.musicCurrentPos());
            // Two more seconds of looper time carry playback from 2000 ms to the 4000 ms end,
            // which sends the end callback.
            idle(2000);
            assertEquals("musicCB({'op':'end'})", page("musicCB({'op':'end'"));
            js.musicStop();

            // Clears the music frames so the wait below can only be met by microphone frames.
            peer.binW.clear();
            js.startMicrophone();
            // Microphone frames are also 134 bytes long and carry 1 at byte 4.
            FileCacheTest.await("mic frame", () -> LightPeer.payloadWrites(peer.binW).stream().anyMatch(p -> p.length == 134 && p[4] == 1));
            js.stopMicrophone();
        } finally {
            music.destroy();
            store.shutdown();
        }
    }

    WebResourceResponse load(String url) {
        WebResourceRequest req = ReflectionHelpers.createDelegatingProxy(WebResourceRequest.class, new Object() {
            public Uri getUrl() {
                return Uri.parse(url);
            }
        });
        return shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, req);
    }

    static byte[] bytes(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Reads until read returns 0 or less, then returns everything collected.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** The page's callback for a picture: the local:// address it got, and what that serves. */
    byte[] pictureFor(String cb) throws Exception {
        String call = page(cb + "(");
        // The address lies between the first and last single quotes of the callback call.
        String uri = call.substring(call.indexOf("'") + 1, call.lastIndexOf("'"));
        assertTrue(uri, uri.startsWith("local://takephoto/"));
        byte[] jpeg = bytes(load(uri).getData());
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the served bytes must be a JPEG.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        return jpeg;
    }

    @Test
    public void photoAndAlbumPictureGoToThePageAsALocalResource() throws Exception {
        start(true, true);
        js.startCamera("onPhoto");
        idle(0);
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // The camera result carries an 8 by 8 bitmap in the data extra.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        pictureFor("onPhoto");

        FakeMediaProvider store = Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.DISPLAY_NAME, "red.png");
        Uri image = XApp.self().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        // The store fills in a file path for the new image, and the red PNG is written to that
        // path.
        android.database.Cursor c = XApp.self().getContentResolver().query(image,
                new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        c.moveToFirst();
        File file = new File(c.getString(0));
        c.close();
        file.getParentFile().mkdirs();
        Bitmap red = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        red.eraseColor(0xFFFF0000);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        js.startAlbum("onAlbum");
        idle(0);
        ShadowActivity.IntentForResult album = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, album.intent.getAction());
        // The album result gives the store's content Uri, whose file path points to the PNG.
        shadowOf(activity).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(image));
        pictureFor("onAlbum");
        store.shutdown();

        // A picked image whose file path column is empty, as newer Android gives; no file, no picture.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Uri picked = Uri.parse("content://com.example.photos/1");
        // A cursor that reports one row and null for every column, so the picked image has no file
        // path.
        shadowOf(activity.getContentResolver()).setCursor(picked, new BaseCursor() {
            public boolean moveToFirst() { return true; }
            public int getColumnIndex(String column) { return 0; }
            public String getString(int column) { return null; }
            public void close() { }
        });
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The Uri's stream holds real PNG bytes; with invalid image data disallowed, the picture
        // can only come from decoding this stream.
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        js.startAlbum("onPicked");
        idle(0);
        album = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(picked));
        pictureFor("onPicked");
    }

    @Test
    public void localResourcesAnswerWhileFilesAreMissing() throws Exception {
        FileCache.CDN = "http://127.0.0.1:1"; // no file server: every download fails
        start(true, true);
        // A missing script is served as an empty function, and a missing image as a GIF.
        assertEquals("function empty(){}", new String(bytes(load("local://js/missing.js").getData())));
        byte[] gif = bytes(load("local://images/amx/0/5.gif").getData());
        assertEquals("GIF8", new String(gif, 0, 4));
        // Missing effect and music resources answer 404, and checkCached reports NONE.
        assertEquals(404, load("local://effect/abc").getStatusCode());
        assertEquals(404, load("local://music/0").getStatusCode());
        assertEquals("NONE", js.checkCached());

        File cached = new File(XApp.self().getExternalCacheDir(), "js/app.js");
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), "var a=1;".getBytes());
        assertEquals("var a=1;", new String(bytes(load("local://js/app.js").getData())));
        // clearCache deletes the file once the main looper runs its posted work.
        js.clearCache();
        idle(0);
        assertFalse(cached.exists());
    }

    @Test
    public void namesWithAQuoteReachThePageAsTheyAre() throws Exception {
        // The apostrophe in the name reaches the page unchanged inside a double-quoted argument.
        new LightPeer().advertise("DN'0001AA", -60, 16, 8, 0);
        start(true, true);
        assertEquals("ble_online(\"DN'0001AA\",\"\",-60, 0, false, 16, 8)", page("ble_online("));
        Song song = new Song();
        song.song = "Rock'n'Roll";
        song.duration = 4000;
        // Sending event 11070 with a Song yields the start callback; the name keeps its
        // apostrophes inside double quotes.
        XApp.sendEvent(11070, song);
        assertEquals("musicCB({'op':'start', 'duration':4000,'name':\"Rock'n'Roll\"})", page("musicCB("));
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi.getConnectionInfo()).setSSID("Bob's Net");
        js.ssid("onSsid");
        assertEquals("onSsid(\"Bob's Net\")", page("onSsid"));
    }

    @Test
    public void thePageKeepsToTheAppsOwnSiteAndTheShakeSensorRestsWhilePaused() {
        start(true, true);
        // The page may not load mixed content, and an outside https address is kept out of the
        // WebView.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.com/"));
        // With activity checks on, startActivity throws when no app resolves the intent; openUrl
        // must survive that without crashing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        js.openUrl("https://example.com/help"); // no app here opens it: nothing happens

        SensorManager sm = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // The screen drops its sensor listener on pause and registers it again on resume.
        screen.pause();
        assertFalse(shadowOf(sm).hasListener(activity));
        screen.resume();
        assertTrue(shadowOf(sm).hasListener(activity));
    }

    @Test
    public void openUrlAndFileChooserStartTheirScreens() {
        start(true, true);
        // The help address is opened through an intent that either carries the address itself or
        // wraps it.
        js.openUrl("https://example.com/help");
        Intent sent = shadowOf(activity).getNextStartedActivity();
        Intent view = sent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Uri.parse("https://example.com/help"), (view == null ? sent : view).getData());

        // A one-slot array, because the lambda below can only capture an effectively final local.
        Uri[][] chosen = new Uri[1][];
        ValueCallback<Uri[]> cb = uris -> chosen[0] = uris;
        // Minimal chooser parameters: open mode, images only, no capture; the rest return null or
        // false.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() {
                return MODE_OPEN;
            }

            public String[] getAcceptTypes() {
                return new String[]{"image/*"};
            }

            public boolean isCaptureEnabled() {
                return false;
            }

            public CharSequence getTitle() {
                return null;
            }

            public String getFilenameHint() {
                return null;
            }

            public Intent createIntent() {
                return null;
            }
        };
        // The chooser is handled, and an ACTION_CHOOSER request is started for a result.
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, cb, params));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Uri file = Uri.parse("content://files/7");
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
        // The picked Uri reaches the page's callback as a one-element array.
        assertArrayEquals(new Uri[]{file}, chosen[0]);
    }

    @Test
    public void updateWithNoAppForTheAddressLeavesTheScreenUp() {
        start(true, true);
        // With no app able to open the address, confirming the update must leave the activity
        // running.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.showVersionDialog(new VersionInfo("{\"code\":0,\"o_ret\":{\"url\":\"https://example.com/app.apk\"}}"));
        ShadowDialog.getLatestDialog().findViewById(R.id.ensure).performClick();
        assertFalse(activity.isFinishing());
    }
}
