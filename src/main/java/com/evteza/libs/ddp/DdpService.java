/*
 * Binds UDP port 14040 as an Android service, tracks devices that announce themselves over DDP,
 * and relays all other traffic between the socket and app events. RecvThread copies each datagram
 * into recvList. DataProcessThread drains recvList and either publishes the data as UDP_RECV or,
 * for message type 201, records the device through onDeviceOnlineRequest. UDP_SEND events fill
 * sendList, which SenderThread writes to the same socket, and CheckServiceThread ages devices once
 * a second. A watchdog started in onCreate replaces the processing or sender thread when its
 * heartbeat in lastOnline is more than a second old. Every worker loop does work only while
 * inService is true, and only a successful startService sets it.
 */
package com.evteza.libs.ddp;

import android.app.Service;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Message;

import com.evteza.libs.XApp;
import com.evteza.libs.XLog;
import com.evteza.libs.beans.DeviceBean;
import com.evteza.libs.event.EventDispatcherEnum;
import com.evteza.libs.event.UIEventListener;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DdpService extends Service implements UIEventListener {
    private static final String TAG = "DDS : ";
    /**
     * deviceList and deviceMap hold the same DeviceBean objects, keyed in the map by deviceId: the
     * list gives ordered iteration for ageing and the map gives lookup by id. Both are
     * synchronized wrappers because the processing and check threads each change them.
     */
    private List<DeviceBean> deviceList = Collections.synchronizedList(new ArrayList<DeviceBean>());
    private Map<String, DeviceBean> deviceMap = Collections.synchronizedMap(new HashMap<String, DeviceBean>());

    /**
     * handleUIEvent fills sendList and SenderThread drains it; RecvThread fills recvList and
     * DataProcessThread drains it. Concurrent queues let each pair share the queue without extra
     * locking.
     */
    private Queue<SendMessage> sendList = new ConcurrentLinkedQueue<SendMessage>();
    private Queue<SendMessage> recvList = new ConcurrentLinkedQueue<SendMessage>();
    // [0]: last heartbeat of the data process thread, [1]: last heartbeat of the sender thread
    private long[] lastOnline = new long[4];

    /**
     * Cleared before teardown so that every worker and the watchdog idle instead of touching a
     * socket that is being closed.
     */
    private boolean inService = false;
    /**
     * Shared by RecvThread and SenderThread, and replaced on every initSocket.
     */
    DatagramSocket socket = null;
    private WifiManager.MulticastLock mLock;
    DataProcessThread dataProcessThread;
    SenderThread senderThread;
    RecvThread recvThread;
    CheckServiceThread checkServiceThread;
    Thread watchThread;

    @Override
    public IBinder onBind(Intent intent) {
        XLog.d(TAG + "===== onBind:");
        return null;
    }

    @Override
    public void onCreate() {
        XLog.d(TAG + "===== onCreate:");
        super.onCreate();

        //监控其他线程
        watchThread = new Thread() {
            public void run() {
                while (true) {
                    try {
                        if (!inService) {
                            Thread.sleep(300);
                            continue;
                        }

                        // Example: the processing thread stamped lastOnline[0] at 5000 ms and now
                        // is 6200 ms, so lostLine is 5200, which exceeds 5000, and the thread is
                        // replaced. Both watched threads stamp on every pass, even idle ones, so
                        // only a pass stuck for over a second triggers this.
                        long lostLine = System.currentTimeMillis() - 1000;
                        if (lostLine > lastOnline[0]) {
                            XLog.d(TAG + "DataProcessThread has Lost, RESTART....");
                            if (dataProcessThread != null) {
                                try {
                                    // interrupt only asks the old thread to stop. The replacement
                                    // starts regardless, so the old thread may briefly keep
                                    // running alongside it.
                                    dataProcessThread.interrupt();
                                } catch (Exception e) {
                                }
                            }
                            dataProcessThread = null;
                            startDataProcessService();
                        }

                        if (lostLine > lastOnline[1]) {
                            XLog.d(TAG + "SenderThread has Lost, RESTART....");
                            if (senderThread != null) {
                                try {
                                    senderThread.interrupt();
                                } catch (Exception e) {
                                }
                            }
                            senderThread = null;
                            startSenderService();
                        }

                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        break;
                    } catch (Exception e) {
                    }
                }
            }
        };
        // Started before any startService; it idles until inService becomes true.
        watchThread.start();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        XLog.d(TAG + "===== onStartCommand:");

        //开启服务
        if (!inService) {
            // A later start command does not rebind once a start has succeeded. After a failed
            // bind, the next command or a foreground event retries it.
            startService();
        }
        return super.onStartCommand(intent, flags, startId);
    }





    @Override
    public void onDestroy() {
        XLog.d(TAG + "===== onDestroy:");

        // Cleared and the watchdog interrupted first, so the watchdog cannot restart threads that
        // stopService is tearing down.
        inService = false;
        watchThread.interrupt();
        //关闭服务
        stopService();

        super.onDestroy();
    }


    public void startService() {
        XLog.d(TAG + "START SERVICE");
        if (initSocket()) {
            // Heartbeats are primed to now before inService turns true. Otherwise their initial
            // zero values would look stale and the watchdog would restart the threads started
            // below at once.
            lastOnline[0] = lastOnline[1] = System.currentTimeMillis();
            inService = true;
            // Drops devices and queued messages from an earlier run, so every device must announce
            // itself again.
            deviceList.clear();
            deviceMap.clear();
            sendList.clear();
            recvList.clear();

            XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.UDP_SEND, this);
            XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.UI_EVENT_FORGROUND, this);
            XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.UI_EVENT_BACKGROUND, this);

            //开启接收线程
            startRecvService();
            //开启在线检测线程
            startCheckService();
            //开启转发数据的线程
            startSenderService();
            //数据处理服务
            startDataProcessService();
        }else{
            inService = false;
            XLog.d(TAG + "初始化SOCKET失败");
        }
    }

    public boolean initSocket() {
        XLog.d(TAG + "INIT SOCKET");
        // Closes any previous socket first, since a second bind to 14040 while it is still open
        // would fail.
        if (socket != null && !socket.isClosed()) {
            try {
                socket.close();
            } catch (Exception e) {
            }
            socket = null;
        }

        try {
            XLog.d(TAG + "BIND 14040");
            socket = new DatagramSocket(14040);
            socket.setReceiveBufferSize(64 * 1024);
        } catch (Exception e) {
            e.printStackTrace();
            XLog.d(TAG + "BIND To 14040 FAILED");
            if (socket != null && !socket.isClosed()) {
                try {
                    socket.close();
                } catch (Exception e2) {
                }
            }
            socket = null;
        }
        // True only when the bind succeeded; on failure socket is left null.
        return socket != null;

    }


    public void stopService() {
        XLog.d(TAG + "===== stopService:");
        // Closing the socket makes a receive blocked in RecvThread throw, which interrupt alone
        // does not do for a DatagramSocket. The thread can then reach its interrupted check.
        if (socket != null && !socket.isClosed()) {
            try {
                socket.close();
            } catch (Exception e) {
            }
        }

        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.UDP_SEND, this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.UI_EVENT_FORGROUND, this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.UI_EVENT_BACKGROUND, this);

        socket = null;
        inService = false;
        //关闭所有线程
        if (recvThread != null) {
            try {
                recvThread.interrupt();
            } catch (Exception e) {
            }
            recvThread = null;
        }
        if (dataProcessThread != null) {
            try {
                dataProcessThread.interrupt();
            } catch (Exception e) {
            }
            dataProcessThread = null;
        }
        if (senderThread != null) {
            try {
                senderThread.interrupt();
            } catch (Exception e) {
            }
            senderThread = null;
        }
        if (checkServiceThread != null) {
            try {
                checkServiceThread.interrupt();
            } catch (Exception e) {
            }
            checkServiceThread = null;
        }

        sendList.clear();
        recvList.clear();
    }

    @Override
    public void handleUIEvent(Message m) {
        // UDP_SEND queues an outgoing message, FOREGROUND starts the service again if it is not
        // running, and BACKGROUND only logs.
        switch (m.what) {
            case EventDispatcherEnum.UDP_SEND:
                SendMessage msg=(SendMessage)m.obj;
                // Null or empty payloads are dropped here, so SenderThread must still reject a
                // missing ip or a zero port.
                if(msg!=null&&msg.data!=null&&msg.data.length>0){
                    sendList.add(msg);
                }
                break;

            case EventDispatcherEnum.UI_EVENT_BACKGROUND: //程序进入后台
                XLog.d(TAG + "UI_EVENT_BACKGROUND");
                break;
            case EventDispatcherEnum.UI_EVENT_FORGROUND:
                XLog.d(TAG + "UI_EVENT_FORGROUND");
                if (!inService) {
                    startService();
                }
                break;
        }
    }

    public void startDataProcessService() {
        XLog.d(TAG + "START Data Process SERVICE");
        dataProcessThread = new DataProcessThread();
        // The start time in the name tells restarted threads apart in logs.
        dataProcessThread.setName("DDP-PROCESS-" + System.currentTimeMillis());
        dataProcessThread.start();
    }

    /**
     * 接收数据
     */
    public void startRecvService() {
        recvThread = new RecvThread();
        recvThread.setName("DDP-RECV-" + System.currentTimeMillis());
        recvThread.start();
    }


    /**
     * 转发数据
     */
    public void startSenderService() {
        senderThread = new SenderThread();
        senderThread.setName("DDP-SENDER-" + System.currentTimeMillis());
        senderThread.start();
    }


    /**
     * 开启检测在线服务
     */
    public void startCheckService() {
        checkServiceThread = new CheckServiceThread();
        checkServiceThread.setName("DDP-CHECK-" + System.currentTimeMillis());
        checkServiceThread.start();
    }


    /**
     * On the first announcement of a deviceId, the incoming bean is stored with its start time and
     * count 1. Later announcements copy ip, name, status, lastOnline, showTime, type and vkey onto
     * the stored bean and increment its count; gip, mac, port, fwtag and start keep their first
     * values. The published event carries the incoming bean with the updated count, e.g. count 3
     * on the third announcement.
     */
    public void onDeviceOnlineRequest(DeviceBean deviceinfo) {
        deviceinfo.status = "online";
        DeviceBean dev = deviceMap.get(deviceinfo.deviceId);
        if (dev == null) {
            deviceinfo.start = System.currentTimeMillis();
            deviceinfo.count = 1;
            deviceMap.put(deviceinfo.deviceId, deviceinfo);
            deviceList.add(deviceinfo);
        } else {
            dev.ip = deviceinfo.ip;
            dev.name = deviceinfo.name;
            dev.status = "online";
            dev.lastOnline = deviceinfo.lastOnline;
            dev.showTime = deviceinfo.showTime;
            dev.type = deviceinfo.type;
            dev.vkey = deviceinfo.vkey;
            dev.count++;
            deviceinfo.count = dev.count;
        }
        XApp.sendEvent(EventDispatcherEnum.DEVICE_ONLINE, deviceinfo);
    }

    /**
     * Example: now is 100000 ms, so poorLine is 90000 and offlineLine is 80000. A device last seen
     * at 75000 is removed with DEVICE_OFFLINE, and one at 85000 that is still "online" becomes
     * "poor". The loop runs backwards so remove(i) shifts no unvisited entry. The return after a
     * poor mark leaves lower indexes for the next one-second pass.
     */
    public void checkDevice() {
        if (deviceList.size() == 0) {
            return;
        }

        //超过10秒消息未到达则为POOR状态，超过20秒则移除；每次最多发送一个POOR状态事件
        long poorLine = System.currentTimeMillis() - 10 * 1000;
        long offlineLine = System.currentTimeMillis() - 20 * 1000;
        for (int i = deviceList.size() - 1; i >= 0; i--) {
            DeviceBean dev = deviceList.get(i);
            if (dev.lastOnline < offlineLine) {
                deviceList.remove(i);
                deviceMap.remove(dev.deviceId);
                XApp.sendEvent(EventDispatcherEnum.DEVICE_OFFLINE, dev.deviceId);
            } else if (dev.lastOnline < poorLine && dev.status == "online") {
                dev.status = "poor";
                XApp.sendEvent(EventDispatcherEnum.DEVICE_NETPOOR, dev.deviceId);
                return;
            }
        }
    }

    /**
     * Checks devices once a second while in service and idles otherwise; an interrupt during
     * either sleep ends the thread.
     */
    public class CheckServiceThread extends Thread {
        public void run() {
            XLog.d(TAG + "启动设备在线检查服务");
            while (!interrupted()) {
                if (!inService) {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        break;
                    }
                    continue;
                }
                checkDevice();
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    break;
                }
            }
        }
    }

    /**
     * Not covered by a new socket's life: it reads the socket field on each send, so it uses
     * whichever socket initSocket last created.
     */
    class SenderThread extends Thread {
        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
        public void run() {
            XLog.d(TAG + "数据转发 START");
            DatagramPacket packet = null;
            SendMessage msg = null;
            while (!interrupted()) {
                if (!inService) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                        break;
                    }
                    continue;
                }

                // Stamped before polling, including idle passes. Only a single send, or a name
                // lookup in getByName, taking over a second makes the watchdog replace this
                // thread.
                lastOnline[1] = System.currentTimeMillis();
                msg = sendList.poll();
                if (msg == null) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                        break;
                    }
                    continue;
                }

                // Messages without an ip or with port 0 are dropped silently.
                if (msg.data == null || msg.data.length == 0 || msg.ip == null || msg.port == 0) {
                    continue;
                }
                try {
                    packet = new DatagramPacket(msg.data, msg.data.length, InetAddress.getByName(msg.ip), msg.port);
                    socket.send(packet);
                } catch (Exception e) {
                    e.printStackTrace();
                    XLog.d(TAG + "数据转发-失败：" + e.getMessage());
                }
            }
            XLog.d(TAG + "数据转发 STOP");
        }
    }


    /**
     * The 8 KiB buffer is reused for every datagram, and each payload is copied out before
     * queuing. The watchdog does not watch this thread.
     */
    class RecvThread extends Thread {

        public void run() {
            XLog.d(TAG + "START RECV THREAD");
            byte[] recvBuffer = new byte[8 * 1024];
            DatagramPacket packet = new DatagramPacket(recvBuffer, recvBuffer.length);
            while (!interrupted()) {
                if (inService) {
                    try {
                        // A receive fails when the socket is closed or null; the loop then
                        // re-checks inService and interrupted.
                        socket.receive(packet);
                    } catch (Exception e) {
                        continue;
                    }

                    if (packet.getLength() == 0) {
                        continue;
                    }

                    byte[] recvBuf = new byte[packet.getLength()];
                    System.arraycopy(recvBuffer, 0, recvBuf, 0, packet.getLength());

                    // getHostName can do a reverse lookup, so msg.ip may hold a host name rather
                    // than a literal address.
                    SendMessage msg = new SendMessage(packet.getAddress().getHostName(), packet.getPort(), recvBuf);
                    recvList.add(msg);
                } else {
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                        break;
                    }
                }
            }
            XLog.d(TAG + getName() + " ENDED......");
        }
    }

    /**
     * 数据处理
     */
    class DataProcessThread extends Thread {
        public void run() {
            XLog.d(TAG + "数据处理-开始");
            SendMessage msg = null;
            SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
            DeviceBean deviceinfo = null;
            P2P.DeviceOnlineRequest drequest = null;
            DdpMessage ddp = null;

            // 每个来源IP最近处理过的消息序号
            Map<String, Integer> snMap = new HashMap<String, Integer>();
            Integer snid = null;

            while (!interrupted()) {
                // Stamped before the inService check so the watchdog sees the thread as alive even
                // while it idles.
                lastOnline[0]=System.currentTimeMillis();
                if(!inService){
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                        break;
                    }
                    continue;
                }
                msg = recvList.poll();
                if (msg == null) {
                    try {
                        Thread.sleep(10);
                    } catch (Exception e) {
                        break;
                    }
                    continue;
                }


                //解析包，判断是否是DDP协议，并交给对应的数据处理模块
                //=======如果不是DDP协议，直接透传出去
                byte mark = msg.data[0];
                // The byte is masked to read it unsigned, so 0xF1 (-15 as a byte) compares as 241.
                // Example: a first byte of 0x7B is below 0xF0, so the message is published
                // unchanged; 0xF1 goes on to decoding.
                if ((mark & 0xff) < 0xF0) {
                    XApp.sendEvent(EventDispatcherEnum.UDP_RECV, msg);
                    continue;
                }

                // The sequence number last seen from this source, or 0 when there is none.
                snid = snMap.get(msg.ip);
                if (snid == null) {
                    snid = 0;
                }

                //=======如果是DDP协议
                try {
                    ddp = DdpPacket.decode(msg.data);
                    if (ddp == null || !ddp.isExt) {
                        //不是DDP协议
                        XApp.sendEvent(EventDispatcherEnum.UDP_RECV, new SendMessage(msg.ip, msg.port, msg.data));
                        continue;
                    }
                    // Only a repeat of the immediately preceding sequence number from the same
                    // source is skipped. Example: from one ip, sn 7, 7 drops the second message,
                    // while 7, 8, 7 processes all three. A zero sn is never treated as a
                    // duplicate.
                    if (snid > 0 && ddp.extHeader.sn > 0 && ddp.extHeader.sn == snid) {
                        continue;//发现是已经处理过的消息了
                    }
                    if (ddp == null) continue;
                } catch (Exception e) {
                    XLog.d(TAG + ",数据处理失败-" + e.getMessage());
                    continue;
                }
                // Recorded even when it is 0, which turns off the duplicate check for that
                // source's next message.
                snMap.put(msg.ip, ddp.extHeader.sn);

                // Type 201 is a device announcement. If the payload does not parse, the packet is
                // dropped without an event; every other extended type is published as UDP_RECV.
                if (ddp.mt == 201) {
                    drequest = null;
                    try {
                        drequest = P2P.DeviceOnlineRequest.parseFrom(ddp.playload);
                    } catch (Exception e) {
                    }
                    if (drequest == null) {
                        continue;
                    }

                    deviceinfo = new DeviceBean();
                    deviceinfo.deviceId = drequest.getId();
                    deviceinfo.gip = drequest.getGip();
                    deviceinfo.ip = drequest.getIp();
                    deviceinfo.lastOnline = System.currentTimeMillis();
                    deviceinfo.mac = drequest.getMac();
                    deviceinfo.vkey = drequest.getVkey();
                    deviceinfo.port = drequest.getPort();
                    deviceinfo.type = drequest.getType();
                    deviceinfo.fwtag = drequest.getFwtag();
                    // Local time of receipt as HH:mm:ss, for display.
                    deviceinfo.showTime = df.format(new Date(deviceinfo.lastOnline));
                    deviceinfo.name = drequest.getName();
                    onDeviceOnlineRequest(deviceinfo);
                    continue;
                }
                XApp.sendEvent(EventDispatcherEnum.UDP_RECV, new SendMessage(msg.ip, msg.port, msg.data));
            }
            XLog.d(TAG + "数据处理-结束");
        }
    }
}
