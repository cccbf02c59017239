/*
 * Binds UDP port 14040 once, through a lazily created single instance, and runs device discovery
 * or UDP relaying depending on the mode given to start. RecvMessageThread copies datagrams into
 * recvList. RecvDataThread drains it, publishing non-DDP data as UDP_RECV; in discovery mode it
 * turns type-201 announcements into tracked devices, and in other modes it publishes every
 * extended DDP frame. Discovery mode adds CheckDeviceThread, which ages devices each second; other
 * modes add UdpAgentThread, which sends what udpAgent queues. checkDevice and
 * onDeviceOnlineRequest lock the instance because both change the plain list and map.
 * closeAllThread stops the threads and closes the socket, and a later start reopens it.
 */
package com.evteza.libs.ddp;

import com.evteza.libs.XApp;
import com.evteza.libs.XLog;
import com.evteza.libs.beans.DeviceBean;
import com.evteza.libs.event.EventDispatcherEnum;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 设备发现实现类，单例模式
 */
public class DeviceDiscoveryImpl {
    /**
     * Created on the first getInstance call.
     */
    private static DeviceDiscoveryImpl inst = null;
    public static final int ModeDeviceDicovery = 1;
    public static final int ModeUdpAgent = 2;
    /**
     * 1 selects discovery and any other value selects relaying; set again on every start.
     */
    int RunningMode = 0;
    /**
     * The sequence number of the previous extended DDP message from any source. Duplicate
     * detection therefore compares consecutive messages regardless of sender.
     */
    private int lastMessageId = 0;
    DatagramSocket socket = null;

    private List<DeviceBean> deviceList = new ArrayList<DeviceBean>();
    private HashMap<String, DeviceBean> deviceMap = new HashMap<String, DeviceBean>();
    private Queue<SendMessage> sendList = new ConcurrentLinkedQueue<SendMessage>();
    private Queue<SendMessage> recvList = new ConcurrentLinkedQueue<SendMessage>();

    RecvMessageThread recvMessageThread;
    CheckDeviceThread checkDeviceThread;
    RecvDataThread recvDataThread;
    UdpAgentThread udpAgentThread;

    public static DeviceDiscoveryImpl getInstance() {
        if (inst == null) {
            inst = new DeviceDiscoveryImpl();
        }
        return inst;
    }

    /**
     * If the bind fails, socket stays null and start tries it again.
     */
    private DeviceDiscoveryImpl() {
        initSocket();
    }

    /** Opens port 14040 unless it is open already (a close in closeAllThread shuts it); false when it cannot. */
    private boolean initSocket() {
        // Also reopens after closeAllThread, since a closed socket reports isClosed.
        if (socket == null || socket.isClosed()) {
            try {
                socket = new DatagramSocket(14040);
                socket.setReceiveBufferSize(64 * 1024);
            } catch (Exception e) {
                e.printStackTrace();
                XLog.d("CREATE SOCKET FAILED:" + e.getMessage());
                return false;
            }
        }
        return true;
    }

    /**
     * Example: now is 100000 ms, so a device last seen before 80000 is removed with
     * DEVICE_OFFLINE, and one last seen before 90000 that is still "online" becomes "poor". The
     * loop runs backwards so removals do not skip entries, and it stops after the first poor mark.
     */
    public synchronized void checkDevice() {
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
     * A new deviceId is stored with count 1 and its start time; a known one has its changing
     * fields copied onto the stored bean and its count incremented. The event carries the incoming
     * bean.
     */
    public synchronized void onDeviceOnlineRequest(DeviceBean deviceinfo) {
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
     * Returns false, starting nothing, when the port cannot be bound. Each thread is created only
     * when its reference is null or flagged interrupted; closeAllThread nulls the references so a
     * later start builds new ones.
     */
    public boolean start(int mode) {
        RunningMode = mode;
        XLog.d("DDS START WITH:" + RunningMode);
        if (!initSocket()) {
            return false;
        }
        // Clears devices and queues from any earlier run before the threads start.
        deviceList.clear();
        deviceMap.clear();
        sendList.clear();
        recvList.clear();
        if (recvMessageThread == null || recvMessageThread.isInterrupted()) {
            recvMessageThread = new RecvMessageThread();
            recvMessageThread.start();
        }
        if (recvDataThread == null || recvDataThread.isInterrupted()) {
            recvDataThread = new RecvDataThread();
            recvDataThread.start();
        }
        if (RunningMode == DeviceDiscoveryImpl.ModeDeviceDicovery) {
            if (checkDeviceThread == null || checkDeviceThread.isInterrupted()) {
                checkDeviceThread = new CheckDeviceThread();
                checkDeviceThread.start();
            }
        } else {
            if (udpAgentThread == null || udpAgentThread.isInterrupted()) {
                udpAgentThread = new UdpAgentThread();
                udpAgentThread.start();
            }
        }
        return true;
    }

    public void stop() {

    }

    /**
     * Closing the socket unblocks RecvMessageThread's receive so it can see its interrupt. The
     * socket field stays set, and initSocket replaces it because it is closed.
     */
    public void closeAllThread() {
        if (recvMessageThread != null) {
            recvMessageThread.interrupt();
            recvMessageThread = null;
        }
        if (checkDeviceThread != null) {
            checkDeviceThread.interrupt();
            checkDeviceThread = null;
        }
        if (udpAgentThread != null) {
            udpAgentThread.interrupt();
            udpAgentThread = null;
        }
        if (recvDataThread != null) {
            recvDataThread.interrupt();
            recvDataThread = null;
        }
        if (socket != null) {
            socket.close();
        }
    }

    /**
     * Queued without checks; it is sent only while UdpAgentThread runs, that is, in a mode other
     * than discovery.
     */
    public void udpAgent(SendMessage msg) {
        sendList.add(msg);
    }

    class CheckDeviceThread extends Thread {
        public void run() {
            XLog.d("DDS: CheckDeviceThread START");
            while (!interrupted()) {
                checkDevice();
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    break;
                }
            }
            XLog.d("DDS: CheckDeviceThread STOP");
        }
    }

    class UdpAgentThread extends Thread {
        public void run() {
            XLog.d("DDS: UdpAgentThread START");
            SendMessage msg = null;
            DatagramPacket packet = null;

            while (!interrupted()) {
               msg = sendList.poll();
                if (msg == null) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                        break;
                    }
                    continue;
                }
                try {
                    // Null data or a host that cannot be resolved fails here; the failure is only
                    // logged and the message is lost.
                    packet = new DatagramPacket(msg.data, msg.data.length, InetAddress.getByName(msg.ip), msg.port);
                    socket.send(packet);
                } catch (Exception e) {
                    e.printStackTrace();
                    XLog.d("UDP SEND FAILED");
                }
            }
            XLog.d("DDS: UdpAgentThread STOP");
        }
    }

    /**
     * 数据处理
     */
    class RecvDataThread extends Thread {
        public void run() {
            XLog.d("DDS: RecvDataThread START");
            SendMessage msg = null;
            SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
            DeviceBean deviceinfo = null;
            P2P.DeviceOnlineRequest drequest = null;

            while (!interrupted()) {
                long now = System.currentTimeMillis();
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
                byte mark = msg.data[0];
                // The first byte is masked to read unsigned: values below 0xF0 are not DDP and are
                // published unchanged.
                if ((mark & 0xff) < 0xF0) {//不是DDP放过去
                    XApp.sendEvent(EventDispatcherEnum.UDP_RECV, new SendMessage(msg.ip, msg.port, msg.data));
                    continue;
                }

                DdpMessage ddp = DdpPacket.decode(msg.data);
                if (ddp == null || !ddp.isExt) {
                    //不是DDP协议
                    XApp.sendEvent(EventDispatcherEnum.UDP_RECV, new SendMessage(msg.ip, msg.port, msg.data));
                    continue;
                }

                // Example: sn 5 followed by 5 drops the second message, while 5, 6, 5 processes
                // all three. A stored 0 disables the check for the next message.
                if (lastMessageId > 0 && ddp.extHeader.sn == lastMessageId) { //与上一条消息ID相同，说明是重复的消息
                    continue;
                }
                lastMessageId = ddp.extHeader.sn;

                //于UDP代理模块的处理
                if (RunningMode != DeviceDiscoveryImpl.ModeDeviceDicovery) {
                    XApp.sendEvent(EventDispatcherEnum.UDP_RECV, new SendMessage(msg.ip, msg.port, msg.data));
                    continue;
                }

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
                    deviceinfo.showTime = df.format(new Date(deviceinfo.lastOnline));
                    String name = drequest.getName();
                    // Example: name "Cam", id "A1" and ip value IP give "Cam(A1) -IP"; an empty
                    // name gives "A1-IP".
                    if (name == null || name.length() == 0) {
                        deviceinfo.name = deviceinfo.deviceId + "-" + deviceinfo.ip;
                    } else {
                        deviceinfo.name = name + "(" + deviceinfo.deviceId + ") -" + deviceinfo.ip;
                    }
                    onDeviceOnlineRequest(deviceinfo);
                } else {
                    XApp.sendEvent(EventDispatcherEnum.UDP_RECV, new SendMessage(msg.ip, msg.port, msg.data));
                }
            }
            XLog.d("DDS: RecvDataThread STOP");
        }
    }

    /**
     * A receive error is logged and the loop goes on. Once closeAllThread has closed the socket
     * and interrupted the thread, the next loop check ends it.
     */
    class RecvMessageThread extends Thread {
        public void run() {
            XLog.d("DDS: RecvMessageThread START");
            byte[] recvBuffer = new byte[8 * 1024];
            DatagramPacket packet = new DatagramPacket(recvBuffer, recvBuffer.length);

            while (!interrupted()) {
                try {
                    socket.receive(packet);
                } catch (Exception e) {
                    XLog.d("DDS:" + e.getMessage());
                    e.printStackTrace();
                    continue;
                }

                // Zero-length datagrams are skipped; any other payload is copied out of the reused
                // 8 KiB buffer before queuing.
                int len = packet.getLength();
                byte[] recvBuf = new byte[len];
                XLog.d("DDS: RECV " + len);
                if (len == 0) {
                    continue;
                }

                System.arraycopy(recvBuffer, 0, recvBuf, 0, packet.getLength());
                SendMessage msg = new SendMessage(packet.getAddress().getHostName(), packet.getPort(), recvBuf);
                recvList.add(msg);
            }
            XLog.d("DDS: RecvMessageThread STOP");
        }
    }


}
