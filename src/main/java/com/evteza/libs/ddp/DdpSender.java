/*
 * Sends encoded messages over UDP through one shared socket. The single sender is built when the
 * class loads and opens a DatagramSocket on any free local port. sendMessage encodes a DdpMessage
 * and addresses it to the device's ip and port.
 */
package com.evteza.libs.ddp;

import com.evteza.libs.beans.DeviceBean;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class DdpSender {
    public static DdpSender getSender() {
        return sender;
    }

    private DdpSender() {
        initSocket();
    }

    /**
     * Created eagerly, with its socket.
     */
    static DdpSender sender = new DdpSender();

    DatagramSocket socket;

    void initSocket() {
        try {
            socket = new DatagramSocket();
        } catch (Exception e) {
            e.printStackTrace();
            // With a null socket, a later send throws inside sendMessage, where the exception is
            // caught and printed.
            socket = null;
        }
    }

    public void sendMessage(DeviceBean db, DdpMessage msg) {
        byte[] buffer = DdpPacket.encode(msg);
        if (buffer == null) return;
        try {
            // InetAddress.getByName accepts a host name or a literal address. Resolution and send
            // errors are printed, not rethrown.
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length, InetAddress.getByName(db.ip), db.port);
            socket.send(packet);
        } catch (Exception e) {
            e.printStackTrace();

        }
    }


}
