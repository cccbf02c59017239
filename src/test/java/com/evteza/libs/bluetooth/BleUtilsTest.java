/*
 * Drives the BLE singleton from BleUtils.getInstance() against lights scripted by LightPeer. The
 * callback set in setUp records its reports into synchronized lists: devices found, ids gone
 * offline, connect and disconnect events, and received data. Event 11044 is recorded into bin. The
 * test thread polls these lists with await or after fixed sleeps, because scanning, connecting and
 * writing run on other threads. Before each test, setUp clears the Settings and BleUtils
 * singletons so no device list, remembered light or link carries over. tearDown stops the service.
 */
package com.evteza.libs.bluetooth;

import static com.evteza.libs.utils.FileCacheTest.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Message;

import com.evteza.libs.Settings;
import com.evteza.libs.XApp;
import com.evteza.libs.beans.DeviceBean;
import com.evteza.libs.ddp.DdpMessage;
import com.evteza.libs.ddp.DdpPacket;
import com.evteza.libs.ddp.P2P;
import com.evteza.libs.utils.FileCacheTest;
import com.evteza.lights.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * The BLE jobs through BleUtils.getInstance(), as the app calls it, against Robolectric's Bluetooth
 * shadows: a scripted GATT peer offers the light's service, logs what the app writes and notifies
 * what a light sends.
 */
@RunWith(RobolectricTestRunner.class)
public class BleUtilsTest {
    /**
     * These lists are synchronized because callbacks add to them from BleUtils threads while the
     * test thread reads them.
     */
    final List<MyBTDevice> online = Collections.synchronizedList(new ArrayList<>());
    final List<String> offline = Collections.synchronizedList(new ArrayList<>());
    final List<String> events = Collections.synchronizedList(new ArrayList<>());
    final List<byte[]> recv = Collections.synchronizedList(new ArrayList<>());
    /**
     * Holds a copy made with Message.obtain(m), so the test keeps its own Message and not the one
     * passed to the listener.
     */
    final List<Message> bin = Collections.synchronizedList(new ArrayList<>());
    final LightPeer peer = new LightPeer();
    /**
     * Aliases the peer's logs of what the app wrote to the DDP, binary and upload characteristics,
     * one entry per setValue.
     */
    final List<byte[]> ddpW = peer.ddpW, binW = peer.binW, upW = peer.upW;
    BleUtils ble;

    @Before
    public void setUp() {
        // Bluetooth is switched on in the shadow adapter before the instance is built.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Clears the Settings singleton so Settings.get() builds a fresh one, and resets the
        // remembered last device for every test.
        ReflectionHelpers.setStaticField(Settings.class, "_instance", null);
        Settings.get().set("LastBle", "");
        // With inst cleared, getInstance() builds a new instance instead of returning the previous
        // test's one.
        BleUtils.inst = null;
        ble = BleUtils.getInstance();
        ble.setFilter(new MainActivity());
        ble.setCallback(new BleCallBack() {
            public void ble_online(MyBTDevice dev) { online.add(dev); }
            public void ble_recv(byte[] data) { recv.add(data); }
            public void ble_offline(String id) { offline.add(id); }
            public void ble_connect(DeviceBean bean) { events.add("connect " + bean.deviceId); }
            public void ble_disConnect(String id) { events.add("disconnect " + id); }
        });
        // The binary test reads the rejoined data from this event: arg1 carries the type given to
        // sendBinData and obj carries the bytes.
        XApp.self().getEventController().addUIEventListener(11044, m -> bin.add(Message.obtain(m)));
    }

    @After
    public void tearDown() {
        ble.stopService();
        BleUtils.inst = null;
    }

    /** A one-packet DDP write as the peer got it: its message. */
    static DdpMessage written(byte[] packet) {
        // packet[1] is the packet count, as LightPeer.notify lays out the header. Bytes 4 onward
        // hold the encoded DDP message.
        assertEquals(1, packet[1]);
        return DdpPacket.decode(Arrays.copyOfRange(packet, 4, packet.length));
    }

    void connectToDn() throws Exception {
        // Two lights are advertised, so the connection comes from the explicit connectTo and not
        // from the lone-device auto-connect tested below.
        peer.advertise("DN0001AA", -60, 16, 8, 0);
        peer.advertise("XL0002BB", -60, 32, 16, 0);
        ble.startService();
        await("seen", () -> online.size() >= 2);
        ble.connectTo("DN0001AA");
        await("connected", () -> events.contains("connect DN0001AA"));
    }

    @Test
    public void scanReportsDnAndXlDevicesWithTheirSize() throws Exception {
        peer.advertise("DN0001AA", -60, 16, 8, 0);
        peer.advertise("XL0002BB", -70, 32, 16, 0);
        peer.advertise("AB0003CC", -50, 8, 8, 0);
        ble.startService();
        await("two online", () -> online.size() >= 2);
        // The pause lets any further reports arrive before the exact count is asserted, so a third
        // device such as AB0003CC would be caught.
        Thread.sleep(300);
        assertEquals(2, online.size());
        for (MyBTDevice d : online) {
            boolean dn = d.sn.equals("DN0001AA");
            assertTrue(d.sn, dn || d.sn.equals("XL0002BB"));
            assertEquals(dn ? 16 : 32, d.mfd.width);
            assertEquals(dn ? 8 : 16, d.mfd.height);
        }
        assertEquals(2, ble.getDeviceList().size());
    }

    @Test
    public void scanRejectsWeakOrMisnamedDevicesReadsModeAndDropsThoseUnseenFor15s() throws Exception {
        peer.advertise("DN0004DD", -95, 1, 1, 0);
        peer.advertise("XL0005EE", -94, 1, 1, 0x13);
        peer.advertise("dn0006ff", -60, 1, 1, 0x23);
        peer.advertise("DN007", -60, 1, 1, 0);
        peer.advertise(" DN0008", -60, 1, 1, 0);
        ble.startService();
        await("two online", () -> online.size() >= 2);
        Thread.sleep(300);
        Map<String, MyBTDevice> seen = new HashMap<>();
        for (MyBTDevice d : online) seen.put(d.sn, d);
        assertEquals(Set.of("XL0005EE", "dn0006ff"), seen.keySet());
        // Mode byte 0x13 gives a leader and 0x23 gives a non-leader, both with runMode 3.
        assertTrue(seen.get("XL0005EE").mfd.isLeader);
        assertEquals(3, seen.get("XL0005EE").mfd.runMode);
        assertFalse(seen.get("dn0006ff").mfd.isLeader);
        assertEquals(3, seen.get("dn0006ff").mfd.runMode);

        // Ages the records by hand: 16 s is past the 15 s limit, while 10 s plus the 2.5 s sleep
        // stays under it, so only XL0005EE goes offline.
        seen.get("XL0005EE").lastOnlineTime -= 16000;
        seen.get("dn0006ff").lastOnlineTime -= 10000;
        Thread.sleep(2500);
        assertEquals(List.of("XL0005EE"), offline);
        assertEquals(List.of(seen.get("dn0006ff")), ble.getDeviceList());
    }

    @Test
    public void connectEnablesNotificationsAndSendsEffectRequestThenTimeSync() throws Exception {
        connectToDn();
        assertEquals("DN0001AA", ble.getCurrentDeviceId());
        for (BluetoothGattCharacteristic c : Arrays.asList(peer.ddpN, peer.binN)) {
            // The first descriptor of each notify characteristic must hold
            // ENABLE_NOTIFICATION_VALUE after connecting.
            assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, c.getDescriptors().get(0).getValue());
        }
        // The cast reaches fields of BleUtils3, the concrete type getInstance() returns here.
        assertEquals(509, ((BleUtils3) ble).MTU);
        await("effect list request", () -> ddpW.size() == 1);
        long asked = System.currentTimeMillis();
        DdpMessage req = written(ddpW.get(0));
        assertEquals(2904, req.mt);
        // The first write after connecting is message type 2904 with i1 set to 0.
        assertEquals(0, P2P.SimpleMessage.parseFrom(req.playload).getI1());

        await("time sync", () -> ddpW.size() == 2);
        // The time sync comes at least 4.5 s after the effect-list request, not straight after it.
        assertTrue(System.currentTimeMillis() - asked > 4500);
        DdpMessage sync = written(ddpW.get(1));
        assertEquals(2504, sync.mt);
        P2P.TimeSync t = P2P.TimeSync.parseFrom(sync.playload);
        // The offset is in minutes with the sign flipped. For example, a raw offset of +7,200,000
        // ms is expected as -120.
        assertEquals(-TimeZone.getDefault().getRawOffset() / 60000, t.getOffset());
        // The time is in seconds and must be within 2 s of the test clock.
        assertEquals(System.currentTimeMillis() / 1000.0, t.getTime(), 2);
        // A successful connect stores the light's id as LastBle.
        assertEquals("DN0001AA", Settings.get().getString("LastBle", ""));
    }

    @Test
    public void autoConnectsToTheLastDeviceAmongSeveral() throws Exception {
        Settings.get().set("LastBle", "XL0002BB");
        // init() is called after LastBle is written, so the fresh instance starts from the stored
        // id.
        ble.init();
        peer.advertise("DN0001AA", -60, 16, 8, 0);
        peer.advertise("XL0002BB", -60, 32, 16, 0);
        ble.startService();
        await("connected", () -> events.contains("connect XL0002BB"));
    }

    @Test
    public void autoConnectsToTheOnlyDeviceSeenInAScan() throws Exception {
        peer.advertise("DN0001AA", -60, 16, 8, 0);
        // AB0003CC is not reported, which leaves DN0001AA as the only device and triggers the
        // auto-connect.
        peer.advertise("AB0003CC", -60, 16, 8, 0);
        ble.startService();
        await("connected", () -> events.contains("connect DN0001AA"));
    }

    @Test
    public void binAndDdpDataGoOutInMtuPacketsInOrderAndRejoin() throws Exception {
        connectToDn();
        await("effect list request", () -> ddpW.size() == 1);
        byte[] data = new byte[600];
        // Each byte follows the pattern i*13, so a reordered or shifted chunk breaks the final
        // comparison.
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 13);
        ble.sendBinData(data, 16);
        // With MTU 509 each packet carries 505 bytes, so 600 bytes become two packets of 505 and
        // 95. payloadWrites skips the 4-byte heartbeats.
        await("bin packets", () -> LightPeer.payloadWrites(binW).size() == 2);
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        List<byte[]> packets = LightPeer.payloadWrites(binW);
        for (int i = 0; i < packets.size(); i++) {
            byte[] p = packets.get(i);
            assertTrue(p.length <= ((BleUtils3) ble).MTU);
            // Each header holds the message number, a count of 2, the packets still to come (1
            // then 0) and the type 16.
            assertArrayEquals(new byte[]{packets.get(0)[0], 2, (byte) (1 - i), 16}, Arrays.copyOf(p, 4));
            all.write(p, 4, p.length - 4);
        }
        assertArrayEquals(data, all.toByteArray());

        // The light sending the same packets back gives one 11044.
        peer.raw(peer.binN, packets.get(0));
        peer.raw(peer.binN, packets.get(1));
        await("11044", () -> !bin.isEmpty());
        assertEquals(16, bin.get(0).arg1);
        assertArrayEquals(data, (byte[]) bin.get(0).obj);

        // DDP: a length of exactly two packets' payload, under a new message number.
        byte[] two = Arrays.copyOf(data, 2 * (((BleUtils3) ble).MTU - 4));
        ble.sendDdpData(two);
        ble.sendUploadData(new byte[]{9, 8, 7});
        await("ddp packets", () -> ddpW.size() == 3 && upW.size() == 1);
        // DDP messages take the next number after the binary message, so both kinds share one
        // counter.
        assertEquals(packets.get(0)[0] + 1, ddpW.get(1)[0]);
        assertArrayEquals(new byte[]{ddpW.get(1)[0], 2, 1, 0}, Arrays.copyOf(ddpW.get(1), 4));
        assertArrayEquals(new byte[]{ddpW.get(1)[0], 2, 0, 0}, Arrays.copyOf(ddpW.get(2), 4));
        // The upload characteristic gets the bytes as they are, with no 4-byte header.
        assertArrayEquals(new byte[]{9, 8, 7}, upW.get(0));
    }

    @Test
    public void notificationsAreRejoinedKeptAndFetchTheEffects() throws Exception {
        Map<String, byte[]> files = new HashMap<>();
        files.put("/effects/m1/12/12345", new byte[]{1, 2, 3});
        files.put("/images/amx/12/12345.gif", new byte[]{4, 5});
        files.put("/images/effect/7/7_03.gif", new byte[]{6, 7});
        List<String> asked = Collections.synchronizedList(new ArrayList<>());
        List<String> saved = Collections.synchronizedList(new ArrayList<>());
        com.sun.net.httpserver.HttpServer server = FileCacheTest.serve(files, asked, saved);
        try {
            connectToDn();
            byte[] info = LightPeer.ddp(2103, P2P.DeviceInfoNotify.newBuilder().setCloudid(12345).setEffnum(2).build());
            // The first of five packets, then the light starts over under the next message number.
            byte[] part = Arrays.copyOf(new byte[]{7, 5, 4, 0}, 9);
            System.arraycopy(info, 0, part, 4, 5);
            peer.raw(peer.ddpN, part);
            // The light then resends info under message 8 in 5-byte chunks. Only this complete
            // copy must reach ble_recv, and only once.
            peer.notify(peer.ddpN, 8, info, 5);
            await("recv", () -> !recv.isEmpty());
            assertEquals(1, recv.size());
            assertArrayEquals(info, recv.get(0));
            // The last DeviceInfoNotify is kept per device id.
            assertArrayEquals(info, ble.getDeviceInfoNotify("DN0001AA"));

            // A type 1 effect with cloud id 12345 needs its effect file and gif. A type 3 effect
            // with cid 7 and id 3 needs the gif named 7_03.
            peer.notify(peer.ddpN, 9, LightPeer.ddp(2904, P2P.EffectList.newBuilder()
                    .addEffects(P2P.EffectInfo.newBuilder().setCid(12345).setType(1))
                    .addEffects(P2P.EffectInfo.newBuilder().setCid(7).setId(3).setType(3)).build()), 20);
            await("saved", () -> saved.size() == 3);
            assertEquals(Set.of("12345.eff", "12345.gif", "7_03.gif"), Set.copyOf(saved));
            String dir = XApp.self().getExternalCacheDir().getAbsolutePath();
            assertEquals(2, new File(dir + "/images/amx/12/12345.gif").length());
            assertEquals(2, new File(dir + "/images/effect/7/7_03.gif").length());
            // The effect file from /effects/m1/12/12345 is stored flat as effects/12345.eff, while
            // the gifs keep their server paths.
            assertEquals(3, new File(dir + "/effects/12345.eff").length());
        } finally {
            // Stopping the server in finally frees it even when an await fails.
            server.stop(0);
        }
    }

    @Test
    public void forceScanRunsWhileConnectedAndDisconnectDropsTheLink() throws Exception {
        connectToDn();
        // While connected the scan thread waits rather than spinning.
        ThreadMXBean mx = ManagementFactory.getThreadMXBean();
        long id = ((BleUtils3) ble).scanThread.getId(), cpu = mx.getThreadCpuTime(id);
        Thread.sleep(1000);
        // getThreadCpuTime counts nanoseconds, so the scan thread may use under 0.2 s of CPU in
        // one second of waiting.
        assertTrue(mx.getThreadCpuTime(id) - cpu < 200_000_000L);

        long xl = seen("XL0002BB");
        ble.startForceScan("DN0001AA");
        // A rise in the count of XL0002BB reports shows a new scan ran while DN0001AA stayed
        // connected.
        await("rescanned", () -> seen("XL0002BB") > xl);
        assertEquals("DN0001AA", ble.getCurrentDeviceId());

        ble.disConnect("DN0001AA");
        // The wait checks both the callback and the shadow client, because either can finish
        // first.
        await("disconnected", () -> events.contains("disconnect DN0001AA") && !shadowOf(peer.gatt).isConnected());
        assertNull(ble.getCurrentDeviceId());
        assertTrue(ble.getDeviceList().stream().noneMatch(d -> d.sn.equals("DN0001AA")));
    }

    @Test
    public void aStalledConnectRetriesOnAFreshClientThroughARescanAndThenDoesADisconnectAskedMeanwhile() throws Exception {
        // With hold set, the connect is never answered and the light keeps advertising.
        peer.hold = true;
        peer.advertise("DN0001AA", -60, 16, 8, 0);
        ble.startService();
        await("seen", () -> seen("DN0001AA") == 1);
        ble.connectTo("DN0001AA");
        await("first client", () -> peer.gatt != null);
        BluetoothGatt first = peer.gatt;
        // A stalled connect is retried on a new client, and the first one must be closed by then.
        await("second client", () -> peer.gatt != first);
        assertTrue(shadowOf(first).isClosed());
        // The scan restarted during the second wait sees the light, still advertising, again.
        await("seen again", () -> seen("DN0001AA") == 2);
        MyBTDevice md = ((BleUtils3) ble).deviceMaps.get("DN0001AA");
        // The device record stays in STATE_CONNECTING and points at the newest client.
        assertEquals(BleUtils3.STATE_CONNECTING, md.state);
        assertSame(peer.gatt, md.gatt);

        ble.disConnect("DN0001AA");
        // The disconnect is asked before the connect is answered. Once it connects, the link must
        // still be dropped, with the connect event reported first.
        peer.answer.run();
        await("disconnected", () -> events.contains("disconnect DN0001AA") && !shadowOf(peer.gatt).isConnected());
        assertEquals("connect DN0001AA", events.get(0));
        assertNull(ble.getCurrentDeviceId());
    }

    @Test
    public void aRefusedWriteDoesNotStopTheQueueAndQueuedDataStaysWithItsLink() throws Exception {
        connectToDn();
        await("effect list request", () -> ddpW.size() == 1);
        // Makes the shadow's write call return 1, the result this test treats as a refused write.
        // The peer still logs it because setValue runs first.
        shadowOf(peer.gatt).setWriteCharacteristicResult(1);
        ble.sendDdpData(new byte[]{1, 2, 3});
        await("refused write", () -> ddpW.size() == 2);
        shadowOf(peer.gatt).setWriteCharacteristicResult(0);
        ble.sendDdpData(new byte[]{4, 5, 6});
        await("next write", () -> ddpW.size() == 3);
        // Bytes 4 to 6 follow the 4-byte header.
        assertArrayEquals(new byte[]{4, 5, 6}, Arrays.copyOfRange(ddpW.get(2), 4, 7));

        // Data queued behind a write awaiting its answer is dropped when the app switches lights.
        ((BleUtils3) ble).mWriteState = BleUtils3.WRITE_ING;
        ble.sendDdpData(new byte[]{7, 8, 9});
        ble.connectTo("XL0002BB");
        await("XL asked for its effects", () -> ddpW.size() >= 4);
        // The fourth write is the XL light's effect-list request, not the 7, 8, 9 queued for the
        // old link.
        assertEquals(2904, written(ddpW.get(3)).mt);
    }

    @Test
    public void scanThreadOutlivesBluetoothSwitchedOffDuringAScan() throws Exception {
        peer.advertise("DN0001AA", -60, 16, 8, 0);
        peer.advertise("XL0002BB", -60, 32, 16, 0);
        ble.startService();
        await("seen", () -> online.size() >= 2);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Thread.sleep(3500);
        // The sleep spans at least one scan round with the adapter off, and the scan thread must
        // survive it.
        assertTrue(((BleUtils3) ble).scanThread.isAlive());
    }

    long seen(String sn) {
        // Copies the list first, because streaming a synchronized list directly while callbacks
        // add to it is not guarded by its lock.
        return new ArrayList<>(online).stream().filter(d -> d.sn.equals(sn)).count();
    }
}
