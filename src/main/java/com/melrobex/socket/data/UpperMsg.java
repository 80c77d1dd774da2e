/*
 * Builds and parses the binary status packet. The sending constructor fills bytes 4–7 with type,
 * progress, lru and type, computes a CRC over bytes 0–7 and writes it into bytes 0–3. It then
 * appends the version bytes and a 0 terminator. The byte-array constructor keeps only the first 8
 * bytes and reads the CRC, type and progress from them.
 */
package com.melrobex.socket.data;

import com.melrobex.util.CrcCalculator;
import com.melrobex.util.DataUtil;

public class UpperMsg {

    public static int getMsgLength() {
        return msgLength;
    }

    //   CRC32     MSG TYPE     PROGRESS   LRU        TYPE       VERSION
    // 0~3(4)      4(1)         5(1)       6(1)       7(1)       8~N, terminated by 0
    private static final int msgLength = 8;
    private byte[] msgContent ;

    public byte[] getMsgContent() {
        return msgContent;
    }

    public byte getMsgType() {
        return msgType;
    }

    public byte getProgress() {
        return progress;
    }

    private int crc;
    private byte msgType;
    private byte progress;


    public UpperMsg(int msgType, int progress, int lru, int type, String version){

        // Each int is cut to its low byte, so progress 0xff is stored as -1. getBytes uses the
        // platform default charset.
        this((byte)msgType, (byte)progress, (byte)lru, (byte)type, version.getBytes());
    }
    private UpperMsg(byte msgType, byte progress, byte lru, byte type, byte[] version){
        this.msgType = msgType;
        this.progress = progress;
        // version in as string should be appended 00
        msgContent = new byte[msgLength+version.length+1];
        msgContent[4] = msgType;
        msgContent[5] = progress;
        msgContent[6] = lru;
        msgContent[7] = type;
        // Bytes 0–3 are still zero when the CRC is taken, and the version bytes are not yet
        // copied, so the checksum covers only the 8-byte header with a zeroed CRC field.
        crc = (int) CrcCalculator.calculate(msgContent, msgLength);
        System.arraycopy(DataUtil.int32ToByte4(crc),0,msgContent,0,4);
        System.arraycopy(version,0,msgContent,msgLength,version.length);
        msgContent[msgLength+version.length] = 0;
    }

    public UpperMsg(byte [] content){
        msgContent = new byte[msgLength];
        // content must hold at least 8 bytes or arraycopy throws; the 1024-byte receive buffer in
        // UpperConnector meets this.
        System.arraycopy(content,0,msgContent,0,msgLength);
        byte[] bytes = new byte[4];
        System.arraycopy(msgContent,0,bytes,0,4);
        crc = DataUtil.byte4ToInt32(bytes);
        msgType = msgContent[4];
        progress = msgContent[5];
    }

}
