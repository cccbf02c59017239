package com.evteza.libs.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import com.evteza.libs.ddp.DdpMessage;
import com.evteza.libs.ddp.DdpPacket;
import com.evteza.libs.ddp.ExtHeader;
import com.google.protobuf.MessageLite;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Scripted lights on Robolectric's Bluetooth shadows: they advertise, offer the light's service
 * when connected to, log what the app writes and notify what a light sends.
 */
public class LightPeer {
    public final List<byte[]> ddpW = Collections.synchronizedList(new ArrayList<>());
    public final List<byte[]> binW = Collections.synchronizedList(new ArrayList<>());
    public final List<byte[]> upW = Collections.synchronizedList(new ArrayList<>());
    public BluetoothGatt gatt;
    public BluetoothGattCharacteristic ddpN, binN;
    /** While set, a connect goes unanswered (and the light keeps advertising) until answer runs. */
    public boolean hold;
    public Runnable answer;
    int macs;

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
     * stops advertising (unless held).
     */
    public void advertise(String name, int rssi, int w, int h, int mode) {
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
            answer = () -> {
                ReflectionHelpers.<Set<ScanResult>>getField(scanner, "scanResults").remove(r);
                shadowOf(g).addDiscoverableService(s);
                shadowOf(g).notifyConnection(d.getAddress());
            };
            if (!hold) answer.run();
        });
    }

    /** The light's side of a notification: data cut into chunks behind the 4-byte BLE header. */
    public void notify(BluetoothGattCharacteristic c, int msn, byte[] data, int chunk) {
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

    public void raw(BluetoothGattCharacteristic c, byte[] packet) {
        c.setValue(packet);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
    }

    /** A DDP message with an ext header, as a light sends it. */
    public static byte[] ddp(int mt, MessageLite body) {
        DdpMessage m = new DdpMessage();
        m.isExt = true;
        m.extHeader = new ExtHeader();
        m.extHeader.flag = 0xF0;
        m.extHeader.mt = mt;
        m.playload = body.toByteArray();
        return DdpPacket.encode(m);
    }

    /** The writes that carry data (the 4-byte heartbeats left out). */
    public static List<byte[]> payloadWrites(List<byte[]> log) {
        List<byte[]> out = new ArrayList<>();
        for (byte[] p : new ArrayList<>(log)) if (p.length > 4) out.add(p);
        return out;
    }
}
