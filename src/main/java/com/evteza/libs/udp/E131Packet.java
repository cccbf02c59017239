package com.evteza.libs.udp;

import com.evteza.libs.Global;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Builds E1.31 (sACN) data packets: the root, framing and DMP layers followed by the DMX data.
 */
public class E131Packet {
    private static final byte[] ACN_ID = "ASC-E1.17\0\0\0".getBytes(StandardCharsets.US_ASCII);
    private final UUID cid = UUID.randomUUID();

    /**
     * One packet carrying data for the universe, with the given sequence number.
     */
    public byte[] assembleNewE131Packet(int sequence, int universe, byte[] data) {
        int total = 126 + data.length;
        ByteBuffer b = ByteBuffer.allocate(total);
        // Root layer
        b.putShort((short) 0x0010).putShort((short) 0).put(ACN_ID);
        b.putShort((short) (0x7000 | (total - 16))).putInt(0x00000004);
        b.putLong(cid.getMostSignificantBits()).putLong(cid.getLeastSignificantBits());
        // Framing layer
        b.putShort((short) (0x7000 | (total - 38))).putInt(0x00000002);
        byte[] name = new byte[64];
        byte[] src = Global.getAppName().getBytes(StandardCharsets.UTF_8);
        System.arraycopy(src, 0, name, 0, Math.min(src.length, 63));
        b.put(name).put((byte) 100).putShort((short) 0).put((byte) sequence).put((byte) 0);
        b.putShort((short) universe);
        // DMP layer
        b.putShort((short) (0x7000 | (total - 115))).put((byte) 0x02).put((byte) 0xa1);
        b.putShort((short) 0).putShort((short) 1).putShort((short) (data.length + 1));
        b.put((byte) 0).put(data);
        return b.array();
    }
}
