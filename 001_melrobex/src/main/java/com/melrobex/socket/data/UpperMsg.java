/*
 * Builds and parses a message with a fixed 8-byte header: bytes 0–3 hold a CRC, byte 4 the message
 * type, byte 5 the progress, and bytes 6–7 two further values. An outgoing message appends the
 * version text after the header.
 */
package com.melrobex.socket.data;

import com.melrobex.util.CrcCalculator;
import com.melrobex.util.DataUtil;

public class UpperMsg {
    private int crc;
    private byte progress;
    private byte msgType;
    private byte[] msgContent;
    private static final int msgLength = 8;

    public static int getMsgLength() {
        return msgLength;
    }

    public byte[] getMsgContent(){
        return msgContent;
    }

    public byte getMsgType() {
        return msgType;
    }

    public byte getProgress() {
        return progress;
    }

    public UpperMsg(int msgType, int progress, int lru, int type, String version) {
        this((byte) msgType,(byte) progress,(byte)lru, (byte) type, version.getBytes());
    }

    private UpperMsg(byte msgType, byte progress,byte lru, byte type, byte[] version) {
        this.msgType = msgType;
        this.progress = progress;
        this.msgContent = new byte[msgLength + version.length];
        this.msgContent[4] = msgType;
        msgContent[5]=progress;
        msgContent[6]=lru;
        msgContent[7]=type;
        // The CRC covers the 8 header bytes while bytes 0–3 are still zero and before the version
        // is appended, so the version text is not covered.
        crc = (int) CrcCalculator.calculate(msgContent, msgLength);
        System.arraycopy(DataUtil.int32ToByte4(crc), 0, msgContent, 0, 4);
        System.arraycopy(version, 0, msgContent, msgLength, version.length);
    }
    public UpperMsg(byte[] content){
        // Only the first 8 bytes of content are read; a shorter array makes the copy throw
        // IndexOutOfBoundsException.
        msgContent=new byte[msgLength];
        System.arraycopy(content, 0, msgContent, 0, msgLength);
        byte[] bytesCrc = new byte[4];
        System.arraycopy(msgContent, 0, bytesCrc, 0, 4);
        crc=DataUtil.byte4ToInt32(bytesCrc);
        msgType=msgContent[4];
        progress=msgContent[5];
    }
}
