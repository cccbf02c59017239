/*
 * Converts between raw buffers and DdpMessage objects. The high nibble of the first byte picks the
 * format: 0xF marks a 20-byte extended header, and anything else a 10-byte basic header. decode
 * parses the header with getHeader or getExtHeader and copies the remaining bytes as payload.
 * encode writes the header object's bytes followed by the payload. Multi-byte fields are
 * big-endian and are read with byte2int and byte4int.
 */
package com.evteza.libs.ddp;

public class DdpPacket {
    public static boolean isExtPacket(byte[] buff) {
        // 240 is 0xF0, so any first byte from 0xF0 to 0xFF counts as extended.
        return (buff[0] & 0xf0) == 240;
    }

    public static int byte2int(byte[] bytes, int start) {
        // Unsigned big-endian 16-bit value: bytes 0x01,0x02 give 258.
        return ((bytes[start] & 0xff) << 8) | ((bytes[start + 1] & 0xff));
    }

    public static int byte4int(byte[] bytes, int start) {
        // Big-endian 32-bit value; a leading byte of 0x80 or more yields a negative int.
        return ((bytes[start] & 0xff) << 24) | ((bytes[start + 1] & 0xff) << 16) | ((bytes[start + 2] & 0xff) << 8) | ((bytes[start + 3] & 0xff));
    }

    public static Header getHeader(byte[] buf) {
        if (buf.length < 10) return null;
        // First bytes of 240 or more belong to the extended format and are rejected here.
        if ((buf[0] & 0xff) >= 240) return null;
        Header header = new Header();
        header.flag = buf[0];
        header.sn = buf[1];
        header.datatype = buf[2];
        header.target = buf[3];
        header.offset = byte4int(buf, 4);
        header.psize = byte2int(buf, 8);
        return header;
    }

    public static ExtHeader getExtHeader(byte[] buf) {
        if (buf.length < 20) return null;
        if ((buf[0] & 0xff) < 240) return null;
        ExtHeader header = new ExtHeader();
        header.flag = 240;
        // The low nibble of the first byte is the version, so 0xF2 gives 2.
        header.version = buf[0] & 0xf;
        header.from = buf[1];
        header.sn = byte2int(buf, 2);
        header.length = byte2int(buf, 4);
        header.mt = byte2int(buf, 6);
        header.cid = byte4int(buf, 8);
        header.osn = byte2int(buf, 12);
        header.rcode = buf[14];
        header.ts = buf[15];
        header.csum[0] = buf[16];
        header.csum[1] = buf[17];
        return header;
    }

    /**
     * decode a ddp message from buffer
     *
     * @param buf received buffer
     * @return ddp message decoded
     */
    public static DdpMessage decode(byte[] buf) {

        if (buf.length < 10) return null;
        DdpMessage msg = new DdpMessage();
        if (isExtPacket(buf)) {
            // An extended buffer of 10 to 19 bytes passes the basic length check but fails here.
            if (buf.length < 20) return null;
            msg.isExt = true;
            msg.extHeader = getExtHeader(buf);
            msg.mt = msg.extHeader.mt;
        } else {
            msg.isExt = false;
            msg.header = getHeader(buf);
        }
        if (msg.isExt) {
            // The payload is everything after the header, so a 25-byte extended buffer yields 5
            // payload bytes.
            msg.playload = new byte[buf.length - 20];
            System.arraycopy(buf, 20, msg.playload, 0, buf.length - 20);
        } else {
            msg.playload = new byte[buf.length - 10];
            System.arraycopy(buf, 10, msg.playload, 0, buf.length - 10);
        }

        return msg;

    }

    public static byte[] encode(DdpMessage msg) {
        // The header length follows isExt, and the matching header object is the one read. A null
        // payload encodes as the header alone.
        int len = msg.isExt ? 20 : 10;
        int plen = msg.playload == null ? 0 : msg.playload.length;
        byte[] buffer = new byte[len + plen];
        if (msg.isExt) {
            byte[] buf = msg.extHeader.getBytes();
            System.arraycopy(buf, 0, buffer, 0, 20);
        } else {
            byte[] buf = msg.header.getBytes();
            System.arraycopy(buf, 0, buffer, 0, 10);
        }
        if (plen > 0) {
            System.arraycopy(msg.playload, 0, buffer, len, plen);
        }

        return buffer;
    }
}
