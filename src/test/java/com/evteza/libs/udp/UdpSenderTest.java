/*
 * Checks the UDP senders and the services that own sockets and threads. Packets go to a
 * DatagramSocket bound on loopback with a 5 s receive timeout and are parsed back: the control
 * command byte by byte, the DDP message with DdpPacket.decode. The service tests read their Thread
 * fields by reflection, shut the owner down, and require each thread to end within 3 s. The
 * discovery test also requires start to fail while another socket holds port 14040.
 */
package com.evteza.libs.udp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evteza.libs.beans.DeviceBean;
import com.evteza.libs.ddp.DdpMessage;
import com.evteza.libs.ddp.DdpPacket;
import com.evteza.libs.ddp.DdpSender;
import com.evteza.libs.ddp.DdpService;
import com.evteza.libs.ddp.DeviceDiscoveryImpl;
import com.evteza.libs.ddp.Header;
import com.evteza.libs.ddp.SendMessage;
import com.evteza.libs.utils.MD5;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UdpSenderTest {
    @Test
    public void controlCommandArrivesAsSignedE131Packet() throws Exception {
        // The peer binds the standard E1.31 port 5568. The test relies on the sender addressing
        // that fixed port, since only the IP is given.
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
            // The offsets follow the E1.31 layout. The ACN identifier sits at 4. The root
            // flags-and-length word is at 16, and its low 12 bits count bytes from offset 16. The
            // universe is at 113. The property value count at 123 includes the start code at 125,
            // and the data starts at 126.
            ByteBuffer b = ByteBuffer.wrap(p.getData(), 0, p.getLength());
            assertEquals("ASC-E1.17", new String(p.getData(), 4, 9, StandardCharsets.US_ASCII));
            assertEquals(p.getLength() - 16, b.getShort(16) & 0x0fff);
            assertEquals(9900, b.getShort(113) & 0xffff);
            int count = b.getShort(123) & 0xffff;
            assertEquals(p.getLength() - 125, count);
            // count - 1 drops the start code, leaving the JSON command, whose cmd field is
            // expected in upper case, POWER.
            JSONObject cmd = JSON.parseObject(new String(p.getData(), 126, count - 1, StandardCharsets.UTF_8));
            assertEquals("POWER", cmd.getString("cmd"));
            // The signature is the upper-case MD5 of the dt field followed by sn and vkey, that is
            // dt + SN42key.
            assertEquals(MD5.toMD5(cmd.getString("dt") + "SN42key").toUpperCase(), cmd.getString("sign"));
        }
    }

    @Test
    public void ddpMessageReachesThePeer() throws Exception {
        // Here the peer takes any free port, because the DDP sender reads the destination port
        // from the DeviceBean.
        try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            peer.setSoTimeout(5000);
            DeviceBean db = new DeviceBean();
            db.ip = "127.0.0.1";
            db.port = peer.getLocalPort();
            DdpMessage msg = new DdpMessage();
            msg.header = new Header();
            msg.header.datatype = 3;
            msg.playload = new byte[]{7, 8, 9};
            DdpSender.getSender().sendMessage(db, msg);

            DatagramPacket p = new DatagramPacket(new byte[64], 64);
            peer.receive(p);
            // Only the received length is decoded. The unused tail of the 64-byte buffer is cut
            // off.
            DdpMessage got = DdpPacket.decode(Arrays.copyOf(p.getData(), p.getLength()));
            assertEquals(3, got.header.datatype);
            assertArrayEquals(msg.playload, got.playload);
        }
    }

    @Test
    public void universesAbove32767MapToTheirGroupAddress() {
        // 63999 is above the signed 16-bit maximum of 32767, and the expected group splits it
        // unsigned: 63999 = 249*256 + 255, giving 249.255 as the last two octets.
        assertEquals("239.255.249.255", new E131Sender().makeE131GroupUrl(63999));
    }

    @Test
    public void discoveryServiceIsDeclared() {
        Context app = RuntimeEnvironment.getApplication();
        // resolveService returns null unless the manifest declares the service, so this checks the
        // declaration itself.
        assertNotNull(app.getPackageManager().resolveService(new Intent(app, DeviceDiscoveryService.class), 0));
    }

    /**
     * The Thread objects are captured before shutdown so that they can still be joined after their
     * owner is destroyed.
     */
    private static Thread[] threads(Object owner, String... fields) {
        Thread[] got = new Thread[fields.length];
        for (int i = 0; i < fields.length; i++) {
            got[i] = ReflectionHelpers.getField(owner, fields[i]);
        }
        return got;
    }

    private static void assertEnded(Thread[] threads) throws InterruptedException {
        for (Thread t : threads) {
            // Each thread gets up to 3 s to end. A thread still alive fails the test under its own
            // name.
            t.join(3000);
            assertFalse(t.getName(), t.isAlive());
        }
    }

    @Test
    public void ddpServiceThreadsEndWhenItIsDestroyed() throws Exception {
        ServiceController<DdpService> ddp = Robolectric.buildService(DdpService.class).create().startCommand(0, 1);
        Thread[] running = threads(ddp.get(), "watchThread", "recvThread", "senderThread", "dataProcessThread",
                "checkServiceThread");
        ddp.destroy();
        assertEnded(running);
    }

    @Test
    public void deviceDiscoveryStartsOnlyOnAFreePortAndItsThreadsEndOnClose() throws Exception {
        // The singleton is cleared so getInstance builds a fresh instance, not one another test
        // already started.
        ReflectionHelpers.setStaticField(DeviceDiscoveryImpl.class, "inst", null);
        DeviceDiscoveryImpl dd;
        // While this socket holds 14040, the agent cannot bind there, so start must report false.
        try (DatagramSocket busy = new DatagramSocket(14040)) {
            dd = DeviceDiscoveryImpl.getInstance();
            assertFalse(dd.start(DeviceDiscoveryImpl.ModeUdpAgent));
        }
        try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            peer.setSoTimeout(5000);
            // A second start after the close works again, on a new socket.
            for (int round = 0; round < 2; round++) {
                assertTrue(dd.start(DeviceDiscoveryImpl.ModeUdpAgent));
                dd.udpAgent(new SendMessage("127.0.0.1", peer.getLocalPort(), new byte[]{(byte) round}));
                DatagramPacket p = new DatagramPacket(new byte[8], 8);
                peer.receive(p);
                assertEquals(round, p.getData()[0]);
                // The thread fields are read after start, because each start is expected to create
                // new threads.
                Thread[] running = threads(dd, "recvMessageThread", "recvDataThread", "udpAgentThread");
                dd.closeAllThread();
                assertEnded(running);
            }
        }
    }
}
