/*
 * Shared entry point for the Bluetooth layer, and the contract that every implementation must
 * fulfil. Callers use getInstance, set a filter and callback, start the service, and then connect
 * to devices and send data to them by device id.
 */
package com.evteza.libs.bluetooth;

import java.util.List;

public abstract class BleUtils {
    static BleUtils inst;
    /**
     * The filter set through setFilter; it is null until a caller supplies one.
     */
    BleFilter myFilter;
    public void setFilter(BleFilter filter){myFilter=filter;}
    /**
     * Synchronized so that only one BleUtils3 is created, and init is called once, before any
     * caller receives the instance.
     */
    public synchronized static BleUtils getInstance() {
        if (inst == null) {
            inst=new BleUtils3();
            inst.init();
        }
        return inst;
    }

    abstract void init();
    public abstract void setCallback(BleCallBack cb);
    public abstract void startService();
    public abstract void stopService();
    public abstract void connectTo(String deviceId);
    public abstract void disConnect(String deviceId);
    public abstract void sendUploadData(byte []data);
    public abstract void sendDdpData(byte []data);
    public abstract List<MyBTDevice> getDeviceList();
    public abstract byte []getPlayInfoNotify(String deviceId);
    public abstract byte []getDeviceInfoNotify(String deviceId);
    public abstract String getCurrentDeviceId();
    public abstract void sendBinData(byte []data,int flag);
    public abstract void startForceScan(String deviceId);
}
