package com.evteza.libs.bluetooth;

import static com.evteza.libs.utils.FileCacheTest.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Message;

import com.evteza.libs.Settings;
import com.evteza.libs.XApp;
import com.evteza.libs.beans.DeviceBean;
import com.evteza.libs.ddp.DdpMessage;
import com.evteza.libs.ddp.DdpPacket;
import com.evteza.libs.ddp.ExtHeader;
import com.evteza.libs.ddp.P2P;
import com.evteza.libs.utils.FileCacheTest;
import com.evteza.lights.activity.MainActivity;
import com.google.protobuf.MessageLite;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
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
import java.util.UUID;

/**
 * The BLE jobs through BleUtils.getInstance(), as the app calls it, against Robolectric's Bluetooth
 * shadows: a scripted GATT peer offers the light's service, logs what the app writes and notifies
 * what a light sends.
 */
@RunWith(RobolectricTestRunner.class)
public class BleUtilsTest {
    final List<MyBTDevice> online = Collections.synchronizedList(new ArrayList<>());
    final List<String> offline = Collections.synchronizedList(new ArrayList<>());
    final List<String> events = Collections.synchronizedList(new ArrayList<>());
    final List<byte[]> recv = Collections.synchronizedList(new ArrayList<>());
    final List<byte[]> ddpW = Collections.synchronizedList(new ArrayList<>());
    final List<byte[]> binW = Collections.synchronizedList(new ArrayList<>());
    final List<byte[]> upW = Collections.synchronizedList(new ArrayList<>());
    final List<Message> bin = Collections.synchronizedList(new ArrayList<>());
    BleUtils ble;
    BluetoothGatt gatt;
    BluetoothGattCharacteristic ddpN, binN;
    int macs;

    @Before
    public void setUp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ReflectionHelpers.setStaticField(Settings.class, "_instance", null);
        Settings.get().set("LastBle", "");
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
        XApp.self().getEventController().addUIEventListener(11044, m -> bin.add(Message.obtain(m)));
    }

    @After
    public void tearDown() {
        ble.stopService();
        BleUtils.inst = null;
    }

    BluetoothGattCharacteristic writer(String uuid, List<byte[]> log) {
        return new BluetoothGattCharacteristic(UUID.fromString(uuid), BluetoothGattCharacteristic.PROPERTY_WRITE, 0) {
            @Override
            public boolean setValue(byte[] value) {
                log.add(value.clone());
                return super.setValue(value);
            }
        };
    }

    BluetoothGattCharacteristic notifier(String uuid) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        c.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(BleUtils3.UUID_DDP_DESCRIPTOR), 0));
        return c;
    }

    /**
     * A light advertising its name and a 14-byte manufacturer block (fw, factory 0, type, width,
     * height, group, vendor, mode byte, pad). When connected to, it offers the light's service and
     * stops advertising.
     */
    void advertise(String name, int rssi, int w, int h, int mode) {
        BluetoothDevice d = ShadowBluetoothDevice.newInstance(String.format("00:11:22:33:44:%02X", ++macs));
        shadowOf(d).setName(name);
        byte[] rec = {2, 1, 6, 15, (byte) 0xFF, 0, 1, 0, 0, 0, 2, (byte) w, (byte) h, 0, 0, 0, 2, (byte) mode, 0};
        ScanResult r = new ScanResult(d, ScanRecord.parseFromBytes(rec), rssi, 0);
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        scanner.addScanResult(r);

        BluetoothGattService s = new BluetoothGattService(UUID.fromString(BleUtils3.UUID_SERVICE), 0);
        s.addCharacteristic(writer(BleUtils3.UUID_DDP_WRITER, ddpW));
        s.addCharacteristic(writer(BleUtils3.UUID_BIN_WRITER, binW));
        s.addCharacteristic(writer(BleUtils3.UUID_UPLOADER, upW));
        BluetoothGattCharacteristic dn = notifier(BleUtils3.UUID_DDP_NOTIFY), bn = notifier(BleUtils3.UUID_BIN_NOTIFY);
        s.addCharacteristic(dn);
        s.addCharacteristic(bn);
        shadowOf(d).setGattConnectionInterceptor(g -> {
            gatt = g;
            ddpN = dn;
            binN = bn;
            ReflectionHelpers.<Set<ScanResult>>getField(scanner, "scanResults").remove(r);
            shadowOf(g).addDiscoverableService(s);
            shadowOf(g).notifyConnection(d.getAddress());
        });
    }

    /** The light's side of a notification: data cut into chunks behind the 4-byte BLE header. */
    void notify(BluetoothGattCharacteristic c, int msn, byte[] data, int chunk) {
        int packs = (data.length + chunk - 1) / chunk;
        for (int i = 0; i < packs; i++) {
            byte[] p = new byte[4 + Math.min(chunk, data.length - i * chunk)];
            p[0] = (byte) msn;
            p[1] = (byte) packs;
            p[2] = (byte) (packs - i - 1);
            System.arraycopy(data, i * chunk, p, 4, p.length - 4);
            raw(c, p);
        }
    }

    void raw(BluetoothGattCharacteristic c, byte[] packet) {
        c.setValue(packet);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
    }

    static byte[] ddp(int mt, MessageLite body) {
        DdpMessage m = new DdpMessage();
        m.isExt = true;
        m.extHeader = new ExtHeader();
        m.extHeader.flag = 0xF0;
        m.extHeader.mt = mt;
        m.playload = body.toByteArray();
        return DdpPacket.encode(m);
    }

    /** A one-packet DDP write as the peer got it: its message. */
    static DdpMessage written(byte[] packet) {
        assertEquals(1, packet[1]);
        return DdpPacket.decode(Arrays.copyOfRange(packet, 4, packet.length));
    }

    List<byte[]> payloadWrites(List<byte[]> log) {
        List<byte[]> out = new ArrayList<>();
        for (byte[] p : new ArrayList<>(log)) if (p.length > 4) out.add(p);
        return out;
    }

    void connectToDn() throws Exception {
        advertise("DN0001AA", -60, 16, 8, 0);
        advertise("XL0002BB", -60, 32, 16, 0);
        ble.startService();
        await("seen", () -> online.size() >= 2);
        ble.connectTo("DN0001AA");
        await("connected", () -> events.contains("connect DN0001AA"));
    }

    @Test
    public void scanReportsDnAndXlDevicesWithTheirSize() throws Exception {
        advertise("DN0001AA", -60, 16, 8, 0);
        advertise("XL0002BB", -70, 32, 16, 0);
        advertise("AB0003CC", -50, 8, 8, 0);
        ble.startService();
        await("two online", () -> online.size() >= 2);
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
        advertise("DN0004DD", -95, 1, 1, 0);
        advertise("XL0005EE", -94, 1, 1, 0x13);
        advertise("dn0006ff", -60, 1, 1, 0x23);
        advertise("DN007", -60, 1, 1, 0);
        advertise(" DN0008", -60, 1, 1, 0);
        ble.startService();
        await("two online", () -> online.size() >= 2);
        Thread.sleep(300);
        Map<String, MyBTDevice> seen = new HashMap<>();
        for (MyBTDevice d : online) seen.put(d.sn, d);
        assertEquals(Set.of("XL0005EE", "dn0006ff"), seen.keySet());
        assertTrue(seen.get("XL0005EE").mfd.isLeader);
        assertEquals(3, seen.get("XL0005EE").mfd.runMode);
        assertFalse(seen.get("dn0006ff").mfd.isLeader);
        assertEquals(3, seen.get("dn0006ff").mfd.runMode);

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
        for (BluetoothGattCharacteristic c : Arrays.asList(ddpN, binN)) {
            assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, c.getDescriptors().get(0).getValue());
        }
        assertEquals(509, ((BleUtils3) ble).MTU);
        await("effect list request", () -> ddpW.size() == 1);
        long asked = System.currentTimeMillis();
        DdpMessage req = written(ddpW.get(0));
        assertEquals(2904, req.mt);
        assertEquals(0, P2P.SimpleMessage.parseFrom(req.playload).getI1());

        await("time sync", () -> ddpW.size() == 2);
        assertTrue(System.currentTimeMillis() - asked > 4500);
        DdpMessage sync = written(ddpW.get(1));
        assertEquals(2504, sync.mt);
        P2P.TimeSync t = P2P.TimeSync.parseFrom(sync.playload);
        assertEquals(-TimeZone.getDefault().getRawOffset() / 60000, t.getOffset());
        assertEquals(System.currentTimeMillis() / 1000.0, t.getTime(), 2);
        assertEquals("DN0001AA", Settings.get().getString("LastBle", ""));
    }

    @Test
    public void autoConnectsToTheLastDeviceAmongSeveral() throws Exception {
        Settings.get().set("LastBle", "XL0002BB");
        ble.init();
        advertise("DN0001AA", -60, 16, 8, 0);
        advertise("XL0002BB", -60, 32, 16, 0);
        ble.startService();
        await("connected", () -> events.contains("connect XL0002BB"));
    }

    @Test
    public void autoConnectsToTheOnlyDeviceSeenInAScan() throws Exception {
        advertise("DN0001AA", -60, 16, 8, 0);
        advertise("AB0003CC", -60, 16, 8, 0);
        ble.startService();
        await("connected", () -> events.contains("connect DN0001AA"));
    }

    @Test
    public void binAndDdpDataGoOutInMtuPacketsInOrderAndRejoin() throws Exception {
        connectToDn();
        await("effect list request", () -> ddpW.size() == 1);
        byte[] data = new byte[600];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 13);
        ble.sendBinData(data, 16);
        await("bin packets", () -> payloadWrites(binW).size() == 2);
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        List<byte[]> packets = payloadWrites(binW);
        for (int i = 0; i < packets.size(); i++) {
            byte[] p = packets.get(i);
            assertTrue(p.length <= ((BleUtils3) ble).MTU);
            assertArrayEquals(new byte[]{packets.get(0)[0], 2, (byte) (1 - i), 16}, Arrays.copyOf(p, 4));
            all.write(p, 4, p.length - 4);
        }
        assertArrayEquals(data, all.toByteArray());

        // The light sending the same packets back gives one 11044.
        raw(binN, packets.get(0));
        raw(binN, packets.get(1));
        await("11044", () -> !bin.isEmpty());
        assertEquals(16, bin.get(0).arg1);
        assertArrayEquals(data, (byte[]) bin.get(0).obj);

        // DDP: a length of exactly two packets' payload, under a new message number.
        byte[] two = Arrays.copyOf(data, 2 * (((BleUtils3) ble).MTU - 4));
        ble.sendDdpData(two);
        ble.sendUploadData(new byte[]{9, 8, 7});
        await("ddp packets", () -> ddpW.size() == 3 && upW.size() == 1);
        assertEquals(packets.get(0)[0] + 1, ddpW.get(1)[0]);
        assertArrayEquals(new byte[]{ddpW.get(1)[0], 2, 1, 0}, Arrays.copyOf(ddpW.get(1), 4));
        assertArrayEquals(new byte[]{ddpW.get(1)[0], 2, 0, 0}, Arrays.copyOf(ddpW.get(2), 4));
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
            byte[] info = ddp(2103, P2P.DeviceInfoNotify.newBuilder().setCloudid(12345).setEffnum(2).build());
            // The first of five packets, then the light starts over under the next message number.
            byte[] part = Arrays.copyOf(new byte[]{7, 5, 4, 0}, 9);
            System.arraycopy(info, 0, part, 4, 5);
            raw(ddpN, part);
            notify(ddpN, 8, info, 5);
            await("recv", () -> !recv.isEmpty());
            assertEquals(1, recv.size());
            assertArrayEquals(info, recv.get(0));
            assertArrayEquals(info, ble.getDeviceInfoNotify("DN0001AA"));

            notify(ddpN, 9, ddp(2904, P2P.EffectList.newBuilder()
                    .addEffects(P2P.EffectInfo.newBuilder().setCid(12345).setType(1))
                    .addEffects(P2P.EffectInfo.newBuilder().setCid(7).setId(3).setType(3)).build()), 20);
            await("saved", () -> saved.size() == 3);
            assertEquals(Set.of("12345.eff", "12345.gif", "7_03.gif"), Set.copyOf(saved));
            String dir = XApp.self().getExternalCacheDir().getAbsolutePath();
            assertEquals(2, new File(dir + "/images/amx/12/12345.gif").length());
            assertEquals(2, new File(dir + "/images/effect/7/7_03.gif").length());
            assertEquals(3, new File(dir + "/effects/12345.eff").length());
        } finally {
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
        assertTrue(mx.getThreadCpuTime(id) - cpu < 200_000_000L);

        long xl = seen("XL0002BB");
        ble.startForceScan("DN0001AA");
        await("rescanned", () -> seen("XL0002BB") > xl);
        assertEquals("DN0001AA", ble.getCurrentDeviceId());

        ble.disConnect("DN0001AA");
        await("disconnected", () -> events.contains("disconnect DN0001AA") && !shadowOf(gatt).isConnected());
        assertNull(ble.getCurrentDeviceId());
        assertTrue(ble.getDeviceList().stream().noneMatch(d -> d.sn.equals("DN0001AA")));
    }

    long seen(String sn) {
        return new ArrayList<>(online).stream().filter(d -> d.sn.equals(sn)).count();
    }
}
