/*
 * Sends to one unicast address over a single DatagramSocket, in two independent modes. In show
 * mode, sendShowBuff copies a frame, and ShowSenderThread splits it by the per-universe byte
 * counts from setNetParam and sends one wrapped packet per universe to port 5568, resending the
 * last frame every 200 ms when nothing new arrives. In control mode, sendContrlMessage queues a
 * command, and CtrlSenderThread turns each queued command into a signed JSON body sent on universe
 * 9900 to that command's own IP. initSocket must succeed before either mode starts, and clearing
 * the running flags stops each thread.
 */
package com.evteza.libs.udp;

import com.alibaba.fastjson.JSONObject;
import com.evteza.libs.XLog;
import com.evteza.libs.utils.MD5;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.LinkedList;
import java.util.Queue;

public class UdpSender {
	int univerCount = 0;
	int[] univerNr = new int[0];
	int[] bitCounts = new int[0];
	InetAddress address = null;
	DatagramSocket socket = null;
	int port = 5568;
	/**
	 * Universe number passed to E131Packet for every control command.
	 */
	int ctrlUnivseId = 9900;

	byte[] showBuffer = null;

	ShowSenderThread showSenderThread;

	boolean needSend = false;
	boolean inited = false;
	public boolean runningCtrl = false;
	public boolean runningShow = false;

	CtrlSenderThread ctrlSenderThread = null;
	Queue<ControllerInfo> mCmdQueue = new LinkedList<>();

	public UdpSender() {
		super();
		initSocket();
	}

	public void initSocket() {
		XLog.d("========UDP SENDER INITSOCKET");
		// An open socket is closed first, so calling initSocket again replaces it.
		if(socket!=null&&!socket.isClosed()){
			try {
				socket.close();
				socket=null;
			} catch (Exception e) {

			}
		}
		try {
			socket = new DatagramSocket();
			// If creation fails, inited stays false, so the start methods return 1 and
			// sendContrlMessage throws "3001".
			inited = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void stopRunning(){
		stopShow();
		stopCtrl();
	}

	public void stopCtrl(){
		runningCtrl = false;
		try {
			if(ctrlSenderThread!=null){
				ctrlSenderThread.interrupt();
			}
		} catch (Exception e) {}
	}

	public void setNetParam(String ipAddress, int startUniverNr, int[] netparams) {
		univerCount = netparams.length;
		univerNr = new int[univerCount];
		bitCounts = new int[univerCount];
		try {
			address = InetAddress.getByName(ipAddress);
		} catch (Exception e) {
			// 地址无效
			address = null;
			e.printStackTrace();
		}
		int totalSize = 0;
		for (int i = 0; i < univerCount; i++) {
			univerNr[i] = startUniverNr + i;
			bitCounts[i]=netparams[i];
			totalSize+=bitCounts[i];
		}
		// Reserves three bytes per counted unit; for example, counts {170, 170} give 1020 bytes.
		showBuffer = new byte[totalSize*3];
	}

	public void sendShowBuff(byte[] buffer) {
		// Null or under-3-byte buffers are ignored; the data is copied so the caller may reuse its
		// array.
		if(buffer==null||buffer.length<3){
			return;
		}
		showBuffer = new byte[buffer.length];
		System.arraycopy(buffer, 0, showBuffer, 0, buffer.length);
		needSend =  true;
		return;
	}

	/**
	 * Returns 0 when a new thread starts, 1 if the socket was never created, and 2 if a control
	 * thread is already flagged running.
	 */
	public int startControl(){
		if(!inited){
			XLog.d("UDPSENDER NOT INITED ");
			return 1;
		}
		if(runningCtrl){
			XLog.d("CTRLSENDER RUNNING...");
			return 2;
		}
		try {
			if(ctrlSenderThread!=null)
				ctrlSenderThread.interrupt();
		} catch (Exception e) {

		}
		// The flag is set before start so the new thread's loop condition holds from its first
		// check.
		runningCtrl = true;
		ctrlSenderThread = new CtrlSenderThread();
		ctrlSenderThread.setName("CONTROLSENDER-"+System.currentTimeMillis());
		ctrlSenderThread.start();
		return 0;
	}

	public int startShow(){
		if(!inited){
			XLog.d("UDPSENDER NOT INITED ");
			return 1;
		}
		if(runningShow){
			XLog.d("CTRLSENDER RUNNING...");
			return 2;
		}
		try {
			if(showSenderThread!=null)
				showSenderThread.interrupt();
		} catch (Exception e) {

		}
		runningShow = true;
		showSenderThread = new ShowSenderThread();
		showSenderThread.setName("SHOWSENDER-"+System.currentTimeMillis());
		showSenderThread.start();
		return 0;
	}

	public void stopShow(){
		runningShow = false;
		try {
			if(showSenderThread!=null)
				showSenderThread.interrupt();
		} catch (Exception e) {
		}
	}

	/**
	 * Only queues the command; nothing is sent unless a thread from startControl is draining the
	 * queue.
	 */
	public void sendContrlMessage(String ip, String sn, String vkey, String cmd, Object data) throws Exception{
		if(!inited){
			throw new Exception("3001");
		}
		ControllerInfo info = new ControllerInfo();
		info.ip = ip;
		info.sn = sn;
		info.vkey = vkey;
		info.cmd = cmd;
		info.data = data;
		mCmdQueue.add(info);
	}

	public class ControllerInfo{
		public String ip;
		public String sn;
		public String vkey;
		public String cmd;
		public Object data;
	}

	/**
	 * Builds JSON with sn, upper-cased cmd, dt as the current milliseconds string, sign and data.
	 * sign is the upper-cased MD5.toMD5 of dt, sn and vkey joined; for example, dt "1000", sn "A1"
	 * and vkey "k" hash "1000A1k". The UTF-8 JSON is sent on universe 9900 to ip, port 5568, and a
	 * failed lookup or send is rethrown as "3002".
	 */
	public  void sendCmd(ControllerInfo cmdInfo) throws Exception {
		String ip = cmdInfo.ip;
		String sn = cmdInfo.sn;
		String vkey = cmdInfo.vkey;
		String cmd = cmdInfo.cmd;
		Object data = cmdInfo.data;

		JSONObject obj = new JSONObject();
		obj.put("sn", sn);
		obj.put("cmd", cmd.toUpperCase());
		String dt = String.valueOf(System.currentTimeMillis());
		obj.put("dt", dt);
		String sign = dt + sn + vkey;
		sign = MD5.toMD5(sign).toUpperCase();
		obj.put("sign", sign);
		obj.put("data", data);

		//将JSON转化为byte 数组
		String content = obj.toJSONString();

		XLog.d("SEND TO ["+sn+", "+ip+"]:"+ content);

		E131Packet e131Packet = new E131Packet();
		byte[] packetBody = content.getBytes("utf-8");
		byte[] des = e131Packet.assembleNewE131Packet(0, ctrlUnivseId,packetBody);
		try {
			DatagramPacket dps = new DatagramPacket(des, des.length, InetAddress.getByName(ip), port);
			socket.send(dps);
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("3002");
		}
	}
	class ShowSenderThread extends Thread {
		public void run() {
			long preTime = System.currentTimeMillis();
			long curTime = 0L;
			while (!isInterrupted() && runningShow) {
				curTime = System.currentTimeMillis();
				// Waits in 10 ms steps until a new frame is flagged or 200 ms pass, so an
				// unchanged frame goes out about five times a second.
				if (!needSend && curTime - preTime < 200) {
					try {Thread.sleep(10);} catch (Exception e) {break;}
					continue;
				}
				if (!runningShow) { return; }
				// With no resolved address nothing is sent, and needSend stays set so the frame
				// goes out once an address exists.
				if (address == null) { preTime = curTime; continue; }
				needSend = false;

				if (showBuffer == null) { preTime = curTime; continue; }
				int totalSize = 0;
				for (int i = 0; i < univerCount; i++) {
					totalSize+=bitCounts[i];
				}
				// Sends only when the frame length equals the sum of the counts; for example,
				// counts {512, 100} need exactly 612 bytes. Other frames are skipped and, with
				// needSend already cleared, not retried.
				if(totalSize !=showBuffer.length) {
					preTime = curTime;
					continue;
				} 

				byte[] packetBody = null;
				byte[] packet  = null;
				E131Packet e131Packet = new E131Packet();
				int buffOffset = 0;

				for (int i = 0; i < univerCount; i++) {
					packetBody = new byte[bitCounts[i]];
					System.arraycopy(showBuffer, buffOffset, packetBody, 0, bitCounts[i]);
					buffOffset+=bitCounts[i];
					packet = e131Packet.assembleNewE131Packet(i, univerNr[i], packetBody);
					DatagramPacket dp = new DatagramPacket(packet, packet.length, address, port);
					try {
						socket.send(dp);//发送报文
						// A 2 ms pause between universe packets; any error, including an interrupt
						// during the sleep, is swallowed and the next universe is sent.
						Thread.sleep(2);
					} catch (Exception e) {
					}
				}
				preTime = curTime;
			}
			XLog.d(getName() + ", ENDED....");
		}
	}

	class CtrlSenderThread extends Thread {
		public void run() {
			while (!interrupted() && runningCtrl) {
				// Takes one command per pass; when the queue is empty it sleeps 100 ms, and an
				// interrupt during that sleep ends the thread. A failing command is printed and
				// the rest of the queue still goes out.
				ControllerInfo cmdInfo = mCmdQueue.poll();
				if(cmdInfo != null){
					try {
						sendCmd(cmdInfo);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					try {Thread.sleep(100);} catch (Exception e) {break;}
				}
			}
			XLog.d(getName() + ", END...");
		}
	}
}
