/*
 * Runs as an Android service that listens for UDP broadcasts on port 9900 and keeps an in-memory
 * list of the devices that report themselves. Each start command launches two background loops. A
 * receiver thread parses each datagram as JSON and either records a "status" message as an online
 * device or forwards an "aplist" message as an event. A checker thread drops, every three seconds,
 * any device not heard from for ten seconds. The static flags inChecking and inRecving are shared
 * between the service methods and both loops, and stopService clears them to end the loops.
 */
package com.evteza.libs.udp;

import android.app.Service;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evteza.libs.XApp;
import com.evteza.libs.XLog;
import com.evteza.libs.event.EventDispatcherEnum;
import com.evteza.libs.event.UIEventListener;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class DeviceDiscoveryService extends Service implements UIEventListener
{
	private static final String TAG = "DDS";
	/**
	 * Static, so the running state is shared across instances; each loop keeps going only while
	 * its flag stays true.
	 */
	public static boolean inChecking, inRecving;
	DatagramSocket socket = null;
	/**
	 * One JSON object per reporting device, each stamped under "online" with the last time in
	 * milliseconds it was heard; addDevice creates it on first use.
	 */
	private static JSONArray devices;
	RecvThread recvThread;

	private WifiManager.MulticastLock mLock;

	public void onCreate()
	{
		XLog.d(TAG, "===== onCreate:");
		XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.REQ_LOCAL_DEVICE, this);
		super.onCreate();
	}

	public int onStartCommand(Intent intent, int flags, int startId)
	{
		XLog.d(TAG, "===== onStartCommand:");
		// Repeated start commands do not duplicate the loops, because each start method returns
		// early while its flag is set.
		run();
		return super.onStartCommand(intent, flags, startId);
	}

	public IBinder onBind(Intent intent)
	{
		return null;
	}

	public void onDestroy()
	{
		XLog.d(TAG, "===== onDestroy:");
		stop();
		super.onDestroy();
	}

	public void resume()
	{
		// Clearing the list means every device must report again before it reappears.
		if (devices != null) {devices.clear();}
		startCheckService();
		startRecvService();
	}

	public void stop()
	{
		stopService();
		if (mLock != null && mLock.isHeld()) mLock.release();
		if (devices != null) {devices.clear();}
	}

	public void stopService()
	{
		// Clearing the flags first lets both loops exit at their next check; the checker thread is
		// not interrupted, so it ends after its current sleep of up to three seconds.
		inRecving = false;
		inChecking = false;

		if (recvThread != null)
		{
			try {recvThread.interrupt();} catch (Exception e) {}
			recvThread = null;
		}

		// Closing the socket makes a blocked receive() throw, after which the receive loop sees
		// the cleared flag and ends.
		try {if (socket != null) socket.close();} catch (Exception e) {}
		socket = null;
	}

	public void startRecvService()
	{
		XLog.d(TAG, "====== START RECV SERVICE");
		synchronized (this)
		{
			// Returns early so a second receiver is not started while one is flagged as running.
			if (inRecving)
			{
				XLog.d(TAG, "AN OTHER PROCESS RECV SERVICE IN RUNNING");
				return;
			}
		}
		// Any leftover thread is interrupted before being replaced, and the flag is set before
		// start so the new thread's loop condition holds.
		if (recvThread != null)
		{
			try {recvThread.interrupt();} catch (Exception e) {}
		}
		inRecving = true;
		recvThread = new RecvThread();
		recvThread.setName("DISCOVERYRECV-" + System.currentTimeMillis());
		recvThread.start();
	}

	class RecvThread extends Thread
	{
		public void run()
		{
			byte[] recvBuff = new byte[1024];
			DatagramPacket packet = new DatagramPacket(recvBuff, recvBuff.length);

			//建立socket  
			try
			{
				// The socket is bound on this thread; if binding fails, the flag is cleared so a
				// later startRecvService can try again.
				socket = new DatagramSocket(9900);
				// The 5-second timeout makes receive() return even with no traffic, so the loop
				// re-checks interruption and inRecving; the timeout exception lands in the empty
				// outer catch.
				socket.setSoTimeout(5 * 1000);
				socket.setBroadcast(true);
			} catch (Exception e)
			{
				e.printStackTrace();
				inRecving = false;
				return;
			}

			while (!interrupted() && inRecving)
			{
				try
				{
					// Resets the packet to the full 1024-byte buffer, because receive() shrinks
					// its length to each datagram; longer datagrams are cut to 1024 bytes.
					packet.setData(recvBuff);
					socket.receive(packet);
					String rd = new String(packet.getData(), 0, packet.getLength());
					try
					{
						JSONObject obj = JSON.parseObject(rd);
						// Datagrams that parse to null or carry no "mt" are skipped, and parse
						// errors are printed before the loop continues.
						if (obj == null) {continue;}
						String mt = null;
						if (obj.containsKey("mt")) {mt = obj.getString("mt");}
						if (mt == null) { continue; }
						// Compared case-insensitively: "status" goes into the device list,
						// "aplist" is passed on unchanged as an event, and other values are
						// ignored.
						if ("status".equalsIgnoreCase(mt))
						{
							addDevice(obj);
							continue;
						} 
						
						if ("aplist".equalsIgnoreCase(mt)) {
							XApp.sendEvent(EventDispatcherEnum.E131_DEV_APLIST, obj);
							continue;
						} 
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				} catch (Exception e)
				{

				}
				// A 100 ms pause between datagrams; an interruption during it ends the loop.
				try {Thread.sleep(100);} catch (Exception e) {break;}
			}
			XLog.d(getName() + " ENDED......");
			// Clearing the flag on exit lets startRecvService start a fresh receiver later.
			inRecving = false;
		}
	}

	public void startCheckService()
	{
		XLog.d(TAG, "===== START CHECK SERVICE");
		synchronized (this)
		{
			// Check and set happen under one lock, so concurrent calls on this service start a
			// single checker thread.
			if (inChecking)
			{
				XLog.d(TAG, "AN OTHER PROCESS IN RUNNING CHECK");
				return;
			}
			inChecking = true;
		}
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				while (inChecking)
				{
					checkDevice();
					try {Thread.sleep(3 * 1000);} catch (Exception e) {}
				}
				inChecking = false;
			}
		}).start();
	}

	/**
	 * Matches by case-insensitive "sn": a known device only has its stored "online" time
	 * refreshed, while a new one is appended. Either way the incoming object is stamped and sent
	 * as E131_DEV_ONLINE, followed by UDP_SYNC with a fresh 1260-byte zero array. Reports arriving
	 * after the receiver stops are dropped, and a report without "sn" throws here, which the
	 * receive loop catches and prints.
	 */
	public synchronized void addDevice(JSONObject o)
	{
		if (!inRecving) {return;}
		if (devices == null) {devices = new JSONArray();}

		boolean isNew = true;
		for (int i = 0; i < devices.size(); i++)
		{
			JSONObject known = devices.getJSONObject(i);
			if (o.getString("sn").equalsIgnoreCase(known.getString("sn")))
			{
				known.put("online", System.currentTimeMillis());
				isNew = false;
				break;
			} else {isNew = true;}
		}

		if (isNew) {devices.add(o);}
		o.put("online", System.currentTimeMillis());
		// 向上一层(UI)页面回送设备状态信息
		XApp.sendEvent(EventDispatcherEnum.E131_DEV_ONLINE, o);
		XApp.sendEvent(EventDispatcherEnum.UDP_SYNC, new byte[1260]);
	}

	public void run()
	{
		XLog.d(TAG, "START SERVICE: DeviceDiscoveryService");
		startRecvService();
		startCheckService();
	}

	public synchronized void checkDevice()
	{
		// The cutoff is ten seconds back. At 20000 ms it is 10000, so a device last seen at 9500
		// is removed and its sn sent as E131_DEV_OFFLINE. A missing stamp reads as 0 and so counts
		// as offline.
		if (devices == null || devices.size() == 0) { return; }
		long offlineLine = System.currentTimeMillis() - 10 * 1000;
		for (int i = 0; i < devices.size(); i++)
		{
			JSONObject device = devices.getJSONObject(i);
			if (device == null) { return; }
			if (device.getLongValue("online") < offlineLine)
			{
				// i-- keeps the index on the element that shifted into the removed slot, so no
				// entry is skipped.
				devices.remove(i--);
				XApp.sendEvent(EventDispatcherEnum.E131_DEV_OFFLINE, device.getString("sn"));
			}
		}
	}

	@Override
	public void handleUIEvent(Message msg)
	{
		// Replies with the devices array itself, which is null until the first status report
		// arrives.
		if (EventDispatcherEnum.REQ_LOCAL_DEVICE == msg.what)
		{ XApp.sendEvent(EventDispatcherEnum.RESP_LOCAL_DEVICE, devices); }
	}
}
