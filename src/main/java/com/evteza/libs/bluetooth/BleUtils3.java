/*
 * Manages Bluetooth LE discovery, a single active GATT link and framed two-way messaging with
 * scanned devices, reporting to a BleCallBack and the app event bus. A ScanThread runs repeated
 * scan windows, and each scan hit becomes a MyBTDevice entry. A WorkerThread carries out one
 * pending connect or disconnect request at a time and otherwise writes queued fragments one by
 * one. A CheckThread sends heartbeats and ages entries offline. Each connection passes through a
 * MyGattCallBack chain of service discovery, two notification subscriptions and an MTU request
 * before connectOver publishes the link. Incoming fragments are reassembled per channel. All
 * threads share the flags mConnected, mOpMode, mWriteState and ThreadSN.
 */
package com.evteza.libs.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.evteza.libs.Settings;
import com.evteza.libs.XApp;
import com.evteza.libs.XLog;
import com.evteza.libs.beans.DeviceBean;
import com.evteza.libs.ddp.BlePackage;
import com.evteza.libs.ddp.DdpMessage;
import com.evteza.libs.ddp.DdpPacket;
import com.evteza.libs.ddp.ExtHeader;
import com.evteza.libs.ddp.P2P;
import com.evteza.libs.event.EventDispatcherEnum;
import com.evteza.libs.utils.FileCache;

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

/**
 * Gatt connect and disconnect calls are posted to the main looper through mainHandler. Threads and
 * GATT callbacks share this object's fields, and only setOpMode, endOpMode, doDisconnect, the two
 * send methods and addDataToSendQueue synchronize on it.
 */
class BleUtils3 extends BleUtils{
    /**
     * Looked up by onServicesDiscovered: one service that holds a writer and notify characteristic
     * for the DDP channel, another pair for the BIN channel, and an optional uploader.
     * UUID_DDP_DESCRIPTOR is the descriptor read from both notify characteristics to switch
     * notifications on.
     */
    public static final String UUID_SERVICE = "00000074-1972-1925-3022-077119514e44";
    public static final String UUID_DDP_WRITER = "01020074-1972-1925-3022-077119514e44";
    public static final String UUID_DDP_NOTIFY ="01010074-1972-1925-3022-077119514e44";
    public static final String UUID_DDP_DESCRIPTOR="00002902-0000-1000-8000-00805f9b34fb";
    public static final String UUID_BIN_WRITER = "02020074-1972-1925-3022-077119514e44";
    public static final String UUID_BIN_NOTIFY = "02010074-1972-1925-3022-077119514e44";
    public static final String UUID_BIN_DESCRIPTOR="00002902-0000-1000-8000-00805f9b34fb";
    public static final String UUID_UPLOADER = "27923001-2072-1925-3022-077119514e44";

    BluetoothAdapter mAdapter;
    BleCallBack blecb;
    /**
     * Keyed by the advertised device name, which also serves as the device id everywhere. Full
     * walks in getDeviceList, CheckThread and clearConnecting, and the put in onScanResult, lock
     * on the map itself.
     */
    Map<String, MyBTDevice> deviceMaps = new HashMap<>();
    /**
     * Holds the last MFD parsed for each name. It is passed back into the MFD constructor on the
     * next scan hit.
     */
    Map<String, MFD> mfdMaps = new HashMap<>();
    /**
     * Hold the last complete DDP packet of two header types. They are keyed by currentDeviceId
     * when the packet arrives and are emptied by clearConnecting.
     */
    Map<String, byte[]> deviceInfoNotifys = new HashMap<>();
    Map<String, byte[]> playInfoNotify = new HashMap<>();
    /**
     * Each thread stores the ThreadSN it was created with and loops only while that still matches,
     * so bumping ThreadSN ends the old set.
     */
    WorkerThread workerThread;
    CheckThread checkThread;
    ScanThread scanThread;


    /**
     * Fragments waiting for WorkerThread. Writes are dequeued one at a time, and clearCurrentInfo
     * empties the queue.
     */
    Queue<BleMessage> sendList=new ConcurrentLinkedQueue<>();

    /**
     * The active link. setCurrentInfo sets these fields together from a connected MyBTDevice, and
     * clearCurrentInfo nulls them. doSend writes only through them.
     */
    String currentDeviceId;
    BluetoothGatt mGatt;
    BluetoothGattCharacteristic mDdpWriter;
    BluetoothGattCharacteristic mBinWriter;
    BluetoothGattCharacteristic mUploader;

    /**
     * Set false by stopService. Scan results are then ignored and the thread loops stop.
     */
    boolean inservice=true;
    static boolean needSyncTime=false;//是否调整下时间？

    static final String TAG="BLES";

    /**
     * The pending request the WorkerThread acts on. Transitions go through setOpMode, which
     * decides whether a new request may replace the current one.
     */
    public static final int OP_NONE=0;//
    public static final int OP_CLOSE=1;//关闭
    public static final int OP_DISCONN=2;//断开连接
    public static final int OP_CONNECT=3;//连接
    public static final int OP_STOPED=99;//停止工作

    /**
     * Values of MyBTDevice.state. A scan hit makes an entry ONLINE, doConnect makes it CONNECTING,
     * and connectOver makes it CONNECTED. The link being replaced is made WAITDIS, and timeouts or
     * GATT failure make an entry OFFLINE.
     */
    public static final int STATE_OFFLINE=0;//
    public static final int STATE_CONNECTING=1;
    public static final int STATE_CONNECTED=2;
    public static final int STATE_ONLINE=4;
    public static final int STATE_WAITDIS=5;//等待断开

    /**
     * True only between setCurrentInfo on a connected device and the next clearCurrentInfo.
     * Sending, heartbeats and receiving all check it first.
     */
    boolean mConnected=false;

    Handler mainHandler = new Handler(Looper.getMainLooper());

    private int mOpMode = OP_NONE;
    int ThreadSN=0;
    /**
     * runningScan means scanning is allowed. inScaning means ScanThread has the scanner started
     * right now.
     */
    boolean runningScan=false;
    boolean inScaning=false;
    /**
     * Bytes per write. It stays 20 until onMtuChanged sets the negotiated MTU minus 3, and each
     * fragment spends 4 of these bytes on its header.
     */
    int MTU=20;
    /**
     * Target ids for the pending OP_CONNECT and OP_DISCONN requests. They are read by
     * WorkerThread.
     */
    String devId_will_conn="";
    String devId_will_dis="";
    /**
     * lastConnect holds the device auto-connected when a scan sees it again. It is loaded from
     * Settings "LastBle" and saved by connectOver.
     */
    String connectedList="";
    long lastScanTime=0;
    String lastConnect="";
    /**
     * Time of the last write attempt. CheckThread sends a heartbeat only after 1.5 s without one.
     */
    long lastSendTime=0;

    /**
     * Lets ScanThread start one scan window while a link is up. It is cleared as soon as that
     * window starts.
     */
    boolean forceScan=false;

    /**
     * Message number shared by all fragments of one outgoing buffer, on both the DDP and BIN
     * channels.
     */
    byte myPn=0;

    /**
     * One reassembler per incoming channel, so that a BIN notification cannot restart a half-built
     * DDP message, or the other way round.
     */
    private BlePackage bp_ddp = new BlePackage();
    private BlePackage bp_bin = new BlePackage();

    public static final int WRITE_ING=1;
    public static final int WRITE_SUCCESS=2;
    public static final int WRITE_FAIALED=3;
    public static final int WRITE_READY=4;
    /**
     * Set to WRITE_ING makes WorkerThread wait for onCharacteristicWrite. Any other value lets the
     * next fragment go out.
     */
    int mWriteState=0;
    MyScanCallBack scanCallback;

    /**
     * Names seen in the current scan window. The map drops repeat hits, and its size decides the
     * single-device auto-connect in ScanThread.
     */
    Map<String,String> scanlist=new HashMap<>();

    String lastScanDev="";

    /**
     * Select the characteristic that doSend writes to.
     */
    static int TYPE_DDP=0;
    static int TYPE_BIN =1;
    static int TYPE_UPLOAD =2;


    /**
     * Must run before startService, because ScanThread and stopScan use mAdapter and scanCallback.
     * It also loads the last connected device id used for auto-connect.
     */
    @Override
    public void init() {

        mAdapter = BluetoothAdapter.getDefaultAdapter();
        connectedList=Settings.get().getString("UsedBleList", "");
        lastConnect=Settings.get().getString("LastBle", "");

        scanCallback=new MyScanCallBack();
    }

    class MyScanCallBack extends ScanCallback{

        /**
         * A fact_id of 0 always passes. Any other id is decided by myFilter when one is set, and
         * passes when none is.
         */
        public boolean checkFactory(int fid) {
            if (fid == 0 ){
                //用于测试，这里放行所有
                return true;
            }
            if(myFilter!=null) {
                return myFilter.bleCheckFactory(fid);
            }

            return true;
        }

        /**
         * A null name or one shorter than 6 characters after trimming is rejected before myFilter
         * is asked.
         */
        public boolean checkName(String nm){
            if(nm==null || nm.trim().length()<6){
                return false;
            }

            if(myFilter!=null)
                return myFilter.bleCheckName(nm);


            return true;
        }

        /**
         * Filters a hit by service state, signal strength, name and factory id. It then merges the
         * hit into the MyBTDevice entry, notifies ble_online, and may request an auto-connect to
         * lastConnect.
         */
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            if(!inservice)
                return ;

            BluetoothDevice dev = result.getDevice();
            String nm = dev.getName();

            int rssi=result.getRssi();
            // Hits at -95 dBm or weaker are dropped before any parsing.
            if(rssi<= -95){
                return ;
            }

            boolean isDev=checkName(nm);
            if(!isDev)
                return ;

            // Each name is handled once per scan window. ScanThread clears scanlist when it starts
            // a new window.
            if(scanlist.containsKey(nm))
                return ;
            scanlist.put(nm,"Y");

            byte [] scanRecord=result.getScanRecord().getBytes();
            MFD mfd =mfdMaps.get(nm);

            //先解析MFG，然后再解析名字
            try {
                // Reads the 0xFF record item and builds a new MFD from it and the previous one for
                // this name. An exception drops the whole hit, because mfd becomes null.
                byte[] b = getScanItem(scanRecord, 0xFF,false);
                mfd = new MFD(b, mfd);
            }catch (Exception e){
                e.printStackTrace();
                XLog.d(TAG, "MFG故障：" + e.getMessage());
                mfd = null;
            }

            if(mfd==null)
                return ;
            if(!checkFactory(mfd.fact_id))
                return ;

            String fullName = "";
            try{
                // The second 0xFF item is searched from byte 30 on. If parsing fails, fullName
                // stays empty and the MFD's own name is kept.
                byte[] extName=getScanItem(scanRecord,0xff,true);
                fullName=new String(extName,"utf-8").trim();
            }catch (Exception e){

            }

            //解析获取延申名字，这里作为显示名来使用
            if(fullName!=null && fullName.length()>0){
                mfd.name=fullName;
            }

            if(mfd.name==null){
                mfd.name ="";
            }

            XLog.d(TAG, String.format("SN=%s, MFD=%s", nm, mfd == null ? "NONE" : mfd.toString()));

            mfdMaps.put(nm, mfd);

            // The first hit for a name creates the entry with an empty DeviceBean. Later hits
            // reuse it, so callers that hold the object see the updates.
            MyBTDevice md = deviceMaps.get(nm);
            if (md == null) {
                md = new MyBTDevice();
                md.sn = nm;
                md.db = new DeviceBean();
            }
            // A scan hit sets an idle entry to ONLINE and clears its old gatt reference, as it does
            // one left CONNECTING by a connect given up. An entry connected, waiting to disconnect,
            // or connecting while a connect request is under way keeps its state and its gatt.
            if(md.state==STATE_OFFLINE || md.state==STATE_ONLINE
                    || (md.state==STATE_CONNECTING && mOpMode==OP_NONE)) {
                md.gatt = null;
                md.btDevice = dev;
                md.state = STATE_ONLINE;
            }

            // Refreshed on every hit, whatever the state. This timestamp is what keeps CheckThread
            // from aging the entry offline.
            md.lastOnlineTime=System.currentTimeMillis();
            md.db.deviceId=nm;
            md.db.mac = dev.getAddress();
            md.db.isBle = true;
            md.db.bleConn=false;
            md.db.lastOnline=md.lastOnlineTime;
            md.mfd=mfd;
            md.db.rssi=result.getRssi();
            md.db.name=mfd.name;
            md.db.runMode = mfd.runMode;
            md.db.runAsLeader = mfd.isLeader;

            if(blecb!=null){
                blecb.ble_online(md);
            }

            synchronized (deviceMaps) {
                deviceMaps.put(nm, md);
            }

            lastScanDev=nm;

            // Auto-connect happens only when no request is pending and no link is up, and only for
            // the device connected last. The name comparison ignores case.
            if(mOpMode==OP_NONE && mConnected==false){
                if(nm.equalsIgnoreCase(lastConnect)){
                    XLog.d(TAG,"将自动连接设备[1]："+nm);
                    devId_will_conn=nm;
                    setOpMode(OP_CONNECT);
                }
            }


        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
        }

        @Override
        public void onScanFailed(int errorCode) {
            XLog.d(TAG,"扫描失败："+errorCode);
        }
    }

    @Override
    public void setCallback(BleCallBack _cb) {
        blecb=_cb;

    }

    /**
     * Returns a snapshot list taken under the map lock. Entries that are OFFLINE or WAITDIS are
     * left out.
     */
    @Override
    public List<MyBTDevice> getDeviceList() {
        List<MyBTDevice> md = new ArrayList<>();
        synchronized (deviceMaps) {
            for(Map.Entry<String,MyBTDevice> me:deviceMaps.entrySet()){
              MyBTDevice dev=me.getValue();
              if(dev.state==STATE_CONNECTED || dev.state==STATE_ONLINE ||  dev.state==STATE_CONNECTING){
                  md.add(dev);
              }
            }
        }

        return md;
    }

    @Override
    public String getCurrentDeviceId() {
        return currentDeviceId;
    }


    /**
     * clearConnecting(false) only resets fields and notification caches. The new ThreadSN retires
     * any threads left from an earlier start. startScan just raises the flags that ScanThread acts
     * on.
     */
    @Override
    public void startService() {

        XLog.d(TAG,"开启服务");
        clearConnecting(false);
        mOpMode=OP_NONE;
        ThreadSN++;
        inservice=true;
        XLog.d(TAG,"SID="+ThreadSN);

        workerThread=new WorkerThread(ThreadSN);
        workerThread.start();
        checkThread=new CheckThread(ThreadSN);
        checkThread.start();
        scanThread=new ScanThread(ThreadSN);
        scanThread.start();

        startScan();

    }

    /**
     * Stops the scanner first. It then posts disconnect and close for every connected gatt, clears
     * the link and sets inservice false. It bumps ThreadSN so all three loops exit even if an
     * interrupt is missed.
     */
    @Override
    public void stopService() {
        XLog.d(TAG,"关闭服务");

        //先停止本地的扫描

        XApp.sendEvent(EventDispatcherEnum.BLE_SERVICE_STOP);

        stopScan();

        clearConnecting(true);
        clearCurrentInfo();
        inservice=false;
        ++ThreadSN;

        // The interrupt wakes a thread out of its sleep. The loop then sees the changed ThreadSN
        // or inservice and ends.
        if(workerThread!=null && !workerThread.isInterrupted()){
            workerThread.interrupt();
            workerThread=null;
        }

        if(checkThread!=null && checkThread.isInterrupted()==false){
            checkThread.interrupt();
            checkThread=null;
        }

        if(scanThread!=null && scanThread.isInterrupted()==false){
            scanThread.interrupt();
            scanThread=null;
        }

    }

    @Override
    public byte[] getDeviceInfoNotify(String sn) {
        return deviceInfoNotifys.get(sn);
    }

    @Override
    public byte[] getPlayInfoNotify(String sn) {
        return playInfoNotify.get(sn);
    }

    /**
     * Splits buff into fragments of MTU bytes: a 4-byte header plus MTU-4 data bytes. For example,
     * MTU 20 and 40 bytes give packs 3: two full fragments with remaining-count 2 and 1, then an
     * 8-byte tail taken from offset 32 with count 0.
     */
    @Override
    public synchronized void sendDdpData(byte []buff) {
        if(mConnected==false){
           return ;
        }
        if(buff==null || buff.length==0)
            return ;

        int dlen=buff.length;
        int rmLen=this.MTU-4;

        int packs = dlen / rmLen;
        if (dlen % rmLen > 0) packs++;

        // All fragments of this buffer share one message number. It wraps at 256 as a byte, and
        // the receiver reads it unsigned. The method is synchronized, so the fragments of two
        // messages never interleave in the queue.
        ++myPn;

        // Header: [0] message number, [1] total fragments, [2] fragments still to follow, so the
        // last one carries 0, [3] flag, which is always 0 on DDP. The byte casts mean packs counts
        // above 255 wrap.
        for (int i = 0; i < dlen / rmLen; i++) {
            byte[] bf = new byte[MTU];
            bf[0] = myPn;
            bf[1] = (byte) packs;
            bf[2] = (byte) (packs - i - 1);
            bf[3] = 0;

            System.arraycopy(buff, i * rmLen, bf, 4, rmLen);
            addDataToSendQueue(TYPE_DDP, bf);
        }

        // The tail exists only when the length is not a multiple of MTU-4, and it is sized to its
        // data. With an exact multiple, the last full fragment already carries 0 in byte 2.
        if (dlen % rmLen > 0) {
            //最后一个
            int lastLen = dlen % rmLen;
            byte[] lastdb = new byte[4 + lastLen];
            lastdb[0] = myPn;
            lastdb[1] = (byte) packs;
            lastdb[3] =0;
            lastdb[2] = 0;
            System.arraycopy(buff, (packs - 1) * rmLen, lastdb, 4, lastLen);

            addDataToSendQueue(TYPE_DDP, lastdb);
        }



    }

    @Override
    public synchronized void sendBinData(byte[] buff, int flag) {
        if (mConnected == false) {
            return;
        }
        if(buff==null || buff.length==0)
            return ;

        int dlen=buff.length;
        int rmLen=this.MTU-4;

        int packs = dlen / rmLen;
        byte[] lastdb = null;
        if (dlen % rmLen > 0) {
            packs++;
            //最后一个
            int lastLen = dlen % rmLen;
            lastdb = new byte[4 + lastLen];
        }

        ++myPn;

        for (int i = 0; i < dlen / rmLen; i++) {
            byte [] bf = new byte[MTU];
            bf[0] = myPn;
            bf[1] = (byte) packs;
            bf[2] = (byte) (packs - i - 1);
            bf[3] = (byte) flag;

            System.arraycopy(buff, i * rmLen, bf, 4, rmLen);
            addDataToSendQueue(TYPE_BIN, bf);
        }

        if (dlen % rmLen > 0) {
            //最后一个
            int lastLen = dlen % rmLen;
            lastdb[0] = myPn;
            lastdb[1] = (byte) packs;
            lastdb[3] = (byte) flag;
            lastdb[2] =0;
            System.arraycopy(buff, (packs - 1) * rmLen, lastdb, 4, lastLen);

            addDataToSendQueue(TYPE_BIN, lastdb);
        }




    }

    @Override
    public void sendUploadData(byte[] buff) {
        if (mConnected == false) {
            return;
        }
        if(mUploader==null){
            return ;
        }
        if(buff==null || buff.length==0)
            return ;
        addDataToSendQueue(TYPE_UPLOAD, buff);
    }


    /**
     * Ignores ids never seen in a scan, and the device already linked. Otherwise it queues an
     * OP_CONNECT that setOpMode may refuse while a disconnect is pending.
     */
    @Override
    public void connectTo(String deviceId) {
        XLog.d(TAG,"准备连接到"+deviceId);
        MyBTDevice md = deviceMaps.get(deviceId);
        if(md==null){
            return ;
        }

        if(mConnected && currentDeviceId.equalsIgnoreCase(deviceId)){
            return ;
        }
        devId_will_conn=deviceId;
        setOpMode(OP_CONNECT);
    }

    /**
     * Clears the active link at once when sn is the current device. The GATT disconnect itself
     * happens later on WorkerThread through doDisconnect.
     */
    @Override
    public void disConnect(String sn) {
        XLog.d(TAG,"主动断开"+sn);
        if(sn==currentDeviceId){
            clearCurrentInfo();
        }

        devId_will_dis=sn;
        setOpMode(OP_DISCONN);
    }


    /**
     * OP_STOPED and OP_CLOSE refuse every request, and OP_DISCONN refuses only OP_CONNECT.
     * Anything else overwrites. For example, a disconnect during a connect replaces OP_CONNECT,
     * and the connect's endOpMode then leaves OP_DISCONN in place.
     */
    synchronized boolean setOpMode(int mode) {
        if(mOpMode==OP_STOPED)
            return false;
        XLog.d(TAG,"SET OPMODE:"+mode);

        if (mOpMode == OP_NONE) {
            mOpMode = mode;
            return true;
        }
        if (mOpMode == OP_CLOSE) {
            return  false;
        }
        //已经在断开中
        if (mOpMode == OP_DISCONN && mode==OP_CONNECT) {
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
        if (mOpMode == mode)
            mOpMode = OP_NONE;
    }

    //断开连接，在主线程断开Gatt
    public synchronized void doDisconnect(String sn) {
        // Marks the entry OFFLINE with a zero online time and reports ble_disConnect. It tears
        // down the active link only if sn matches the current device, ignoring case.
        XLog.d(TAG, "doDisconnect"+sn);
        MyBTDevice md = deviceMaps.get(sn);
        if(md==null){
            return ;
        }
        md.state=STATE_OFFLINE;
        md.lastOnlineTime=0;
        md.db.lastOnline=0;
        md.db.bleConn=false;
        if(blecb!=null){
            blecb.ble_disConnect(sn);
        }
        if(mConnected==true && sn.equalsIgnoreCase(currentDeviceId)){
            mConnected=false;
            currentDeviceId=null;

            clearCurrentInfo();
        }

        // The disconnect runs on the main looper. The resulting state change reaches
        // onConnectionStateChange, whose failure branch closes the gatt.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (md.gatt != null) {
                    try {
                        md.gatt.disconnect();
                    } catch (Exception ex) {

                    }
                }

            }
        });

    }



    /**
     * Only sets flags. Resetting lastScanTime to 0 means ScanThread's 4-second gap has already
     * passed, so a window starts on its next turn.
     */
    void startScan() {
        XLog.d(TAG,"开始BLE扫描");
        runningScan=true;
        inScaning=false;
        lastScanTime=0;

    }

    /**
     * Stops the scanner at once. inScaning is left set, so ScanThread's pause branch also calls
     * stopScan once and then clears it.
     */
    void stopScan() {
        runningScan=false;

        try{
            mAdapter.getBluetoothLeScanner().stopScan(scanCallback);
        }catch (Exception ex){

        }

    }

    /**
     * If linked to a device whose id differs from falseConnect, ignoring case, that link is
     * disconnected. forceScan then lets one scan window run even while connected.
     */
    @Override
    public void startForceScan(String falseConnect) {
        //当前连接已经假死，需要断开
        if(mConnected==true  && currentDeviceId.equalsIgnoreCase(falseConnect)==false){
            XLog.d(TAG,"当前连接已经失效，断开"+ currentDeviceId);
            disConnect(currentDeviceId);
        }


        forceScan=true;
    }

    //停止连接
    private void clearConnecting(boolean beforeclose) {

        // Always resets the active link and both notification caches. Only when beforeclose is
        // true does it also post a main-thread pass that disconnects, waits 50 ms, then closes
        // every CONNECTED entry's gatt.
        mConnected=false;
        currentDeviceId=null;
        clearCurrentInfo();

        this.deviceInfoNotifys.clear();
        this.playInfoNotify.clear();
        if(beforeclose==false)
            return ;
        if(deviceMaps.isEmpty()){
            return ;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                synchronized (deviceMaps) {
                    for (Map.Entry<String, MyBTDevice> me : deviceMaps.entrySet()) {
                        MyBTDevice dev = me.getValue();
                        if (dev.state == STATE_CONNECTED) {
                            dev.gatt.disconnect();
                            try {
                                Thread.sleep(50);
                            } catch (Exception ex) {
                            }
                            try {
                                dev.gatt.close();
                            } catch (Exception ex) {

                            }

                        }
                    }
                }
            }
        });

    }



    //创建一个发送的消息池
    class BleMessage{
        /**
         * One queued write. data is a fragment already framed by the send methods, or a raw upload
         * buffer.
         */
        int type;//0:DDP  1:BIN  2:UPLOAD

        byte []data;
    }
    /**
     * Empty or null data is dropped, which keeps zero-length writes off the link.
     */
    synchronized void addDataToSendQueue(int type,byte [] data){
        if(data==null || data.length==0)
            return;

        BleMessage bm=new BleMessage();
        bm.type=type;
        bm.data=data;
        sendList.add(bm);


    }

    /**
     * Any path that ends or replaces the link goes through here. With mConnected false, the send
     * methods, heartbeats and incoming notifications stop at their first check.
     */
    void clearCurrentInfo() {
       mConnected=false;
       currentDeviceId=null;
       // Fragments still queued belong to the link being cleared and must not reach the next one.
       sendList.clear();

       mDdpWriter=null;
       mBinWriter =null;
       mUploader =null;
       mGatt=null;

    }
    /**
     * Publishes a device only if it is CONNECTED. Otherwise it leaves everything cleared.
     */
    void setCurrentInfo(MyBTDevice md) {
        clearCurrentInfo();
        if (md.state != STATE_CONNECTED) {
            return;
        }
        mDdpWriter = md.ddpWriter;
        mBinWriter = md.binWriter;
        mUploader =md.uploader;
        mGatt = md.gatt;
        currentDeviceId = md.sn;

        mConnected = true;

    }

    /**
     * Builds a DDP ext-header packet that carries a TimeSync protobuf. ZONE_OFFSET is in ms, so
     * dividing by 60 and 1000 gives minutes, then negated: UTC+8 gives 28,800,000 ms, then 480,
     * then offset -480. Time is in whole seconds since the epoch, and dst is 1 or 0 from the
     * default TimeZone.
     */
    public byte [] makeSyncTime(){

        int timeOffset = Calendar.getInstance(Locale.getDefault()).get(Calendar.ZONE_OFFSET) / 60 / 1000;
        timeOffset = -timeOffset;

        P2P.TimeSync.Builder mb = P2P.TimeSync.newBuilder();
        mb.setOffset(timeOffset);
        mb.setTime((int) (System.currentTimeMillis() / 1000));
        TimeZone tz = TimeZone.getDefault();
        boolean inDST=tz.inDaylightTime(new Date());
        if(inDST){
            mb.setDst(1);
        }else{
            mb.setDst(0);
        }
        byte[] data = mb.build().toByteArray();


        // The first 20 bytes of the header are placed in front of the protobuf payload.
        // sendDdpData then fragments the result.
        ExtHeader eh = new ExtHeader();
        eh.flag=0xf0;
        eh.mt=2504;
        eh.from=4;
        eh.osn=1;
        eh.rcode=0;
        eh.sn=0;
        byte [] hb = eh.getBytes();
        byte[] dtb = new byte[data.length + 20];
        System.arraycopy(hb, 0, dtb, 0, 20);
        System.arraycopy(data, 0, dtb, 20, data.length);
        return dtb;
    }

    /**
     * Same 20-byte header layout, with mt 2904 and a SimpleMessage payload whose i1 is 0. An
     * incoming packet with mt 2904 is parsed as an EffectList in addSubPackage.
     */
    public byte [] makeEffectListReq(){

        P2P.SimpleMessage.Builder mb = P2P.SimpleMessage.newBuilder();
        mb.setI1(0);
        byte[] data = mb.build().toByteArray();


        ExtHeader eh = new ExtHeader();
        eh.flag=0xf0;
        eh.mt=2904;
        eh.from=4;
        eh.osn=1;
        eh.rcode=0;
        eh.sn=0;
        byte [] hb = eh.getBytes();
        byte[] dtb = new byte[data.length + 20];
        System.arraycopy(hb, 0, dtb, 0, 20);
        System.arraycopy(data, 0, dtb, 20, data.length);
        return dtb;
    }


    /**
     * Feeds one framed fragment into the channel's reassembler. A complete DDP message is
     * inspected by header type and handed to blecb. A complete BIN message is sent as a BLE_SYNC
     * event. Buffers shorter than 5 bytes, a header plus at least one data byte, are ignored.
     */
    public void addSubPackage(boolean isDdp,byte [] buff){
        if(buff==null || buff.length<5){
            return ;
        }

        // The header bytes are read unsigned, the same layout sendDdpData writes.
        int MsgSN=buff[0] & 0xff;
        int packs=buff[1] & 0xff;
        int psn=buff[2] & 0xff;

        BlePackage bp=bp_bin;
        if(isDdp){
            bp=bp_ddp;
        }

        // A message number different from the one being built drops the partial message and starts
        // a new one sized for packs fragments.
        if(MsgSN!=bp.msn){
            bp.release();
            bp.init(MsgSN, packs, MTU);
        }
        bp.addSub(psn, buff);

        // The sender gives the last fragment remaining-count 0, so a psn of 0 is taken as the
        // message being complete.
        if(bp.psn==0){

            if(isDdp==true){

                byte [] ddpb=bp.getDdpBuff();
                bp.release();

                //顺便检查，看是不是音效响应
                if(DdpPacket.isExtPacket(ddpb)){
                   ExtHeader eh= DdpPacket.getExtHeader(ddpb);
                   if(eh==null)
                       return ;

                   // mt 2103 is stored as the device-info packet for the current device and parsed
                   // as DeviceInfoNotify. A parse failure leaves dn null and skips the effect
                   // preload.
                   if(eh.mt==2103){
                        //保存设备INFOR
                       this.deviceInfoNotifys.put(this.currentDeviceId,ddpb);
                       DdpMessage dm=DdpPacket.decode(ddpb);
                       P2P.DeviceInfoNotify dn=null;
                       try{
                           dn=P2P.DeviceInfoNotify.parseFrom(dm.playload);
                       }catch (Exception ex){

                       }
                       if(dn!=null){
                           final int mcid=dn.getCloudid();

                           // Only a positive cloud id triggers FileCache.preLoadEffects.
                           if(mcid>0){

                               FileCache.preLoadEffects(mcid);
                           }

                       }

                   }else if(eh.mt==9701){
                        // The whole packet is kept as the current device's play info.
                        // getPlayInfoNotify returns it.
                        playInfoNotify.put(this.currentDeviceId,ddpb);
                   }else if(eh.mt==2904){
                       // A non-empty effect list is checked against FileCache on a new thread, so
                       // the callback thread is not held up. Parse errors are swallowed.
                       DdpMessage dm=DdpPacket.decode(ddpb);
                       try {
                           final P2P.EffectList effects = P2P.EffectList.parseFrom(dm.playload);
                           if(effects!=null){
                              int cnt=effects.getEffectsCount();
                               if(cnt>0){
                                   XLog.d(TAG,"Get EffectList Count:"+cnt);

                                   new Thread(){
                                       public void run(){
                                           FileCache.checkEffectList(effects.getEffectsList());

                                       }
                                   }.start();


                               }
                           }

                       }catch(Exception ex){

                       }


                   }
                }



                // Every complete DDP packet reaches ble_recv, including those handled above,
                // except an ext packet whose header could not be read.
                if(blecb!=null)
                    blecb.ble_recv(ddpb);

                bp.release();

            }else{
                // BIN messages are not inspected. The assembled bytes go out as a BLE_SYNC event
                // together with the reassembler's flag.
                XApp.sendEvent(EventDispatcherEnum.BLE_SYNC, bp.flag, 0, bp.getDdpBuff());
                bp.release();
            }

        }

    }

    /**
     * 从蓝牙搜索结果获取指定TYPE的数据
     * @param scanRecord 数据
     * @param type 数据类型
     * @param ext 是不是从延伸数据取
     * @return 找到的数据，找不到返回null
     */
    byte [] getScanItem(byte[] scanRecord, int type,boolean ext){

        //因为可能存在两类扫描，所以AD和脚本都需要分步扫描才行

        int DLEN=scanRecord.length;
        // Walks length-type-data items: start lands on a length byte, and if the type byte after
        // it does not match, it jumps past the item. For example, [2,0x01,x,3,0xFF,a,b] with type
        // 0xFF skips to index 3 and returns [a,b]. A zero length or an item running past the end
        // returns null.
        int start=-1;
        if(ext==true){//如果是延伸广播就从第30个字节开始
            start=29;
        }
        while (true) {
            start++;
            if (start >= DLEN )
                return null;
            int tlen = scanRecord[start] & 0xff;
            if (tlen < 1)
                return null;//长度错误
            // Requires at least one byte past the item's last index, so an item ending exactly at
            // the buffer's end is treated as not found.
            if ((start + tlen )>= DLEN )
                return null;
            if ((scanRecord[start + 1] & 0xff) == type) {
                break;
            }

            //跳过偏移
            start += tlen;
        }
        int len = scanRecord[start] & 0xff;
        if (len < 1  )
            return null;//长度错误

        // The length byte counts the type byte, so the data is len-1 bytes starting right after
        // it.
        byte b[] = new byte[len - 1];

        System.arraycopy(scanRecord, start + 2, b, 0, len - 1);
        return b;
    }



    /**
     * Cycles the scanner: a 3-second window whenever scanning is allowed, at least 4 seconds have
     * passed since the last window ended, and no link is up unless forceScan is set. Scanner calls
     * are wrapped so adapter errors leave the loop running.
     */
    class ScanThread extends Thread {
        int tid = 0;

        public ScanThread(int _tid) {
            tid = _tid;
        }

        public void run() {
            long scanStartTime = System.currentTimeMillis();

            BleUtils3.this.lastScanTime = 0;
            XLog.d(TAG, "SCAN线程启动" + inservice + ",tid=" + tid + ",TSN:" + ThreadSN);
            // Ends on interrupt, on stopService, or once a newer startService has bumped ThreadSN.
            while (isInterrupted() == false && tid == ThreadSN && inservice) {
                // 如果不允许搜索并且正在搜索
                if (runningScan == false && inScaning==true) {
                    // stopScan cleared runningScan while a window was open. The scanner is stopped
                    // here too and the window marked closed.
                    XLog.d(TAG, "暂停扫描任务");
                    //暂停了
                    try{
                        mAdapter.getBluetoothLeScanner().stopScan(scanCallback);
                    }catch (Exception ex){

                    }
                    inScaning=false;
                    try {
                        Thread.sleep(500);
                    } catch (Exception ex) {
                    }
                    continue;
                }
                //允许扫描但未在扫描，那么判断下时间
                if (runningScan == true && inScaning==false && (forceScan==true || mConnected==false) ) {
                    // The 4-second gap is measured from the end of the previous window. The scan
                    // list and last-seen name are reset, so the auto-connect count covers only
                    // this window.
                    long current = System.currentTimeMillis();
                    if ((current - BleUtils3.this.lastScanTime) >= 4 * 1000) {
                        XLog.d(TAG,"开启扫描");
                        inScaning=true;
                        forceScan=false;
                        scanStartTime = current;
                        scanlist.clear();
                        lastScanDev="";
                       try{
                           mAdapter.getBluetoothLeScanner().startScan( scanCallback);
                       }catch (Exception ex){

                       }

                    }

                    try {
                        Thread.sleep(500);
                    } catch (Exception ex) {
                    }
                    continue;

                }
                // Closes the window after 3 seconds and stamps lastScanTime, which starts the
                // 4-second gap.
                if (runningScan == true && inScaning==true) {

                    long now = System.currentTimeMillis();
                    if (now - scanStartTime >= 3 * 1000) {
                        //停止计时,扫描
                        XLog.d(TAG,"停止扫描");
                        inScaning=false;
                        BleUtils3.this.lastScanTime = now;
                        try{
                            mAdapter.getBluetoothLeScanner().stopScan(scanCallback);
                        }catch (Exception ex){

                        }
                        XLog.d(TAG,"scanSize="+scanlist.size());
                        // With no link and no pending request, a window that found exactly one new
                        // device connects to it.
                        if (mConnected==false && mOpMode == OP_NONE && scanlist.size() == 1 && lastScanDev!="") {
                            XLog.d(TAG, "将自动连接设备[2]：" + lastScanDev);
                            devId_will_conn = lastScanDev;
                            setOpMode(OP_CONNECT);
                        }

                    }

                    try {
                        Thread.sleep(100);
                    } catch (Exception ex) {
                    }
                    continue;
                }
                // None of the above (scanning paused, or connected without a forced scan): wait too.
                try {
                    Thread.sleep(100);
                } catch (Exception ex) {
                }

            }
            XLog.d(TAG, "SCAN线程已经结束");
        }
    }


    /**
     * Ticks once a second. It sends a heartbeat on an idle link and ages device entries: WAITDIS
     * ones get a disconnect, connected ones past the long cutoff are dropped, and any entry unseen
     * for 15 s goes OFFLINE.
     */
    class CheckThread extends Thread {
        int tid = 0;

        public CheckThread(int _tid) {
            tid = _tid;
        }

        public void run() {
            XLog.d(TAG, "CHECK线程启动");
            // An all-zero 4-byte BIN write. It goes through the send queue directly, not through
            // sendBinData framing.
            byte[] heartbeat = new byte[4];

            while (isInterrupted() == false && tid == ThreadSN && inservice) {
                try {
                    Thread.sleep(1000);
                } catch (Exception ex) {
                }
                if (deviceMaps.isEmpty()) {
                    continue;
                }

                //如果连接着，则定时发心跳
                if (mConnected) {
                    // A heartbeat is queued only when nothing was written in the last 1.5 s, so
                    // steady traffic suppresses it.
                    if (System.currentTimeMillis() - lastSendTime > 1500) {
                        addDataToSendQueue(TYPE_BIN, heartbeat);
                    }
                }
                /*
                    计算两个超时变量
                 */
                long OFFSET_TIME = 15 * 1000l;
                // A connected entry is dropped after 5,000,000 ms without a refresh. Any entry
                // goes offline after 15,000 ms without one.
                long OFFSET_CONNECT = 5000*1000l;
                long connectedCutoff = System.currentTimeMillis() - OFFSET_CONNECT;
                long onlineCutoff = System.currentTimeMillis() - OFFSET_TIME;


                synchronized (deviceMaps) {
                    for (final Map.Entry<String, MyBTDevice> keyMap : deviceMaps.entrySet()) {
                        final MyBTDevice md = keyMap.getValue();
                        // A link replaced by doConnect. Its disconnect and ble_offline repeat
                        // every tick while the state stays WAITDIS.
                        if(md.state==STATE_WAITDIS){
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        md.gatt.disconnect();
                                    } catch (Exception ex2) {

                                    }
                                }
                            });

                            if(blecb!=null)
                                blecb.ble_offline(md.sn);
                            continue;
                        }
                        //连接后超时,则断开
                        if (md.state==STATE_CONNECTED && md.lastOnlineTime < connectedCutoff ) {
                            // doDisconnect takes the object lock while this thread already holds
                            // the deviceMaps lock.
                            doDisconnect(md.sn);
                            continue;
                        }


                        // The state becomes OFFLINE whatever it was, but ble_offline fires only on
                        // the change from another state.
                        if (md.lastOnlineTime < onlineCutoff) {
                            if (md.state != STATE_OFFLINE && blecb != null) {
                                blecb.ble_offline(md.sn);
                            }

                            md.state = STATE_OFFLINE;
                            continue;
                        }

                        // The connected current device is reported through ble_online every
                        // second.
                        if (md.state == STATE_CONNECTED) {
                            if (md.sn == currentDeviceId) {
                                if (blecb != null) {
                                    blecb.ble_online(md);
                                }
                            }
                        }
                    }
                }

            }
            XLog.d(TAG, "CHECK线程已经结束");
        }
    }




    /**
     * Gives a pending connect or disconnect priority over writing. Then, while a link is up and no
     * write is in flight, it sends one queued message per turn. An exception from doSend is
     * swallowed so the loop keeps running.
     */
    class WorkerThread extends Thread {
        int tid = 0;

        public WorkerThread(int _tid) {
            tid = _tid;
        }

        public void run() {
            XLog.d(TAG, "WORKER线程启动，TID="+tid+",SID="+ThreadSN);

            while (interrupted() == false && tid == ThreadSN && inservice) {
                // Pending connect or disconnect requests run before any queued write. mOpMode is
                // then reset directly, not through setOpMode; a connect is ended through endOpMode.
                if(mOpMode==OP_CONNECT){
                    doConnect(devId_will_conn);
                    endOpMode(OP_CONNECT);
                    continue;
                }else if(mOpMode==OP_DISCONN){
                    doDisconnect(devId_will_dis);
                    mOpMode=OP_NONE;
                    continue;
                }

                // Polls every 2 ms while a write awaits its callback. This keeps exactly one GATT
                // write outstanding.
                if(mConnected==true ){
                    if(mWriteState==WRITE_ING){
                        try{
                            Thread.sleep(2);
                        }catch (Exception ex){
                        }
                        continue;
                    }

                    BleMessage bd=sendList.poll();
                    if (bd != null) {
                        try {
                            doSend(bd);
                        } catch (Exception ex2) {
                        }
                    }

                }

                try {
                    Thread.sleep(5);
                } catch (Exception ex) {
                }

            }
            XLog.d(TAG, "WORKER线程已经结束");
        }

        /**
         * Runs on WorkerThread and blocks it up to about 9 s. The target is marked CONNECTING,
         * connectGatt is posted, and the thread waits for the callback chain to reach connectOver.
         * Then it retries once, at whichever stage connectStep shows the attempt stalled.
         */
        public synchronized void doConnect(String sn) {
            final MyBTDevice md = deviceMaps.get(sn);
            // Only entries a scan has marked ONLINE can be connected. Anything else ends the
            // request.
            if (md == null || md.state != STATE_ONLINE) {
                endOpMode(OP_CONNECT);
                return;
            }
            XLog.d(TAG,"准备连接到:["+sn+"],当前链接："+currentDeviceId);

            // currentDeviceId is non-null whenever mConnected is true.
            if(mConnected && currentDeviceId.equalsIgnoreCase(sn)){
               endOpMode(OP_CONNECT);
               return ;
            }

            if(md.state==STATE_CONNECTED){
                XLog.d(TAG,"当前连接已存在");
                setCurrentInfo(md);

                byte [] deviceInfo=deviceInfoNotifys.get(md.sn);

               if(deviceInfo!= null)
                    blecb.ble_recv(deviceInfo);
                endOpMode(OP_CONNECT);
               return ;
            }

            //停止扫描
            XLog.d(TAG,"关闭扫描");
            // Scanning stops before connectGatt and restarts after the first wait, whatever its
            // outcome.
            stopScan();
            try{
                Thread.sleep(100);
            }catch (Exception ex){

            }


            //如果连接着，则要中断当前的连接
            if(mConnected && currentDeviceId!=null){
                // The old link is only marked WAITDIS here. CheckThread posts its disconnect on
                // its next tick.
                XLog.d(TAG,"断开当前连接的控制器:"+currentDeviceId);
                //关掉当前的连接
                MyBTDevice previous = deviceMaps.get(currentDeviceId);
                if(previous!=null) {
                    previous.state = STATE_WAITDIS;
                }

            }
            clearCurrentInfo();


            // connectStep 0 means no link yet. onConnectionStateChange sets it to 1 once the link
            // is up.
            md.lastOnlineTime=System.currentTimeMillis();
            md.connectedTime=0;
            md.state=STATE_CONNECTING;
            md.connectStep=0;

            final MyGattCallBack callback = new MyGattCallBack(md);

            //发送连接请求
            XLog.d(TAG,"发送连接请求");

            // Direct connection on the LE transport. The returned client is stored on the entry so
            // that later steps can close or disconnect it.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    md.gatt = md.btDevice.connectGatt(XApp.self(),false, callback,BluetoothDevice.TRANSPORT_LE);
                }
            });

            // Up to 50 × 100 ms, about 5 s. The loop exits early once the callbacks change the
            // state. lastOnlineTime is refreshed each pass, so CheckThread's 15-second cutoff
            // cannot age the entry offline mid-connect.
            int indx=0;
            while(inservice && indx<50){
                ++indx;
                if(md.state!=STATE_CONNECTING){
                    break;
                }
                try {
                    Thread.sleep(100);
                } catch (Exception ex) {
                }
                md.lastOnlineTime=System.currentTimeMillis();

            }
            XLog.d(TAG,"完成第一遍连接指令，indx="+indx+", STATE="+md.state);

            //重新启动扫描
            startScan();

            //本次连接成功
            if(md.state==STATE_CONNECTED){
                // connectOver has already published the link, so the request just ends.
                endOpMode(OP_CONNECT);
                return ;
            }

            //连接未完成
            if( md.state==STATE_CONNECTING) {
                //第二遍指令
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // connectStep 0 means the link never came up, so the first client is
                        // closed and connectGatt is retried. Step 1 means the link is up but setup
                        // stalled, so service discovery is retried.
                        if (md.connectStep == 0) {
                            if (md.gatt != null)
                                md.gatt.close();
                            md.gatt = md.btDevice.connectGatt(XApp.self(), false, callback, BluetoothDevice.TRANSPORT_LE);
                        }else if (md.connectStep == 1) {
                            md.gatt.discoverServices();
                        }
                    }
                });


                indx=0;
                // A second wait of up to 40 × 100 ms, about 4 s, for the retried step.
                while(inservice && indx<40){
                    ++indx;
                    if(md.state!=STATE_CONNECTING){
                        break;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (Exception ex) {
                    }
                }

                // Still stuck after the link came up, so the gatt is disconnected.
                // onConnectionStateChange then closes it and marks the entry OFFLINE.
                if(md.state==STATE_CONNECTING && md.connectStep==1){
                    mainHandler.post(new Runnable(){

                        @Override
                        public void run() {
                            try{
                                md.gatt.disconnect();

                            }catch (Exception ex){

                            }

                        }
                    });

                }

            }

            // Ends only OP_CONNECT. A disconnect accepted meanwhile stays pending.
            endOpMode(OP_CONNECT);
        }

        /**
         * Writes one message to the characteristic matching its type. An upload with no uploader
         * characteristic returns after mWriteState was set to WRITE_ING, and the write state stays
         * there until a later callback or connectOver changes it.
         */
        public void doSend(BleMessage bm) {
            if(mConnected==false ){
                return ;
            }


            // Set before the write and changed by onCharacteristicWrite, or at once when the stack
            // refuses the write, as no callback follows then. lastSendTime feeds the heartbeat
            // timer in CheckThread.
            mWriteState=WRITE_ING;
            lastSendTime=System.currentTimeMillis();

            if(bm.type==TYPE_DDP){
                mDdpWriter.setValue(bm.data);
                if(!mGatt.writeCharacteristic(mDdpWriter))
                    mWriteState=WRITE_FAIALED;
            }else if(bm.type==TYPE_BIN){
                mBinWriter.setValue(bm.data);
                if(!mGatt.writeCharacteristic(mBinWriter))
                    mWriteState=WRITE_FAIALED;
            }else if(bm.type==TYPE_UPLOAD){
                if(mUploader==null)
                    return ;
                mUploader.setValue(bm.data);
                if(!mGatt.writeCharacteristic(mUploader))
                    mWriteState=WRITE_FAIALED;
            }

        }

    }





    /**
     * Carries one connection attempt through service discovery, then DDP notify subscription, then
     * BIN notify subscription, then the MTU request, and finally connectOver. Any failure along
     * the way disconnects or marks the entry OFFLINE, which ends doConnect's wait.
     */
    class MyGattCallBack extends BluetoothGattCallback {
        /**
         * Counts successful descriptor writes. The value picks the next step in onDescriptorWrite
         * and is reset before the first subscription.
         */
        int notifySuccessTimes=0;
        int errorTimes = 0;
        MyBTDevice device;
        BluetoothGattCharacteristic ddp_r, ddp_w, bin_r, bin_w,uploader;

        public MyGattCallBack(MyBTDevice md) {
            device = md;
        }

        /**
         * Final step. Setting CONNECTED releases doConnect's wait, and setCurrentInfo makes this
         * the active link. The id is then saved for auto-connect, and the first DDP messages are
         * queued.
         */
        public void connectOver(){
            device.state=STATE_CONNECTED;
            device.ddpWriter=ddp_w;
            device.binWriter=bin_w;
            device.uploader=uploader;
            // Set before setCurrentInfo raises mConnected, so the worker starts with no write
            // marked in flight.
            mWriteState=WRITE_READY;
            setCurrentInfo(device);
            XLog.d(TAG, "连接完成");

            device.db.bleConn=true;
            device.connectedTime = System.currentTimeMillis();

            if(blecb!=null)
                blecb.ble_connect(device.db);
            lastConnect=device.sn;
            Settings.get().set("LastBle", lastConnect);

            //发送同步音效
            byte [] effectListReq=makeEffectListReq();
            // The effect list request is queued at once. The time sync follows 5 s later from its
            // own thread, and sendDdpData drops it if the link is gone by then.
            sendDdpData(effectListReq);

            //发送同步时间的请求
            new Thread(){
                @Override
                public void run( ) {
                    try {
                        Thread.sleep(5000);
                    }catch (Exception ex){
                    }
                    byte[] timeSync = makeSyncTime();
                    sendDdpData(timeSync);
                }
            }.start();

        }

        /**
         * Success with a connected state moves on to discovery. Every other case, whether an error
         * or a disconnect, closes this gatt, clears the entry's writers and marks it OFFLINE. The
         * active link is torn down only if this device is current.
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            XLog.d(TAG, "蓝牙状态发生变化 \n执行结果: " + (status == BluetoothGatt.GATT_SUCCESS) + "," + status + '\n' +
                    "新状态: " + newState);

            if (status ==  BluetoothGatt.GATT_SUCCESS && newState == BluetoothGatt.STATE_CONNECTED) {
                XLog.d(TAG, "设备连接上,开始扫描服务");
                device.gatt=gatt;
                device.connectStep=1;
                device.gatt.discoverServices();
            } else {
                XLog.d(TAG, "关闭GATT");
                try {
                    gatt.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                device.binWriter=null;
                device.uploader=null;
                device.state=STATE_OFFLINE;
                device.lastOnlineTime=0;
                device.db.lastOnline=0;
                device.db.bleConn=false;
                device.ddpWriter=null;

                if(mConnected && device.sn.equalsIgnoreCase(currentDeviceId) ){
                    clearCurrentInfo();
                }

                if(blecb!=null){
                    blecb.ble_disConnect(device.sn);
                }


            }

        }
        /**
         * A successful write resets the error count. Three failed writes in a row request a
         * disconnect, and each failure still frees the worker for the next fragment.
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mWriteState = WRITE_SUCCESS;
                errorTimes=0;
            } else {
                ++errorTimes;
                XLog.d(TAG, "写数据出错:"+errorTimes);
                mWriteState = WRITE_FAIALED;
                if(errorTimes>=3){
                    XLog.d(TAG,"关闭连接");
                    disConnect(device.sn);
                }

            }

        }

        /**
         * The first success subscribes the BIN notify characteristic, and the second requests MTU
         * 512, or finishes at once on platforms below Lollipop. A failed descriptor write requests
         * a disconnect. Successes after the second do nothing.
         */
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
           XLog.d(TAG,"onDescriptorWrite:"+status);

            if(status==BluetoothGatt.GATT_SUCCESS){
                ++notifySuccessTimes;

                if(notifySuccessTimes==1){
                    gatt.setCharacteristicNotification(bin_r, true);
                    BluetoothGattDescriptor binDescriptor = bin_r.getDescriptor(UUID.fromString(UUID_DDP_DESCRIPTOR));
                    if(binDescriptor==null){
                        XLog.d(TAG,"订阅消息通道失败，关闭连接");
                        disConnect(device.sn);
                        return ;
                    }
                    binDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(binDescriptor);
                    return ;
                }

                // requestMtu's result arrives in onMtuChanged, which calls connectOver.
                if(notifySuccessTimes==2){
                    XLog.d(TAG,"notifySuccessTimes = 2,准备MTU");
                     if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                         //ATT_MTU的最大值是517
                        gatt.requestMtu(512);
                    }else{
                         connectOver();
                     }
                    return ;
                }
            }else{
                disConnect(device.sn);
                XLog.d(TAG,"订阅通知失败，关闭连接");
            }
        }

        /**
         * The status argument is not checked. The service and four channel characteristics must
         * all be present, while the uploader may be missing and leave doSend's upload branch idle.
         * Only the DDP subscription starts here, because onDescriptorWrite chains the BIN one.
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                BluetoothGattService my_ser = gatt.getService(UUID.fromString(UUID_SERVICE));
                if (my_ser == null) {
                    XLog.d(TAG, "找不到服务，关闭连接");
                    disConnect(device.sn);
                    return;
                }
                XLog.d(TAG, "发现服务，准备建立消息通道");

                // 寻找消息通道
                ddp_w = my_ser.getCharacteristic(UUID.fromString(UUID_DDP_WRITER));
                 ddp_w.setWriteType(  BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

                ddp_r = my_ser.getCharacteristic(UUID.fromString(UUID_DDP_NOTIFY));

                bin_w = my_ser.getCharacteristic(UUID.fromString(UUID_BIN_WRITER));
                bin_r = my_ser.getCharacteristic(UUID.fromString(UUID_BIN_NOTIFY));


               //升级通道
                uploader=my_ser.getCharacteristic(UUID.fromString(UUID_UPLOADER));

                // A missing channel requests a disconnect, which doConnect's wait then sees
                // through the state change.
                if (ddp_r == null || ddp_w == null || bin_w == null || bin_r==null) {
                    XLog.d(TAG, "建立消息通道失败，关闭连接");
                    disConnect(device.sn);
                    return;
                }



                // Reset before the first descriptor write so the counting in onDescriptorWrite
                // starts from this connection.
                notifySuccessTimes=0;
                //先订阅第一个
                gatt.setCharacteristicNotification(ddp_r, true);
                BluetoothGattDescriptor ddpDescriptor = ddp_r.getDescriptor(UUID.fromString(UUID_DDP_DESCRIPTOR));
                if(ddpDescriptor==null){
                    XLog.d(TAG,"订阅消息通道失败，关闭连接");
                    disConnect(device.sn);
                    return ;
                }
                XLog.d(TAG,"订阅消息");
                ddpDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(ddpDescriptor);
        }

        /**
         * Refreshes the entry's online time on every notification, even when it is then ignored.
         * Only the active device's notifications are reassembled, and processing errors are
         * swallowed.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] buff = characteristic.getValue();
            device.lastOnlineTime=System.currentTimeMillis();
            if(mConnected==false){
                return ;
            }
            if(device.sn.equalsIgnoreCase(currentDeviceId)==false){
                return ;
            }

            try {
                //BIN通道的包
                if (characteristic == bin_r) {
                    // BIN notifications exactly 4 bytes long are not reassembled. Every other
                    // notification from this device goes to the DDP reassembler.
                    if (buff != null && buff.length != 4) {
                        addSubPackage(false, buff);
                    }
                    return;
                }

                //DDP通道的包
                addSubPackage(true, buff);
            } catch (Exception ex2) {

            }
        }

        /**
         * The usable payload is the granted MTU minus 3: a grant of 512 gives MTU 509 and
         * fragments of 505 data bytes. On failure the previous MTU stays, but the connection still
         * completes.
         */
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);

            XLog.d(TAG,"设置MTU完成="+mtu);
            if(status==BluetoothGatt.GATT_SUCCESS){
                MTU=mtu-3;
            }

            connectOver( );
        }

    }

}
