/*
 * Reassembles one message from BLE sub packets. init sizes a slot array for pn parts, and addSub
 * strips each 4-byte header and stores the body by reversed psn. getDdpBuff then joins the stored
 * bodies once the part with psn 0 has been added.
 */
package com.evteza.libs.ddp;

public class BlePackage {
    public int msn, pn, psn = -1, totalLen = 0, flag = 0, mtu = 0;
    public byte[][] datas;

    public void init(int _msn, int _pn, int _mtu) {
        msn = _msn;
        pn = _pn;
        mtu = _mtu;
        datas = new byte[_pn][];
        totalLen = 0;
        // flag stays 0xff until a sub packet supplies its fourth header byte.
        flag = 0xff;
        psn = -1;
    }

    public String toString() {
        return String.format("msn=%d,pn=%d,psn=%d,totalLen=%d", msn, pn, psn, totalLen);
    }

    public void release() {
        datas = null;
        psn = -1;
    }

    public void addSub(int _psn, byte[] buff) {

        // sub packets arrive with descending psn; store them in ascending order
        int index = pn - _psn - 1;
        if (index >= 0 && index < pn) {
            // skip the 4-byte BLE sub packet header
            int sublen = buff.length - 4;
            if (sublen < 1) return;
            psn = _psn;
            flag = buff[3] & 0xff;
            // Replacing a slot first subtracts the old length, so a repeated sub packet is not
            // counted twice.
            if (datas[index] != null) totalLen -= datas[index].length;
            totalLen += sublen;
            datas[index] = new byte[sublen];
            System.arraycopy(buff, 4, datas[index], 0, sublen);
        }
    }

    public byte[] getDdpBuff() {
        // Only the last part added decides readiness. Slots that are still empty are skipped
        // rather than awaited.
        if (psn != 0) return null;
        if (totalLen <= 1) return null;
        byte[] buff = new byte[totalLen];
        int offset = 0;
        for (int i = 0; i < pn; i++) {
            if (datas[i] == null || datas[i].length == 0) continue;
            System.arraycopy(datas[i], 0, buff, offset, datas[i].length);
            offset += datas[i].length;
        }
        return buff;
    }

}
