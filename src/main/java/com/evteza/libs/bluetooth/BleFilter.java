/*
 * Lets callers accept or reject scanned devices by name and factory id.
 */
package com.evteza.libs.bluetooth;

public interface BleFilter {
    boolean bleCheckName(String name);
    boolean bleCheckFactory(int id);
}
