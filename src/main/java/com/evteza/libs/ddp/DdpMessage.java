/*
 * Carries one message in either format. isExt selects whether header or extHeader applies, mt is
 * copied from the extended header, and playload holds the body.
 */
package com.evteza.libs.ddp;

public class DdpMessage {
    public boolean isExt = false;
    public Header header;
    public ExtHeader extHeader;
    public int mt;
    public byte[] playload;

    public String toString() {
        return String.format("LEN:%d, MT:%d,\nHeader:%s,\nExtHeader:%s", playload.length, mt, header == null ? "" : header.toString(), extHeader == null ? "" : extHeader.toString());
    }


}
