/*
 * Parses a 14-byte manufacturer data block from a Bluetooth advertisement into firmware, factory,
 * product, size, group, vendor and run-mode fields.
 */
package com.evteza.libs.bluetooth;

import com.evteza.libs.utils.NumberUtils;

public class MFD {
    public int fw_ver=0;
    public int fact_id=0;
    public int prod_type=0;
    public int width=0;
    public int height=0;
    public int group=0;
    public int vendor=2;
    public boolean isLeader=false;
    public int runMode=0;
    byte []pads=new byte[1];
    String name;

    /**
     * With null data the object keeps all its defaults. With any other length, it keeps only the
     * fw_ver, prod_type, width, height and name copied from oldOne. Multi-byte fields are read at
     * offsets 0, 2, 4, 8 and 10.
     */
    public MFD(byte []mfdData,MFD oldOne)
    {
        if (mfdData==null) return;
        if (oldOne!=null)
        {
            fw_ver=oldOne.fw_ver;
            prod_type=oldOne.prod_type;
            width=oldOne.width;
            height=oldOne.height;

            name=oldOne.name;
        }
        if (mfdData.length!=14) return;

        fw_ver= NumberUtils.byte2int(mfdData,0);
        fact_id= NumberUtils.byte2int(mfdData,2);
        prod_type= NumberUtils.byte2int(mfdData,4);
        // These are raw signed bytes, so stored values above 127 come out negative.
        width=mfdData[6];
        height=mfdData[7];

        group= NumberUtils.byte2int(mfdData,8);
        vendor= NumberUtils.byte2int(mfdData,10);
        // The low nibble is the run mode and the high nibble marks the leader; for example, 0x12
        // gives runMode 2 and isLeader true, while 0x22 gives false.
        runMode=mfdData[12]&0xF;
        isLeader=((mfdData[12]&0xF0)==0x10);
        pads=new byte[1];
        pads[0]=mfdData[13];
    }

    @Override
    public String toString() {
        return String.format("name=%s,fw=%d,mfd=%d,type=%d,width=%d,height=%d,mode=%d,leader=%b",
                name,fw_ver,fact_id,prod_type,width,height,runMode,isLeader);
    }
}
