/*
 * Mutable per-device state for a scanned or connected Bluetooth device: its parsed advertisement,
 * its GATT handle, the characteristics used for each kind of write, and connection timestamps.
 */
package com.evteza.libs.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.evteza.libs.beans.DeviceBean;

public class MyBTDevice {
    public BluetoothDevice btDevice;
    public MFD mfd;
    public String sn;
    public int state;
    public int connectStep = 0;
    public DeviceBean db;
    public BluetoothGatt gatt;
    public long connectedTime;
    public BluetoothGattCharacteristic ddpWriter;
    public BluetoothGattCharacteristic uploader;
    public BluetoothGattCharacteristic binWriter;
    public long lastOnlineTime;
}
