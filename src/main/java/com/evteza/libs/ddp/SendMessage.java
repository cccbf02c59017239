/*
 * Serializable holder pairing a destination IP and port with the bytes to send; the array is kept
 * by reference, not copied.
 */
package com.evteza.libs.ddp;

import java.io.Serializable;

public class SendMessage implements Serializable {
    public String ip;
    public int port;
    public byte[] data;

    public SendMessage(String _ip, int _port, byte[] _data) {
        ip = _ip;
        port = _port;
        data = _data;
    }
}
