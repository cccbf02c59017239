/*
 * Plain serializable record of one device's network identity, status and Bluetooth LE scan state,
 * with public fields read and written directly by other code. The constructor sets status and
 * counters to their starting values, and copy makes a shallow field-by-field duplicate.
 */
package com.evteza.libs.beans;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

import java.io.Serializable;

public class DeviceBean implements Serializable{
    public String deviceId;
    public String vkey;
    public String ip;
    public String gip;
    public int port;
    public String mac;
    public int type;
    public String fwtag;
    public String name;
    public String img;
    public int fact;
    public String showTime;
    public long lastOnline;
	public String status;
	public int count;
	public long start;
	public int runMode;
	public int tag;
	public int fw;
	public boolean runAsLeader;
	
	public boolean isBle=false;
	public boolean bleConn=false;
	public int bleState=0;
	public boolean wifi=false;
	public int rssi;
	public ScanResult ble=null;
	public BluetoothDevice device=null;
	
	/**
	 * Starts each bean as "online" with zero counters, non-leader and rssi 0; the Bluetooth flags
	 * already default to false or 0 in their declarations.
	 */
	public DeviceBean()
	{
		status="online";
		count=0;
		start=0;
		runMode=0;
		runAsLeader=false;
		rssi=0;
	}
	
	
	/**
	 * Only the fields listed here are copied; tag, fw, fact, bleConn, bleState, wifi and device
	 * keep the defaults of a new bean. The ble scan result is shared by reference, not duplicated.
	 */
	public static DeviceBean copy(DeviceBean bean)
	{
		DeviceBean b=new DeviceBean();
		
		b.deviceId=bean.deviceId;
		b.vkey=bean.vkey;
		b.ip=bean.ip;
		b.gip=bean.gip;
		b.port=bean.port;
		b.mac=bean.mac;
		b.type=bean.type;
		b.fwtag=bean.fwtag;
		b.name=bean.name;
		b.isBle=bean.isBle;
		b.ble=bean.ble;
		b.img=bean.img;
		b.showTime=bean.showTime;
		b.lastOnline=bean.lastOnline;
		b.status=bean.status;
		b.count=bean.count;
		b.start=bean.start;
		b.runAsLeader=bean.runAsLeader;
		b.runMode=bean.runMode;
		b.rssi=bean.rssi;
		
		return b;
	}
}
