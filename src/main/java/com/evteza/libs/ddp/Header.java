/*
 * Packs six public fields into a 10 byte header: flag, sn, datatype and target as their low byte
 * each, then offset as 4 bytes and psize as 2 bytes, both little-endian, unlike the big-endian
 * ExtHeader.
 */
package com.evteza.libs.ddp;

public class Header
{
    public int flag;
    public int sn;
    public int datatype;
    public int target;
    public int offset;
    public int psize;

    /***
     * 生成发送的字节流
     * @return 10字节的头部
     */
    public byte[] getBytes()
    {
        byte[] buffer = new byte[10];

        //flag
        buffer[0] = (byte)flag;

        //client sn
        buffer[1] = (byte)sn;

        //datatype
        buffer[2] = (byte)datatype;

        //target
        buffer[3] = (byte)target;

        //offset
        buffer[4] = (byte)(offset & 0xFF);
        // Least significant byte comes first, so offset 0x012345 is written as 45 23 01 00.
        buffer[5] = (byte)(offset >> 8 & 0xFF);
        buffer[6] = (byte)(offset >> 16 & 0xFF);
        buffer[7] = (byte)(offset >> 24 & 0xFF);

        //psize
        buffer[8] = (byte)(psize & 0xFF);
        buffer[9] = (byte)(psize >> 8 & 0xFF);

        return buffer;
    }

    @Override
    public String toString()
    {
        return String.format("flag:%d,sn:%d,dt:%d,target:%d,offset:%d,psize:%d",flag,sn,datatype,target,offset,psize);
    }
}
