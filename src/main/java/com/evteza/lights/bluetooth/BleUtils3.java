/*
 * Runs a single Bluetooth LE link to devices whose advertised name starts with a fixed prefix. A
 * scan thread runs timed scan windows, and the scan callback records each device in deviceMaps. A
 * check thread ages devices out, and a worker thread carries out connect and disconnect requests,
 * then drains the send queue one characteristic write at a time. Outgoing DDP and binary messages
 * are cut into fragments with a 4-byte header; incoming notifications are reassembled per channel
 * and handed to the BleCallBack or to XApp.sendEvent. Requests pass through setOpMode, and all
 * three threads stop once startService or stopService moves ThreadSN past the value they were
 * started with.
 */
package com.evteza.lights.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.evteza.lights.Settings;
import com.evteza.lights.XApp;
import com.evteza.lights.XLog;
import com.evteza.lights.beans.DeviceBean;
import com.evteza.lights.ddp.BlePackage;
import com.evteza.lights.ddp.DdpMessage;
import com.evteza.lights.ddp.DdpPacket;
import com.evteza.lights.ddp.ExtHeader;
import com.evteza.lights.ddp.P2P;
import com.evteza.lights.utils.FileIOUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

class BleUtils3 extends BleUtils {
    /**
     * Lifecycle of a MyBTDevice: a scan result marks it ONLINE, doConnect sets CONNECTING,
     * connectOver sets CONNECTED, and doConnect marks the link it replaces WAITDIS so CheckThread
     * disconnects it. Disconnects and timeouts bring it back to OFFLINE.
     */
    public static final int STATE_OFFLINE = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_WAITDIS = 5;
    public static final int STATE_ONLINE = 4;


    /**
     * Values of mOpMode, the single pending request. setOpMode decides which request may replace
     * another, and the worker thread carries out CONNECT and DISCONN.
     */
    public static final int OP_NONE = 0;
    public static final int OP_CLOSE = 1;
    public static final int OP_DISCONN = 2;
    public static final int OP_CONNECT = 3;
    public static final int OP_STOPED = 99;


    /*定义写消息状态*/
    public static final int WRITE_ING = 1;
    /**
     * doSend sets WRITE_ING and onCharacteristicWrite answers with SUCCESS or FAIALED; READY is
     * set when a link completes. Only WRITE_ING holds back the worker's queue.
     */
    public static final int WRITE_SUCCESS = 2;
    public static final int WRITE_FAIALED = 3;
    public static final int WRITE_READY = 4;
    /**
     * The service and its four characteristics: one writer and one notify characteristic for DDP
     * messages, and another pair for binary data. onServicesDiscovered drops the link if any of
     * the five is missing.
     */
    public static final String UUID_SERVICE = "00000074-1972-1925-3022-077119514e44";
    public static final String UUID_DDP_WRITER = "01020074-1972-1925-3022-077119514e44";
    public static final String UUID_DDP_NOTIFY = "01010074-1972-1925-3022-077119514e44";
    public static final String UUID_BIN_WRITER = "02020074-1972-1925-3022-077119514e44";
    public static final String UUID_BIN_NOTIFY = "02010074-1972-1925-3022-077119514e44";
    /**
     * Both descriptor constants hold the same UUID. ENABLE_NOTIFICATION_VALUE is written to it to
     * switch on notifications for each notify characteristic.
     */
    public static final String UUID_DDP_DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb";
    public static final String UUID_BIN_DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb";
    static final String TAG = "BLES";
    /**
     * The scan callback keeps only devices whose advertised name starts with this prefix.
     */
    static final String NameFilter = "DN";
    static final int MFID = 1003;
    static boolean needSyncTime = false;
    BluetoothAdapter mAdapter;
    MyScanCallBack scanCallback;
    /**
     * Every device seen in a scan, keyed by its trimmed advertised name. The iterating threads and
     * the scan callback's put lock on the map itself.
     */
    Map<String, MyBTDevice> deviceMaps = new HashMap<>();
    /**
     * The last device-info and play-info DDP messages, keyed by the device id that was current
     * when each arrived. clearConnecting empties both maps.
     */
    Map<String, byte[]> deviceInfoNotifys = new HashMap<>();
    Map<String, byte[]> playInfoNotify = new HashMap<>();
    /**
     * Outgoing fragments, filled by the send methods and drained one at a time by the worker
     * thread.
     */
    Queue<BleMessage> sendList = new ConcurrentLinkedQueue<>();
    boolean inservice = true;
    boolean mConnected = false;
    Handler mainHandler = new Handler(Looper.getMainLooper());
    String currentDeviceId;
    private int mOpMode = 0;
    /**
     * Generation counter. Each thread keeps the value it was started with and leaves its loop once
     * the two differ.
     */
    int ThreadSN = 0;
    ScanThread scanThread;
    WorkerThread workerThread;
    CheckThread checkThread;
    /**
     * runningScan is the wanted state and inScaning the scanner's actual state; ScanThread
     * reconciles them every 100 ms.
     */
    boolean runningScan = false;
    boolean inScaning = false;
    /**
     * Payload bytes per characteristic write: 20 until onMtuChanged sets the negotiated MTU minus
     * 3. Each fragment carries MTU - 4 data bytes after its 4-byte header.
     */
    int MTU = 20;
    /**
     * Targets of the pending connect and disconnect requests, read by the worker when it serves
     * mOpMode.
     */
    String devId_will_conn = "";
    String devId_will_dis = "";
    String connectedList = "";
    long lastScanTime = 0;
    /**
     * Id of the last device that finished connecting, saved as "LastBle". The scan callback
     * requests a connect to it again when it is seen while idle.
     */
    String lastConnect = "";
    BleCallBack blecb;
    /**
     * Message number stamped into byte 0 of every fragment of one message.
     */
    byte myPn = 0;
    /**
     * These three fields belong to the current link only: setCurrentInfo fills them and
     * clearCurrentInfo empties them.
     */
    BluetoothGatt mGatt;
    BluetoothGattCharacteristic mDdpWriter;
    BluetoothGattCharacteristic mBinWriter;
    /**
     * Reassembly state for the DDP channel and the binary channel; each is reset whenever a new
     * message number arrives.
     */
    private BlePackage bp_ddp = new BlePackage();
    private BlePackage bp_bin = new BlePackage();
    /**
     * Holds one of the WRITE_ constants. It is set by doSend and the GATT write callback and read
     * by the worker.
     */
    int mWriteState = 0;
    /**
     * Names already handled in the current scan window. ScanThread clears it each time it starts
     * the scanner, so each device is processed once per window.
     */
    Map<String, String> scanlist = new HashMap<>();


    @Override
    public void init() {
        // init must run before startService: it loads the saved names and creates the scan
        // callback used by every start and stop of the scanner.
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        connectedList = Settings.get().getString("UsedBleList", "");
        lastConnect = Settings.get().getString("LastBle", "");
        scanCallback = new MyScanCallBack();
    }

    @Override
    public void setCallback(BleCallBack cb) {
        blecb = cb;
    }

    @Override
    public List<MyBTDevice> getDeviceList() {
        // Returns a snapshot of devices that are connecting, connected or online. Offline devices
        // and those waiting to be disconnected are left out.
        List<MyBTDevice> devices = new ArrayList<>();
        synchronized (deviceMaps) {
            for (Map.Entry<String, MyBTDevice> entry : deviceMaps.entrySet()) {
                MyBTDevice i = entry.getValue();
                if (i.state == STATE_CONNECTED || i.state == STATE_ONLINE || i.state == STATE_CONNECTING) {
                    devices.add(i);
                }
            }
        }
        return devices;
    }

    @Override
    public String getCurrentDeviceId() {
        return currentDeviceId;
    }

    @Override
    public void startService() {
        XLog.d(TAG, "开启服务");
        // Resets the link fields without disconnecting, then bumps ThreadSN so any thread from an
        // earlier start leaves its loop. The new threads all receive the new value.
        clearConnecting(false);
        mOpMode = OP_NONE;
        ThreadSN++;
        inservice = true;
        int sid = ThreadSN;
        XLog.d(TAG, "SID=" + sid);
        workerThread = new WorkerThread(sid);
        workerThread.start();
        checkThread = new CheckThread(sid);
        checkThread.start();
        scanThread = new ScanThread(sid);
        scanThread.start();
        // Only raises the flags. ScanThread starts the scanner on its next turn, at once, because
        // lastScanTime is reset.
        startScan();
    }

    @Override
    public void stopService() {
        XLog.d(TAG, "关闭服务");
        XApp.sendEvent(11063);
        // Stops scanning, then through clearConnecting(true) disconnects and closes every
        // connected GATT client on the main thread.
        stopScan();
        clearConnecting(true);
        clearCurrentInfo();
        inservice = false;
        // Moving ThreadSN on ends the thread loops even if one of their sleeps swallows the
        // interrupt.
        ThreadSN++;
        if (workerThread != null && !workerThread.isInterrupted()) {
            workerThread.interrupt();
            workerThread = null;
        }
        if (checkThread != null && !checkThread.isInterrupted()) {
            checkThread.interrupt();
            checkThread = null;
        }
        if (scanThread != null && !scanThread.isInterrupted()) {
            scanThread.interrupt();
            scanThread = null;
        }
    }

    @Override
    public byte[] getDeviceInfoNotify(String dev) {
        // Returns null when nothing was stored for that id.
        return deviceInfoNotifys.get(dev);
    }

    @Override
    public byte[] getPlayInfoNotify(String dev) {
        return playInfoNotify.get(dev);
    }

    @Override
    public synchronized void sendDdpData(byte[] buff) {
        if (!mConnected) {
            return;
        }
        if (buff == null || buff.length == 0) {
            return;
        }
        // Splits the message into fragments of MTU - 4 data bytes, each led by a 4-byte header:
        // message number, fragment count, fragment index counting down to 0, and channel type (0
        // for DDP). Example at MTU 20: packLen is 16, so a 40-byte message gives 2 full fragments
        // plus 8 remainder bytes. That makes packCount 3, with indices 2, 1 and 0, and a final
        // fragment 12 bytes long.
        int totalLen = buff.length;
        int pos = 0;
        int packLen = MTU - 4;
        int packCount = totalLen / packLen;
        int remainBytes = totalLen % packLen;
        int packIndex = 0;
        if (remainBytes > 0) {
            packCount++;
        }
        // A new message number for every message. It is a byte, so it wraps after 127; the
        // receiver reads it with & 0xFF, giving 0 to 255. The method is synchronized, so the
        // fragments of two messages never interleave in the queue.
        myPn++;
        // Builds the full fragments first; a remainder follows as the final fragment with index 0.
        // With no remainder, the last full fragment already gets index 0.
        for (int t = 0; t < totalLen / packLen; t++) {
            byte[] buffer = new byte[MTU];
            buffer[0] = myPn; // 发送索引号
            // Count and index are single bytes, so this header covers messages of up to 255
            // fragments, which is 4080 bytes at MTU 20.
            buffer[1] = (byte) packCount; // 分包总数
            buffer[2] = (byte) (packCount - packIndex - 1); // 分包索引
            buffer[3] = 0; // 主命令，纯DDP，所有是 00，非DDP，根据二进制数据类型不同而不同
            System.arraycopy(buff, pos, buffer, 4, packLen);
            pos += packLen;
            packIndex++;

            addDataToSendQueue(true, buffer);
        }
        if (remainBytes > 0) {
            byte[] buffer = new byte[remainBytes + 4];
            buffer[0] = myPn; // 发送索引号
            buffer[1] = (byte) packCount; // 分包总数
            buffer[2] = 0; // 分包索引
            buffer[3] = 0; // 主命令，纯DDP，所有是 00，非DDP，根据二进制数据类型不同而不同
            System.arraycopy(buff, pos, buffer, 4, remainBytes);
            addDataToSendQueue(true, buffer);
        }
    }

    @Override
    public synchronized void sendBinData(byte[] buff, int dataType) {
        // Same fragmenting as sendDdpData, except that byte 3 carries dataType cast to a byte and
        // the fragments go to the binary characteristic.
        if (!mConnected) {
            return;
        }
        if (buff == null || buff.length == 0) {
            return;
        }
        int totalLen = buff.length;
        int pos = 0;
        int packLen = MTU - 4;
        int packCount = totalLen / packLen;
        int remainBytes = totalLen % packLen;
        int packIndex = 0;
        // The short final fragment is allocated up front, and only when there is a remainder.
        byte[] lastBuffer = null;
        if (remainBytes > 0) {
            lastBuffer = new byte[remainBytes + 4];
            packCount++;
        }
        myPn++;
        for (int t = 0; t < totalLen / packLen; t++) {
            byte[] buffer = new byte[MTU];
            buffer[0] = myPn; // 发送索引号
            buffer[1] = (byte) packCount; // 分包总数
            buffer[2] = (byte) (packCount - packIndex - 1); // 分包索引
            buffer[3] = (byte) dataType; // 主命令，纯DDP，所有是 00，非DDP，根据二进制数据类型不同而不同
            System.arraycopy(buff, pos, buffer, 4, packLen);
            pos += packLen;
            packIndex++;

            addDataToSendQueue(false, buffer);
        }
        if (remainBytes > 0) {
            lastBuffer[0] = myPn; // 发送索引号
            lastBuffer[1] = (byte) packCount; // 分包总数
            lastBuffer[2] = 0; // 分包索引
            lastBuffer[3] = (byte) dataType; // 主命令，纯DDP，所有是 00，非DDP，根据二进制数据类型不同而不同
            System.arraycopy(buff, pos, lastBuffer, 4, remainBytes);

            addDataToSendQueue(false, lastBuffer);
        }
    }

    @Override
    public void connectTo(String deviceId) {
        XLog.d(TAG, "准备连接到" + deviceId);
        MyBTDevice dev = deviceMaps.get(deviceId);
        if (dev == null) {
            return;
        }
        if (mConnected && currentDeviceId.equalsIgnoreCase(deviceId)) {
            return;
        }
        // The target is stored before the request so the worker finds it when it sees OP_CONNECT.
        // If setOpMode turns the request down, nothing connects.
        this.devId_will_conn = deviceId;
        setOpMode(OP_CONNECT);
    }

    @Override
    public void disConnect(String deviceId) {
        XLog.d(TAG, "主动断开" + deviceId);
        // When this is the current device, the link fields are cleared at once, so sends stop
        // before the worker reaches doDisconnect.
        if (deviceId == currentDeviceId) {
            clearCurrentInfo();
        }
        this.devId_will_dis = deviceId;
        // setOpMode accepts a disconnect over a pending connect, and refuses later connects until
        // the worker has served the disconnect.
        setOpMode(OP_DISCONN);

    }

    /**
     * Gate for requests. From OP_NONE any mode is taken, while OP_STOPED and OP_CLOSE refuse every
     * request. A pending OP_DISCONN refuses OP_CONNECT; otherwise the new mode replaces the old
     * one. Example: with a connect pending, a disconnect arrives and the mode becomes OP_DISCONN;
     * a connect arriving next returns false.
     */
    synchronized boolean setOpMode(int mode) {
        if (mOpMode == OP_STOPED) {
            return false;
        }
        XLog.d(TAG, "SET OPMODE:" + mode);

        if (mOpMode == OP_NONE) {
            mOpMode = mode;
            return true;
        }
        if (mOpMode == OP_CLOSE) {
            return false;
        }
        if (mOpMode == OP_DISCONN && mode == OP_CONNECT) {
            return false;
        }
        mOpMode = mode;
        return true;
    }

    /**
     * Ends the mode the worker has carried out. A request accepted meanwhile, such as a disconnect
     * during a connect, has replaced it and stays for the worker's next turn.
     */
    synchronized void endOpMode(int mode) {
        if (mOpMode == mode) {
            mOpMode = OP_NONE;
        }
    }

    /**
     * Marks the device offline and tells the callback at once, and clears the link fields if the
     * device was current. It then asks the GATT client to disconnect on the main thread; the
     * resulting state change reaches onConnectionStateChange, which closes the client.
     */
    public synchronized void doDisconnect(String deviceId) {
        XLog.d(TAG, "doDisconnect" + deviceId);
        final MyBTDevice device = deviceMaps.get(deviceId);
        if (device == null) {
            return;
        }

        device.state = STATE_OFFLINE;
        device.lastOnlineTime = 0;
        device.db.lastOnline = 0;
        device.db.bleConn = false;
        if (blecb != null) {
            blecb.ble_disConnect(deviceId);
        }

        if (mConnected && deviceId.equalsIgnoreCase(currentDeviceId)) {
            mConnected = false;
            currentDeviceId = null;
            clearCurrentInfo();
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (device.gatt != null) {
                    try {
                        device.gatt.disconnect();
                    } catch (Exception ex) {

                    }
                }

            }
        });
    }

    /**
     * 打开扫描
     */
    void startScan() {
        XLog.d(TAG, "开始BLE扫描");
        // Setting lastScanTime to 0 makes ScanThread start the scanner on its next turn, without
        // the usual 4-second gap.
        runningScan = true;
        inScaning = false;
        lastScanTime = 0;
    }

    /**
     * 关闭扫描
     */
    void stopScan() {
        // Clears the wanted state and stops the scanner directly. Exceptions, such as a null
        // scanner, are ignored.
        runningScan = false;
        try {
            mAdapter.getBluetoothLeScanner().stopScan(scanCallback);
        } catch (Exception ex) {

        }
    }

    /**
     * Resets the link fields and the stored notifications. With disconnect true, it also posts a
     * main-thread pass that disconnects each CONNECTED device, pauses 50 ms, and closes its
     * client.
     */
    private void clearConnecting(boolean disconnect) {
        mConnected = false;
        currentDeviceId = null;
        clearCurrentInfo();
        deviceInfoNotifys.clear();
        playInfoNotify.clear();
        if (!disconnect) {
            return;
        }
        if (deviceMaps.isEmpty()) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (deviceMaps) {
                    for (Map.Entry<String, MyBTDevice> entry : deviceMaps.entrySet()) {
                        MyBTDevice i = entry.getValue();
                        if (i.state == STATE_CONNECTED) {
                            i.gatt.disconnect();
                            try {
                                Thread.sleep(50l);
                            } catch (Exception ex) {

                            }
                            try {
                                i.gatt.close();
                            } catch (Exception ex) {

                            }
                        }
                    }
                }
            }
        });

    }

    /**
     * Synchronized like the send methods, so each message's fragments enter the queue together and
     * in order.
     */
    synchronized void addDataToSendQueue(boolean isDdp, byte[] buff) {
        if (buff == null || buff.length == 0) {
            return;
        }
        BleMessage p = new BleMessage();
        p.isDDP = isDdp;
        p.data = buff;
        sendList.add(p);

    }

    void clearCurrentInfo() {
        this.mConnected = false;
        this.currentDeviceId = null;
        // Fragments still queued belong to the link being cleared and must not reach the next one.
        this.sendList.clear();
        this.mDdpWriter = null;
        this.mBinWriter = null;
        this.mGatt = null;
    }

    /**
     * Clears first, so a device that is not in STATE_CONNECTED leaves no current link.
     */
    void setCurrentInfo(MyBTDevice dev) {
        clearCurrentInfo();
        if (dev.state != STATE_CONNECTED) {
            return;
        }
        mDdpWriter = dev.ddpWriter;
        mBinWriter = dev.binWriter;
        mGatt = dev.gatt;
        currentDeviceId = dev.sn;
        mConnected = true;
    }

    /**
     * Builds a time-sync message: a 20-byte ext header with fixed fields, followed by the encoded
     * TimeSync. The offset is the zone offset in minutes with its sign flipped, so UTC+8 gives
     * -480. The time is whole seconds since the epoch, and dst is 1 while daylight time is in
     * effect.
     */
    public byte[] makeSyncTime() {
        Calendar mCalendar = Calendar.getInstance(Locale.getDefault());
        int timeZoneOffset = -mCalendar.get(Calendar.ZONE_OFFSET) / 60 / 1000; // in minute
        P2P.TimeSync.Builder b = P2P.TimeSync.newBuilder();
        b.setOffset(timeZoneOffset);
        b.setTime((int) (System.currentTimeMillis() / 1000));
        TimeZone timeZone = TimeZone.getDefault();
        boolean dst = timeZone.inDaylightTime(new Date());
        if (dst) {
            b.setDst(1);
        } else {
            b.setDst(0);
        }
        P2P.TimeSync timeSync = b.build();
        byte[] d = timeSync.toByteArray();
        ExtHeader header = new ExtHeader();
        header.flag = 240;
        header.mt = 0x09C8;
        header.from = 4;
        header.osn = 1;
        header.rcode = 0;
        header.sn = 0;
        byte[] header_bytes = header.getBytes();
        // header.getBytes() must return at least 20 bytes, or arraycopy throws.
        byte[] buff = new byte[d.length + 20];
        System.arraycopy(header_bytes, 0, buff, 0, 20);
        System.arraycopy(d, 0, buff, 20, d.length);
        return buff;
    }

    /**
     * Reassembles notifications. Byte 0 is the message number, byte 1 the fragment count and byte
     * 2 the index counting down. Packages shorter than 5 bytes carry no data and are dropped.
     */
    public void addSubPackage(boolean isDdp, byte[] pkg) {
        if (pkg == null || pkg.length < 5) {
            return;
        }
        int msn = pkg[0] & 0xFF;
        int psn = 0xFF & pkg[2];
        int f = 0xFF & pkg[1];
        BlePackage bp = null;
        if (isDdp) {
            bp = bp_ddp;
        } else {
            bp = bp_bin;
        }
        // A new message number drops any half-built message on this channel and starts afresh, so
        // a lost fragment costs only its own message.
        if (msn != bp.msn) {
            bp.release();
            bp.init(msn, f, MTU);
        }

        bp.addSub(psn, pkg);
        // The message counts as complete once the assembler's psn reads 0, matching the sender's
        // final fragment index.
        if (bp.psn == 0) {
            if (isDdp) {
                byte[] ddpBuffer = bp.getDdpBuff();
                bp.release();
                // Ext packets are sorted by message type before every DDP message goes to
                // ble_recv. Types 2103 and 2540 are stored as the device-info notify and 9701 as
                // the play info, all under the current device id.
                if (DdpPacket.isExtPacket(ddpBuffer)) {
                    ExtHeader extHeader = DdpPacket.getExtHeader(ddpBuffer);
                    if (extHeader == null) {
                        return;
                    }
                    if (extHeader.mt == 2103) {
                        XLog.d(TAG, "RECV DEVICE INFO");
                        deviceInfoNotifys.put(currentDeviceId, ddpBuffer);
                        DdpMessage m = DdpPacket.decode(ddpBuffer);
                        P2P.DeviceInfoNotify msg = null;
                        try {
                            msg = P2P.DeviceInfoNotify.parseFrom(m.playload);
                        } catch (Exception ex) {

                        }
                        if (msg != null) {
                            final int cloudId = msg.getCloudid();
                            final int effnum = msg.getEffnum();
                            // Preview files load on a separate thread, and only when both values
                            // are positive, which keeps file work off the notification callback.
                            if (cloudId > 0 && effnum > 0) {
                                new Thread() {
                                    @Override
                                    public void run() {
                                        FileIOUtils.loadPreviewFiles(cloudId, effnum);
                                    }
                                }.start();
                            }
                        }


                    } else if (extHeader.mt == 9701) {
                        playInfoNotify.put(currentDeviceId, ddpBuffer);
                    } else if (extHeader.mt == 2540) {
                        deviceInfoNotifys.put(currentDeviceId, ddpBuffer);
                        DdpMessage m = DdpPacket.decode(ddpBuffer);
                        P2P.SimpleMessage msg = null;
                        try {
                            msg = P2P.SimpleMessage.parseFrom(m.playload);
                        } catch (Exception ex) {
                            XLog.d(TAG, "parse 2540 FAILED");
                        }
                        if (msg != null) {
                            XLog.d(TAG, String.format("TIMER:%s,%s,%d,%d", msg.getS1(), msg.getS2(), msg.getI1(), msg.getI2()));
                        }
                    }
                }
                if (blecb != null) {
                    blecb.ble_recv(ddpBuffer);
                }
                bp.release();
            } else {
                // A complete binary message goes out as an app event carrying the assembler's
                // flag, instead of going to the BleCallBack.
                XApp.sendEvent(11044, bp.flag, 0, bp.getDdpBuff());
                bp.release();
            }
        }
    }

    // 按广播数据的 长度/类型/数据 结构查找指定类型的数据
    byte[] getScanItem(byte[] scanRecord, int type) {
        // Walks length-type-data items, where each length byte counts the type byte plus the data.
        // Example with type 0xFF and bytes 02 01 06 03 FF AA BB: at pos 0 the length is 2 and the
        // type 1, so pos moves to 3. There, length 3 and type 0xFF match, giving AA BB. A zero
        // length, or an item running past the end, returns null.
        int len = scanRecord.length;
        int itemLen;
        for (int pos = 0; pos < len; pos = pos + itemLen + 1) {
            itemLen = scanRecord[pos] & 0xFF;
            if (itemLen == 0) {
                return null;
            }
            if (pos + 1 + itemLen > len) {
                return null;
            }
            int itemType = scanRecord[pos + 1] & 0xFF;
            int dataLen = itemLen - 1;
            byte[] item = new byte[dataLen];
            System.arraycopy(scanRecord, pos + 2, item, 0, dataLen);
            if (itemType == type) {
                return item;
            }
        }
        return null;
    }

    /**
     * One queued fragment and the channel it is written to.
     */
    class BleMessage {
        boolean isDDP;
        byte[] data;
    }

    class MyScanCallBack extends ScanCallback {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            if (!inservice) {
                return;
            }
            // Unnamed devices, and names without the prefix, are skipped before the name is
            // trimmed.
            BluetoothDevice b = result.getDevice();
            String name = b.getName();
            if (TextUtils.isEmpty(name)) {
                return;
            }
            if (!name.startsWith(NameFilter)) {
                return;
            }
            name = name.trim();

            // Each name is handled once per scan window.
            if (scanlist.containsKey(name)) {
                return;
            }
            XLog.d(TAG, "扫描到设备：" + name);
            scanlist.put(name, "Y");

            ScanRecord sc = result.getScanRecord();
            byte[] scbytes = sc.getBytes();
            byte[] mfgbytes = getScanItem(scbytes, 0xFF);
            MFG mfg = new MFG(mfgbytes);
            XLog.d(TAG, mfg.toString());

            // An existing entry is reused, keeping its DeviceBean. An idle one, or one left
            // connecting by a connect given up, has its gatt reset and is marked online again; one
            // connected, waiting to disconnect, or connecting while a connect request is under way
            // keeps its state and its gatt.
            MyBTDevice myDevice = deviceMaps.get(name);
            if (myDevice == null) {
                myDevice = new MyBTDevice();
                myDevice.sn = name;
                myDevice.db = new DeviceBean();
            }

            if (myDevice.state == STATE_OFFLINE || myDevice.state == STATE_ONLINE
                    || (myDevice.state == STATE_CONNECTING && mOpMode == OP_NONE)) {
                myDevice.gatt = null;
                myDevice.btDevice = b;

                myDevice.state = STATE_ONLINE;
            }
            // This is the time CheckThread ages devices by: any device not in WAITDIS that goes
            // unseen for 15 s is marked offline.
            myDevice.lastOnlineTime = System.currentTimeMillis();

            myDevice.db.deviceId = name;
            myDevice.db.mac = b.getAddress();
            myDevice.db.isBle = true;
            myDevice.db.bleConn = false;
            myDevice.db.lastOnline = myDevice.lastOnlineTime;
            myDevice.mfg = mfg;

            myDevice.db.name = name;
            synchronized (deviceMaps) {
                deviceMaps.put(name, myDevice);
            }
            // Auto-connect: the last connected device is requested as soon as it is seen while no
            // request is pending and no link is current.
            if (mOpMode == OP_NONE && !mConnected && name.equalsIgnoreCase(lastConnect)) {
                XLog.d(TAG, "将自动连接设备：" + name);
                devId_will_conn = name;
                setOpMode(OP_CONNECT);
            }

        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
        }

        @Override
        public void onScanFailed(int errorCode) {
            XLog.d(TAG, "扫描失败：" + errorCode);
        }
    }

    /**
     * Drives one connection attempt through a chain of callbacks: link up, service discovery, DDP
     * notify, binary notify, MTU request, then connectOver. A failed step requests a disconnect.
     */
    class MyGattCallBack extends BluetoothGattCallback {
        MyBTDevice device;
        BluetoothGattCharacteristic ddp_w;
        BluetoothGattCharacteristic ddp_r;
        BluetoothGattCharacteristic bin_w;
        BluetoothGattCharacteristic bin_r;
        /**
         * Counts successful descriptor writes. The first enables the binary notify and the second
         * moves on to the MTU request.
         */
        int notifySuccessTimes = 0;

        public MyGattCallBack(MyBTDevice dev) {
            device = dev;
        }

        /**
         * Final step: makes the device current, tells the callback, saves the device as "LastBle"
         * for auto-connect, and queues a time sync as the first message.
         */
        public void connectOver() {
            device.state = STATE_CONNECTED;
            device.ddpWriter = ddp_w;
            device.binWriter = bin_w;
            // A write left unanswered on an earlier link must not hold this one.
            mWriteState = WRITE_READY;
            setCurrentInfo(device);
            XLog.d(TAG, "连接完成");
            device.db.bleConn = true;
            device.connectedTime = System.currentTimeMillis();
            if (blecb != null) {
                blecb.ble_connect(device.db);
            }
            lastConnect = device.sn;
            Settings.get().set("LastBle", lastConnect);
            byte[] buff = makeSyncTime();
            sendDdpData(buff);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            XLog.d(TAG, "蓝牙状态发生变化 \n执行结果: " + (status == BluetoothGatt.GATT_SUCCESS) + "," + status + '\n' + "新状态: " + newState);
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                XLog.d(TAG, "设备连接上,开始扫描服务");
                // 发现服务
                device.gatt = gatt;
                device.connectStep = 1;
                device.gatt.discoverServices();
            } else {

                // A failure or disconnect closes the client and marks the device offline. The link
                // fields are cleared only if this device is current.
                XLog.d(TAG, "关闭GATT");
                try {
                    gatt.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                device.binWriter = null;
                device.state = STATE_OFFLINE;
                device.lastOnlineTime = 0;
                device.db.lastOnline = 0;
                device.db.bleConn = false;
                device.ddpWriter = null;
                if (mConnected && device.sn.equalsIgnoreCase(currentDeviceId)) {
                    clearCurrentInfo();
                }

                if (blecb != null) {
                    blecb.ble_disConnect(device.sn);
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            // A failed write ends the link through a disconnect request. Either result frees the
            // worker, which waits only while WRITE_ING is set.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mWriteState = WRITE_SUCCESS;
            } else {
                mWriteState = WRITE_FAIALED;
                disConnect(device.sn);
                XLog.d(TAG, "写数据出错，关闭连接");
            }

        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            XLog.d(TAG, "onDescriptorWrite:" + status);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                notifySuccessTimes++;
                // Android runs one GATT operation at a time, so the binary descriptor is written
                // only after the DDP descriptor write has come back.
                if (notifySuccessTimes == 1) {
                    gatt.setCharacteristicNotification(bin_r, true);
                    BluetoothGattDescriptor descriptor2 = bin_r.getDescriptor(UUID.fromString(UUID_BIN_DESCRIPTOR));
                    if (descriptor2 == null) {
                        XLog.d(TAG, "订阅消息通道失败，关闭连接");
                        disConnect(device.sn);
                        return;
                    }
                    descriptor2.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(descriptor2);
                } else if (notifySuccessTimes == 2) {  // 通知成功
                    XLog.d(TAG, "notifySuccessTimes = 2,准备MTU");
                    // Below Lollipop no MTU request is made, and MTU keeps its current value.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        gatt.requestMtu(512);
                    } else {
                        connectOver();
                    }
                }
            } else {
                disConnect(device.sn);
                XLog.d(TAG, "订阅通知失败，关闭连接");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(UUID.fromString(UUID_SERVICE));
            if (service == null) {
                XLog.d(TAG, "找不到服务，关闭连接");
                disConnect(device.sn);
                return;
            }
            XLog.d(TAG, "发现服务，准备建立消息通道");

            ddp_w = service.getCharacteristic(UUID.fromString(UUID_DDP_WRITER));
            ddp_r = service.getCharacteristic(UUID.fromString(UUID_DDP_NOTIFY));
            bin_w = service.getCharacteristic(UUID.fromString(UUID_BIN_WRITER));
            bin_r = service.getCharacteristic(UUID.fromString(UUID_BIN_NOTIFY));
            // All four characteristics are required.
            if (ddp_r == null || ddp_w == null || bin_w == null || bin_r == null) {
                XLog.d(TAG, "建立消息通道失败，关闭连接");
                disConnect(device.sn);
                return;
            }
            // Reset so that a repeated discovery during doConnect's retry counts descriptor writes
            // from zero.
            notifySuccessTimes = 0;
            gatt.setCharacteristicNotification(ddp_r, true);
            BluetoothGattDescriptor descriptor = ddp_r.getDescriptor(UUID.fromString(UUID_DDP_DESCRIPTOR));
            if (descriptor == null) {
                XLog.d(TAG, "订阅消息通道失败，关闭连接");
                disConnect(device.sn);
                return;
            }
            XLog.d(TAG, "订阅消息");
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);

        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] buff = characteristic.getValue();
            // Any notification from this device refreshes lastOnlineTime, which keeps CheckThread
            // from dropping a connected link after 5 s. Data from a device that is not current is
            // discarded.
            device.lastOnlineTime = System.currentTimeMillis();
            if (!mConnected || !device.sn.equalsIgnoreCase(currentDeviceId)) {
                return;
            }
            if (characteristic == bin_r) {
                // Binary packets of exactly 4 bytes are header-only and ignored. Parse errors are
                // swallowed so one bad package cannot break the callback.
                if (buff == null || buff.length == 4) {
                    return;
                }
                try {
                    addSubPackage(false, buff);
                } catch (Exception ex) {
                }
            } else {
                try {
                    addSubPackage(true, buff);
                } catch (Exception ex) {
                }
            }


        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            XLog.d(TAG, "设置MTU完成=" + mtu);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The ATT write header takes 3 bytes, so a negotiated 512 leaves MTU at 509 and
                // 505 data bytes per fragment. If the request fails, MTU keeps its earlier value;
                // connectOver runs either way.
                MTU = mtu - 3;
            }
            connectOver();
        }
    }

    /**
     * Alternates scan windows: the scanner runs for 3 s, stays off until 4 s have passed since it
     * stopped, then starts again. Example: start at 0 s, stop at 3 s, restart at 7 s, stop at 10
     * s. While runningScan is false, the scanner is stopped and the thread idles in 100 ms steps.
     */
    class ScanThread extends Thread {
        int tid = 0;

        public ScanThread(int sid) {
            tid = sid;
        }

        @Override
        public void run() {
            long scanStartTime = System.currentTimeMillis();
            lastScanTime = 0;
            XLog.d(TAG, "SCAN线程启动" + inservice + ",tid=" + tid + ",TSN:" + ThreadSN);
            while (!isInterrupted() && tid == ThreadSN && inservice) {
                if (!runningScan && inScaning) { // 需要暂停
                    XLog.d(TAG, "暂停扫描任务");
                    try {
                        mAdapter.getBluetoothLeScanner().stopScan(scanCallback);
                    } catch (Exception ex) {

                    }
                    inScaning = false;
                    try {
                        sleep(100);
                    } catch (Exception ex) {

                    }
                } else if (runningScan && !inScaning) { // 重新启动
                    // A lastScanTime of 0, as set by startScan, passes this test at once.
                    if ((System.currentTimeMillis() - lastScanTime) >= 4 * 1000) {
                        inScaning = true;
                        scanStartTime = System.currentTimeMillis();
                        // Clearing scanlist lets every device be handled again in the new window.
                        scanlist.clear();
                        try {
                            mAdapter.getBluetoothLeScanner().startScan(scanCallback);
                        } catch (Exception ex) {

                        }
                    }
                    try {
                        sleep(100);
                    } catch (Exception ex) {

                    }
                } else if (runningScan && inScaning) {
                    long t = System.currentTimeMillis();
                    if (t - scanStartTime >= 3 * 1000) {
                        inScaning = false;
                        lastScanTime = t;
                        try {
                            mAdapter.getBluetoothLeScanner().stopScan(scanCallback);
                        } catch (Exception ex) {

                        }
                    }
                    try {
                        sleep(100);
                    } catch (Exception ex) {

                    }
                } else {
                    try {
                        sleep(100);
                    } catch (Exception ex) {

                    }
                }
            }
            XLog.d(TAG, "SCAN线程已经结束");
        }
    } // end of scanthread

    /**
     * Once a second, sorts each device. A WAITDIS device gets a disconnect posted and an offline
     * report on every pass until its state changes. A connected device silent for more than 5 s is
     * disconnected. Any other device unseen for 15 s is marked OFFLINE, reported only when it
     * changes; the rest are reported online on every pass.
     */
    class CheckThread extends Thread {
        int tid = 0;

        public CheckThread(int t) {
            tid = t;
        }

        @Override
        public void run() {
            XLog.d(TAG, "CHECK线程启动");
            List<MyBTDevice> offs = new ArrayList<>();
            while (!isInterrupted() && tid == ThreadSN && inservice) {
                try {
                    sleep(1000);
                } catch (Exception ex) {

                }
                if (deviceMaps.isEmpty()) {
                    continue;
                }
                offs.clear();
                // Example at t = 100000 ms: offTime is 95000 and realOffTime 85000. A connected
                // device last heard at 94000 is disconnected, and an online one last seen at 84000
                // goes offline.
                long offTime = System.currentTimeMillis() - 5000;
                long realOffTime = System.currentTimeMillis() - 15000;
                synchronized (deviceMaps) {
                    for (Map.Entry<String, MyBTDevice> entry : deviceMaps.entrySet()) {
                        final MyBTDevice i = entry.getValue();
                        if (i.state == STATE_WAITDIS) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        i.gatt.disconnect();
                                    } catch (Exception ex) {

                                    }
                                }
                            });
                            if (blecb != null) {
                                blecb.ble_offline(i.sn);
                            }
                        } else if (i.state == STATE_CONNECTED && i.lastOnlineTime < offTime) { // 超过一段时间未上线
                            doDisconnect(i.sn);
                        } else if (i.lastOnlineTime < realOffTime) {
                            if (i.state != STATE_OFFLINE && blecb != null) {
                                blecb.ble_offline(i.sn);
                            }
                            i.state = STATE_OFFLINE;
                        } else {
                            if (blecb != null) {
                                blecb.ble_online(i.db);
                            }
                        }
                    }
                }
            }
            XLog.d(TAG, "CHECK线程已经结束");
        }
    } // end of check thread

    /**
     * Serves a pending request before sending. A connect therefore holds back sending for its
     * whole duration, up to about 9 s of waiting.
     */
    class WorkerThread extends Thread {
        int tid = 0;

        public WorkerThread(int t) {
            tid = t;
        }

        @Override
        public void run() {
            XLog.d(TAG, "WORKER线程启动，TID=" + tid + ",SID=" + ThreadSN);
            BleMessage msg = null;
            while (!interrupted() && tid == ThreadSN && inservice) {
                // Pending connect and disconnect requests run before any queued sends and reset
                // the mode afterwards; a connect resets it only if no other request replaced it.
                if (mOpMode == OP_CONNECT) {
                    doConnect(devId_will_conn);
                    endOpMode(OP_CONNECT);
                    continue;
                }

                if (mOpMode == OP_DISCONN) {
                    doDisconnect(devId_will_dis);
                    mOpMode = OP_NONE;
                    continue;
                }

                if (mConnected) {
                    if (mWriteState == WRITE_ING) {
                        try {
                            sleep(2);
                        } catch (Exception ex) {

                        }
                        continue;
                    }
                    msg = sendList.poll();
                    if (msg == null) {
                        try {
                            sleep(5);
                        } catch (Exception ex) {

                        }
                        continue;
                    }
                    // After each send the loop sleeps 20 ms, so fragments leave at most one per 20
                    // ms plus the write round trip. At MTU 20, that is under 16 × 50 = 800 data
                    // bytes a second.
                    doSend(msg);

                }
                try {
                    sleep(20);
                } catch (Exception ex) {

                }
            }
            XLog.d(TAG, "WORKER线程已经结束");
        }

        /**
         * Connects one device and waits for the outcome. It stops scanning, hands the old link to
         * CheckThread as WAITDIS, and posts connectGatt on the main thread. It waits up to 5 s,
         * retries the stalled step once and waits up to 4 s more, then gives up. Scanning restarts
         * after the first wait.
         */
        public synchronized void doConnect(String deviceId) {
            MyBTDevice d = deviceMaps.get(deviceId);
            if (d == null) {
                endOpMode(OP_CONNECT);
                return;
            }

            // Only a device that the last scan marked ONLINE can be connected.
            if (d.state != STATE_ONLINE) { // 设备不在线
                endOpMode(OP_CONNECT);
                return;
            }
            XLog.d(TAG, "准备连接到:[" + deviceId + "],当前链接：" + currentDeviceId);
            if (mConnected && currentDeviceId.equalsIgnoreCase(deviceId)) {
                endOpMode(OP_CONNECT);
                return;
            }

            if (d.state == STATE_CONNECTED) { // 其实已经连上
                XLog.d(TAG, "当前连接已存在");
                setCurrentInfo(d);
                byte[] b = deviceInfoNotifys.get(d.sn);
                if (b != null) {
                    blecb.ble_recv(b);
                }
                endOpMode(OP_CONNECT);
                return;
            }
            XLog.d(TAG, "关闭扫描");
            // Scanning stays off during the first wait, and the thread pauses 100 ms before
            // connecting.
            stopScan();
            try {
                sleep(100);
            } catch (Exception ex) {

            }

            if (mConnected && currentDeviceId != null) {
                XLog.d(TAG, "断开当前连接的控制器:" + currentDeviceId);
                MyBTDevice old = deviceMaps.get(currentDeviceId);
                if (old != null) {
                    // The old link is not closed here; CheckThread posts its disconnect on its
                    // next pass.
                    old.state = STATE_WAITDIS;
                }
            }

            clearCurrentInfo();
            d.lastOnlineTime = System.currentTimeMillis();
            d.connectedTime = 0;
            d.state = STATE_CONNECTING;
            d.connectStep = 0;
            // The device is marked CONNECTING before connectGatt is posted, so the wait below
            // watches for the callbacks to move it on.
            final MyBTDevice device = d;
            final MyGattCallBack callback = new MyGattCallBack(device);
            XLog.d(TAG, "发送连接请求");
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    device.gatt = device.btDevice.connectGatt(XApp.self(), false, callback, BluetoothDevice.TRANSPORT_LE);
                }
            });
            int indx = 0;
            // Waits up to 50 × 100 ms = 5 s. Refreshing lastOnlineTime meanwhile keeps CheckThread
            // from marking the device offline.
            while (inservice && indx < 50) {
                indx++;
                if (device.state != STATE_CONNECTING) {
                    break;
                }
                try {
                    sleep(100);
                } catch (Exception ex) {

                }
                device.lastOnlineTime = System.currentTimeMillis();
            }
            XLog.d(TAG, "完成第一遍连接指令，indx=" + indx + ", STATE=" + device.state);
            startScan();

            if (device.state == STATE_CONNECTED) { // 连上了
                endOpMode(OP_CONNECT);
                return;
            }

            // Still connecting at step 0 means the link never came up, so a new client is opened.
            // At step 1, services were not set up, so discovery is repeated. Then up to 40 × 100
            // ms = 4 s more.
            if (device.state == STATE_CONNECTING) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (device.connectStep == 0) {
                            // The first client is closed before a new one replaces it.
                            if (device.gatt != null) {
                                device.gatt.close();
                            }
                            device.gatt = device.btDevice.connectGatt(XApp.self(), false, callback, BluetoothDevice.TRANSPORT_LE);
                        } else if (device.connectStep == 1) {
                            device.gatt.discoverServices();
                        }
                    }
                });
                indx = 0;
                while (inservice && indx < 40) {
                    indx++;
                    if (device.state != STATE_CONNECTING) {
                        break;
                    }

                    try {
                        sleep(100);
                    } catch (Exception ex) {

                    }
                }
            }

            // A link that came up but never finished setup is disconnected; its state change then
            // marks the device OFFLINE.
            if (device.state == STATE_CONNECTING && device.connectStep == 1) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            device.gatt.disconnect();
                        } catch (Exception ex) {

                        }
                    }
                });

            }

            endOpMode(OP_CONNECT);
        }

        public void doSend(BleMessage msg) {
            // With no current link, the fragment taken from the queue is not sent.
            if (!mConnected) {
                return;
            }

            // DDP and binary messages go to separate write characteristics of the current GATT.
            // WRITE_ING holds the next message until onCharacteristicWrite answers, or is dropped
            // at once when the stack refuses the write, as no callback follows then.
            mWriteState = WRITE_ING;
            if (msg.isDDP) {
                mDdpWriter.setValue(msg.data);// 设置数值
                if (!mGatt.writeCharacteristic(mDdpWriter)) {
                    mWriteState = WRITE_FAIALED;
                }
            } else {
                mBinWriter.setValue(msg.data);// 设置数值
                if (!mGatt.writeCharacteristic(mBinWriter)) {
                    mWriteState = WRITE_FAIALED;
                }
            }
        }

    }    // end of worker
}
