package com.evteza.libs.udp;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evteza.libs.utils.MD5;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class UdpSenderTest {
    @Test
    public void controlCommandArrivesAsSignedE131Packet() throws Exception {
        try (DatagramSocket peer = new DatagramSocket(5568, InetAddress.getByName("127.0.0.1"))) {
            peer.setSoTimeout(5000);
            UdpSender sender = new UdpSender();
            UdpSender.ControllerInfo info = sender.new ControllerInfo();
            info.ip = "127.0.0.1";
            info.sn = "SN42";
            info.vkey = "key";
            info.cmd = "power";
            info.data = 1;
            sender.sendCmd(info);

            DatagramPacket p = new DatagramPacket(new byte[1500], 1500);
            peer.receive(p);
            ByteBuffer b = ByteBuffer.wrap(p.getData(), 0, p.getLength());
            assertEquals("ASC-E1.17", new String(p.getData(), 4, 9, StandardCharsets.US_ASCII));
            assertEquals(p.getLength() - 16, b.getShort(16) & 0x0fff);
            assertEquals(9900, b.getShort(113) & 0xffff);
            int count = b.getShort(123) & 0xffff;
            assertEquals(p.getLength() - 125, count);
            JSONObject cmd = JSON.parseObject(new String(p.getData(), 126, count - 1, StandardCharsets.UTF_8));
            assertEquals("POWER", cmd.getString("cmd"));
            assertEquals(MD5.toMD5(cmd.getString("dt") + "SN42key").toUpperCase(), cmd.getString("sign"));
        }
    }
}
