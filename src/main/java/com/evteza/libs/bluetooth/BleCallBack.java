/*
 * Callbacks that report Bluetooth device discovery, received data, connection and loss, keyed by
 * device id.
 */
package com.evteza.libs.bluetooth;

import com.evteza.libs.beans.DeviceBean;

public interface BleCallBack {
    void ble_online(MyBTDevice dev);
    void ble_recv(byte []data);
    void ble_offline(String deviceId);
    void ble_connect(DeviceBean bean);
    void ble_disConnect(String deviceId);
}
