/*
 * Packs the public header fields into a 20 byte array for sending: a flag/version byte, a constant
 * 4, big-endian sn, length, message type, a 4 byte cid and osn, one byte each of rcode and ts,
 * then the checksum and reserved bytes copied as given. Callers fill the fields and then call
 * getBytes; values too wide for their slot keep only their low bits.
 */
package com.evteza.libs.ddp;

import java.util.Random;

public class ExtHeader
{
    final static int ROLE_DEVICE=1;//设备
    final static int ROLE_APP=2;  //APP
    final static int ROLE_WX=3;   //微信
    final static int ROLE_GATEWAY=4; //自动发现跨网关
    final static int ROLE_PROXY=5; //网络代理中转

    public int version;
    public int flag;
    public int sn;
    public int length;
    public int mt;//消息类型
    public int cid;//客户端ID
    public int osn;
    public int from;
    public int rcode;
    public int ts; //时间戳

    public byte[] csum;//校验码
    public byte[] zeros;//填充的

    public ExtHeader()
    {
        // nextInt(0xFF) gives 0 to 254, so ts fits its single byte; csum and zeros start as two
        // zero bytes each, which getBytes reads by index 0 and 1.
        ts = (new Random()).nextInt(0xFF);
        csum = new byte[2];
        zeros = new byte[2];
    }

    /***
     * 生成发送的字节流
     * @return 20字节的头部
     */
    public byte[] getBytes()
    {
        // flag must already sit in the high nibble: flag 0x30 with version 2 gives byte 0x32,
        // while flag 3 would be masked away to 0.
        byte[] buffer = new byte[20];

        //flag高4位 ,version低4位
        buffer[0]  = (byte)((flag & 0xF0) | (version & 0x0F));

        //固定为4
        buffer[1]  = 4;

        //客户端sn 2个字节
        buffer[2]  = (byte)((sn >> 8) & 0xFF);
        buffer[3]  = (byte)((sn) & 0xFF);

        //length 2个字节
        buffer[4]  = (byte)((length >> 8) & 0xFF);
        buffer[5]  = (byte)((length) & 0xFF);

        //消息类型 2个字节
        buffer[6]  = (byte)((mt >> 8) & 0xFF);
        buffer[7]  = (byte)((mt) & 0xFF);

        //cid 4个字节
        buffer[8]  = (byte)(cid >> 24 & 0xFF);
        buffer[9]  = (byte)(cid >> 16 & 0xFF);
        buffer[10] = (byte)(cid >> 8 & 0xFF);
        buffer[11] = (byte)(cid & 0xFF);

        //osn
        buffer[12] = (byte)((osn >> 8) & 0xFF);
        buffer[13] = (byte)((osn) & 0xFF);

        //rcode
        buffer[14] = (byte)(rcode & 0xFF);

        //timestamp
        buffer[15] = (byte)(ts & 0xFF);

        //checksum 2个字节
        buffer[16] = csum[0];
        buffer[17] = csum[1];

        //rsvd 2个字节
        buffer[18] = zeros[0];
        buffer[19] = zeros[1];

        return buffer;
    }

    @Override
    public String toString()
    {
        return String.format("sn:%d,mt:%d,from:%d,osn:%d,rcode:%d",sn,mt,from,osn,rcode);
    }
}
