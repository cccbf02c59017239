/*
 * Sends a frame of bytes as UDP multicast packets, one per universe, each to its own 239.255.x.y
 * group on port 5568. setNetParam fixes the universe numbers, per-universe byte counts and group
 * addresses. send copies a frame and raises needSend. A background thread started in the
 * constructor polls that flag every 2 ms, slices the copied frame in order by the byte counts, and
 * sends each slice wrapped by E131Packet.assembleNewE131Packet.
 */
package com.evteza.libs.udp;

import com.evteza.libs.XLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

public class E131Sender {

	int univerCount = 0;
	int[] univerNr = new int[0];
	int[] bitCounts = new int[0];
	InetAddress[] groups = new InetAddress[0];
	MulticastSocket socket = null;
	int groupPort = 5568;

	byte[] bmpBuff = null;

	boolean needSend = false;
	int iframe = 0;
	
	public E131Sender() {
		super();
		socket = null;
		try {
			socket = new MulticastSocket();
			// A TTL of 1 keeps the multicast packets on the local network segment.
			socket.setTimeToLive(1);
			socket.setSoTimeout(10*1000);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		
		// The loop has no exit condition, so the thread runs for the life of the process.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				while (true)
				{
					if (!needSend) {
						try {Thread.sleep(2);} catch (Exception e) {continue;}
						continue;
					}
					// Clearing the flag before sending means a send() arriving mid-frame triggers
					// one more pass with the newest buffer.
					needSend = false;
					E131Packet e131Packet = new E131Packet();
					byte[] packetBody = null;
					byte[] packet  = null;
					int buffOffset = 0;
					for (int i = 0; i < univerCount; i++) {
						packetBody = new byte[bitCounts[i]];
						// Slices are taken back to back: with counts {510, 300}, bytes 0-509 go to
						// the first universe and 510-809 to the second.
						System.arraycopy(bmpBuff, buffOffset, packetBody, 0, bitCounts[i]);
						buffOffset+= bitCounts[i];
						packet = e131Packet.assembleNewE131Packet(i, univerNr[i], packetBody);
						DatagramPacket dp = new DatagramPacket(packet, packet.length, groups[i], groupPort);
						try {
							socket.send(dp);//发送报文
							Thread.sleep(2);
						} catch (Exception e) {
							e.printStackTrace();
							XLog.d(e.getMessage());
						}
					}
				}
			}
		}).start();
	}
	
	public void setNetParam(int startUniverNr, int[] netparams) {
		univerCount = netparams.length;
		univerNr = new int[univerCount];
		bitCounts = new int[univerCount];
		groups = new InetAddress[univerCount];
		String groupUrl = "";
		for (int i = 0; i < univerCount; i++) {
			univerNr[i] = startUniverNr + i;
			bitCounts[i]=netparams[i];
			groupUrl = makeE131GroupUrl((univerNr[i]));
			try {groups[i] = InetAddress.getByName(groupUrl);} catch (Exception e) {} 
		}
	}
	
	/**
	 * Puts the universe number's high byte and low byte into the last two octets; for example, 300
	 * (0x012C) gives 239.255.1.44. Adding 256 turns negative signed bytes into 0-255, so 200 stays
	 * 200, and bits above the low 16 are dropped.
	 */
	public String makeE131GroupUrl(int universeNr) {
		//计算机Ip字节数组
		//每个字节为0-255
		byte c;
		int b1, b0;
		//组地址url
		c = (byte)(universeNr & 0x00Ff);
		b0 = c;
		if (b0 < 0) {b0 += 256;}
		b1 = (byte)(universeNr >> 8);
		if (b1 < 0) {b1 += 256;}
		return String.format("239.255.%d.%d", b1, b0);
		}
	
	public void send(byte[] buffer) {
		bmpBuff = new byte[buffer.length];
		System.arraycopy(buffer, 0, bmpBuff, 0, buffer.length);
		needSend =  true;
		return;
	}
}
