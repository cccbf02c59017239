package com.evteza.lights.airkiss;

import com.evteza.libs.Settings;
import com.evteza.libs.XApp;
import com.evteza.libs.event.EventDispatcherEnum;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Sends a Wi-Fi network's name and password to a light by AirKiss: each field is carried in the
 * length of one UDP datagram sent to BROADCAST:10001, round after round, until the light answers on
 * port 10000 with the random byte, TIMEOUT passes or cancel() is called. Ends with one event:
 * AIRKISS_SUCCESS (the light's address), AIRKISS_TIMEOUT, AIRKISS_ERROR or AIRKISS_CANCEL.
 */
class AirkissSender extends Thread {
    /**
     * Where the datagrams go: the JVM setting airkiss.broadcast (e.g. 127.0.0.1 for a stand-in
     * light), else the broadcast address.
     */
    static String BROADCAST = System.getProperty("airkiss.broadcast", "255.255.255.255");
    /** Milliseconds of sending before AIRKISS_TIMEOUT. */
    static long TIMEOUT = 60000;
    /** Settings group of the last network a light accepted. */
    static final String LAST_AP = "airkiss";

    private final String ssid, password;
    private final byte random = (byte) new Random().nextInt(256);
    private final int[] round;
    private volatile boolean cancelled;

    AirkissSender(String ssid, String password) {
        this.ssid = ssid;
        this.password = password;
        round = encode(ssid.getBytes(StandardCharsets.UTF_8), password.getBytes(StandardCharsets.UTF_8));
    }

    /** Stops sending; the thread has ended and sent AIRKISS_CANCEL (or its result) on return. */
    void cancel() {
        cancelled = true;
        try {
            join();
        } catch (InterruptedException e) {
        }
    }

    /** One round of fields: guide, magic, prefix and sequence, each repeated. */
    private int[] encode(byte[] s, byte[] p) {
        byte[] data = new byte[p.length + 1 + s.length];
        System.arraycopy(p, 0, data, 0, p.length);
        data[p.length] = random;
        System.arraycopy(s, 0, data, p.length + 1, s.length);
        int crcSsid = crc8(s), crcLen = crc8(new byte[]{(byte) p.length});
        List<Integer> seq = new ArrayList<>();
        for (int i = 0; i * 4 < data.length; i++) {
            byte[] chunk = new byte[1 + Math.min(4, data.length - i * 4)];
            chunk[0] = (byte) i;
            System.arraycopy(data, i * 4, chunk, 1, chunk.length - 1);
            seq.add(0x80 | crc8(chunk) & 0x7F);
            seq.add(0x80 | i);
            for (int j = 1; j < chunk.length; j++) {
                seq.add(0x100 | chunk[j] & 0xFF);
            }
        }
        List<Integer> fields = new ArrayList<>();
        repeat(fields, 50, 1, 2, 3, 4);
        repeat(fields, 20, data.length >> 4, 0x10 | data.length & 0xF, 0x20 | crcSsid >> 4, 0x30 | crcSsid & 0xF);
        repeat(fields, 20, 0x40 | p.length >> 4, 0x50 | p.length & 0xF, 0x60 | crcLen >> 4, 0x70 | crcLen & 0xF);
        for (int i = 0; i < 10; i++) {
            fields.addAll(seq);
        }
        int[] r = new int[fields.size()];
        for (int i = 0; i < r.length; i++) {
            r[i] = fields.get(i);
        }
        return r;
    }

    private static void repeat(List<Integer> to, int times, int... fields) {
        for (int i = 0; i < times; i++) {
            for (int f : fields) {
                to.add(f);
            }
        }
    }

    /** Dallas/Maxim CRC-8 (reflected polynomial 0x8C, initial value 0). */
    private static int crc8(byte[] b) {
        int crc = 0;
        for (byte x : b) {
            crc ^= x & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) != 0 ? crc >>> 1 ^ 0x8C : crc >>> 1;
            }
        }
        return crc;
    }

    @Override
    public void run() {
        int result;
        String light = null;
        long end = System.currentTimeMillis() + TIMEOUT;
        ByteBuffer filler = ByteBuffer.allocate(0x200), answer = ByteBuffer.allocate(16);
        try (DatagramChannel ch = DatagramChannel.open()) {
            ch.socket().setBroadcast(true);
            ch.socket().bind(new InetSocketAddress(10000));
            ch.configureBlocking(false);
            SocketAddress to = new InetSocketAddress(BROADCAST, 10001);
            for (int i = 0; ; i = (i + 1) % round.length) {
                if (cancelled) {
                    result = EventDispatcherEnum.AIRKISS_CANCEL;
                    break;
                }
                if (System.currentTimeMillis() > end) {
                    result = EventDispatcherEnum.AIRKISS_TIMEOUT;
                    break;
                }
                filler.clear().limit(round[i]);
                ch.send(filler, to);
                answer.clear();
                InetSocketAddress from = (InetSocketAddress) ch.receive(answer);
                if (from != null && answer.position() > 0 && answer.get(0) == random) {
                    light = from.getAddress().getHostAddress();
                    result = EventDispatcherEnum.AIRKISS_SUCCESS;
                    break;
                }
                Thread.sleep(5);
            }
        } catch (Exception e) {
            result = EventDispatcherEnum.AIRKISS_ERROR;
        }
        if (light != null) {
            Settings.get().set(LAST_AP, "ssid", ssid);
            Settings.get().set(LAST_AP, "password", password);
            Settings.get().set(LAST_AP, "light", light);
        }
        XApp.sendEvent(result, light);
    }
}
