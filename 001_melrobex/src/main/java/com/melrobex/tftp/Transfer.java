/*
 * Runs the client side of a TFTP transfer, with a fresh UDP socket for each call: rrq downloads a
 * file and wrq uploads one. Each uses the address, port, file name, content, retry count and
 * timeout copied from a Packet when the object is built. Both first send a request and wait, with
 * retries, for the server's first reply, then adopt the port that reply came from as destPort for
 * the rest of the exchange. Packets are encoded and decoded through inherited Tftp helpers.
 * Outcomes are returned as strings such as "RETRY" and "ERROR", while other socket I/O errors are
 * thrown.
 */
package com.melrobex.tftp;

import com.melrobex.entity.Packet;
import com.melrobex.log4j.LoggingUtil;
import com.melrobex.util.FileUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

class Transfer extends Tftp {
    private byte[] rcvBuffer;
    private byte[] sndBuffer;
    private byte[] dataBuffer;
    private byte[] ackBuffer;
    private InetAddress destAddr;
    private int destPort;
    private short opcode;
    private String fileName;
    private byte[] fileContent;
    private String message;
    private int retryNum;
    private int waitTime;
    private String testName;

    Transfer(Packet packet) {
        destAddr = packet.getDestAddr();
        destPort = packet.getDestPort();
        opcode = packet.getOpcode();
        message = packet.getMessage();
        fileName = packet.getFileName();
        fileContent = packet.getFileContent();
        retryNum = packet.getRetryNum();
        waitTime = packet.getWaitTime();
        // 516 bytes fit one TFTP packet, a 4-byte opcode and block header plus at most 512 data
        // bytes, so a received length below 516 marks the last block.
        rcvBuffer = new byte[516];
        sndBuffer = new byte[516];
        dataBuffer = new byte[516];
        ackBuffer = new byte[516];
        testName = packet.getTestName();
    }

    /**
     * Sends a read request and collects the received blocks.
     *
     * @return the received data as text, or "RETRY" / "ERROR" on failure
     * @throws IOException the io exception
     */
    String rrq() throws IOException {
        int blknum, len, i, rcvlen = 0;
        DatagramSocket subSocket;
        DatagramPacket subPacket;
        StringBuilder result = new StringBuilder();
        String data;
        // This sets the inherited testFlag when the file name contains testName, which requires
        // fileName to be non-null here.
        if (testName != null && fileName.contains(testName)) {
            testFlag = true;
        }
        LoggingUtil.info("TFTP", message);

        subSocket = new DatagramSocket();
        try {
            subPacket = new DatagramPacket(rcvBuffer, 516, destAddr, destPort);
            subSocket.setSoTimeout(waitTime);

            request:
            while (!Thread.interrupted()) {
                setOpcode(sndBuffer, opcode);
                setFilename(sndBuffer, fileName);
                setMod(sndBuffer, "octet");
                // The request holds a 2-byte opcode, the file name bytes, a zero byte, the mode
                // "octet" and a closing zero; for "a.txt" that is 2+5+1+5+1 = 14 bytes.
                len = 2 + fileName.getBytes().length + 1 + "octet".length() + 1;
                // Each attempt re-sends the request, and a receive failure on the last of retryNum
                // attempts gives "RETRY". If the attempts run out without a decision, for example
                // an unknown opcode on the last one, the enclosing loop builds and sends the
                // request again.
                for (i = 0; (i < retryNum) && (!Thread.interrupted()); i++) {
                    if (i > 0) {
                        LoggingUtil.info("TFTP", message + ":Retry: " + i);
                    }
                    sendPacket(subSocket, subPacket, sndBuffer, len);
                    try {
                        rcvlen = receivePacket(subSocket, subPacket, rcvBuffer);
                    } catch (Exception e) {
                        if (i == retryNum - 1) {
                            LoggingUtil.warn("RRQ receive data timeout!");
                            return "RETRY";
                        }
                        continue;
                    }
                    switch (getOpcode(rcvBuffer)) {
                        case 0x03:
                            // A DATA reply means the server has started sending. Its source port
                            // replaces destPort, and rcvBuffer and rcvlen still hold that first
                            // block for the code below.
                            destPort = subPacket.getPort();
                            break request;
                        case 0x05:
                            String errorCode = String.valueOf(getBlknum(rcvBuffer));
                            LoggingUtil.info("warning", "error code:" + errorCode + ",error message:" + getErrMessage(rcvBuffer));
                            // Only error code 0 is treated as retryable; any other code ends the
                            // download at once.
                            if (!errorCode.equals("0")) {
                                return "ERROR";
                            } else {
                                if (i == retryNum - 1) {
                                    LoggingUtil.warn("RRQ receive data timeout!");
                                    return "RETRY";
                                }
                            }
                            break;
                        default:
                            LoggingUtil.error("error opcode");
                    }
                }
            }
            // The first block is acknowledged as block 1 without checking the number the server
            // put in it.
            blknum = 1;
            int timeouts = 0;
            subPacket = new DatagramPacket(ackBuffer, 516, destAddr, destPort);
            subSocket.setSoTimeout(waitTime);
            setOpcode(ackBuffer, (short) 4);
            setBlknum(ackBuffer, blknum);
            sendPacket(subSocket, subPacket, ackBuffer, 4);

            data = getData(rcvBuffer);
            if (rcvlen > 4) {
                // Two characters of the decoded data are taken per payload byte, so a full
                // 516-byte packet adds 1024 characters.
                result.append(data, 0, (rcvlen - 4) * 2);
            }
            while (!Thread.interrupted()) {
                // blknum is advanced before reading, so it names the block now expected, and the
                // length check then stops after a short block. For example, a 1000-byte file
                // arrives as 516 then 492 bytes and ends after the second packet.
                blknum++;
                if (rcvlen < 516) {
                    break;
                }
                try {
                    rcvlen = receivePacket(subSocket, subPacket, rcvBuffer);
                } catch (IOException e) {
                    // Timeouts are recognised by the exception message; any other I/O error
                    // reaches the caller after finally closes the socket.
                    if ("Receive timed out".equalsIgnoreCase(e.getMessage())) {
                        if (++timeouts == retryNum) {
                            LoggingUtil.warn("RRQ receive data timeout!");
                            return "RETRY";
                        }
                        // ack the last block again and wait for the same block
                        blknum--;
                        sendPacket(subSocket, subPacket, ackBuffer, 4);
                        continue;
                    } else {
                        throw e;
                    }
                }
                switch (getOpcode(rcvBuffer)) {
                    case 0x03:
                        // A repeated copy of the block already acknowledged is acknowledged again
                        // and not appended twice.
                        if (getBlknum(rcvBuffer) == blknum - 1) { // the last block sent again: ack it again
                            blknum--;
                            sendPacket(subSocket, subPacket, ackBuffer, 4);
                            continue;
                        }
                        // The timeout counter is reset only when a new block arrives, so retryNum
                        // limits consecutive timeouts.
                        timeouts = 0;
                        break;
                    case 0x05:
                        LoggingUtil.info("warning", "error code:" + getBlknum(rcvBuffer) + ",error message:" + getErrMessage(rcvBuffer));
                        return "ERROR";
                    default:
                        LoggingUtil.error("error opcode");
                }
                // The ACK for the accepted block is rebuilt in ackBuffer, so later timeouts and
                // duplicates resend exactly this block number.
                subPacket = new DatagramPacket(ackBuffer, 516, destAddr, destPort);
                subSocket.setSoTimeout(waitTime);
                setOpcode(ackBuffer, (short) 4);
                setBlknum(ackBuffer, blknum);
                sendPacket(subSocket, subPacket, ackBuffer, 4);
                data = getData(rcvBuffer);
                if (rcvlen > 4) {
                    result.append(data, 0, (rcvlen - 4) * 2);
                }
            }
            return result.toString();
        } finally {
            subSocket.close();
        }
    }

    /**
     * Sends a write request and uploads the file content block by block.
     *
     * @return "TRUE" on success, or "RETRY" / "ERROR" on failure
     * @throws IOException the io exception
     */
    String wrq() throws IOException {
        int blknum, len, i, blkTotal;
        DatagramSocket subSocket;// 子socket
        DatagramPacket subPacket;
        if (testName != null && fileName.contains(testName)) {
            testFlag = true;
        }
        LoggingUtil.info("TFTP", message);
        subSocket = new DatagramSocket();
        try {
            subPacket = new DatagramPacket(rcvBuffer, 516, destAddr, destPort);
            subSocket.setSoTimeout(waitTime);

            request:
            while (!Thread.interrupted()) {
                setOpcode(sndBuffer, opcode);
                setFilename(sndBuffer, fileName);
                setMod(sndBuffer, "octet");
                len = 2 + fileName.getBytes().length + 1 + "octet".getBytes().length + 1;

                for (i = 0; (i < retryNum) && (!Thread.interrupted()); i++) {
                    if (i > 0) {
                        LoggingUtil.info("TFTP", message + ":rcvRetry: " + i);
                    }
                    sendPacket(subSocket, subPacket, sndBuffer, len);

                    try {
                        receivePacket(subSocket, subPacket, rcvBuffer);
                    } catch (Exception e) {
                        if (i == retryNum - 1) {
                            LoggingUtil.warn("too much retry!");
                            return "RETRY";
                        }
                        continue;
                    }
                    switch (getOpcode(rcvBuffer)) {
                        case 0x04:
                            // Only an ACK for block 0 accepts the write request, and its source
                            // port becomes destPort. An ACK with any other number is ignored, and
                            // the request is sent again on the next attempt.
                            if (getBlknum(rcvBuffer) == 0) {
                                destPort = subPacket.getPort();
                                break request;
                            }
                            break;
                        case 0x05:
                            String errorCode = String.valueOf(getBlknum(rcvBuffer));
                            LoggingUtil.info("warning", "error code:" + errorCode + ",error message:" + getErrMessage(rcvBuffer));
                            if (!errorCode.equals("0") ){
                                return "ERROR";
                            } else {
                                if (i == retryNum - 1) {
                                    LoggingUtil.warn("RRQ receive data timeout!");
                                    return "RETRY";
                                }
                            }
                            break;
                        default:
                            LoggingUtil.error("error opcode");
                    }
                }
            }
            while (!Thread.interrupted()) {
                // blkTotal counts the 512-byte data blocks plus one for a closing empty block. For
                // example, 300 or 512 bytes give 2, 1000 bytes give 2+1 = 3, and 1024 bytes give
                // 2+2-1 = 3.
                blkTotal = 2;
                if (fileContent.length > 512) {
                    blkTotal += fileContent.length / 512;
                    if (fileContent.length % 512 == 0) {
                        blkTotal--;
                    }
                }

                for (blknum = 1; blknum < (blkTotal + 1); blknum++) {
                    boolean last = false;
                    subPacket = new DatagramPacket(dataBuffer, 516, destAddr, destPort);
                    subSocket.setSoTimeout(waitTime);
                    dataBuffer = new byte[516];
                    setOpcode(dataBuffer, (short) 3);
                    // When blkTotal is 2 and the file is not empty, the whole content is copied
                    // into the block. Otherwise each block except block blkTotal gets its slice
                    // from FileUtil.incise, and block blkTotal carries no data.
                    if (blkTotal == 2 && fileContent.length > 0) {
                        setDat(dataBuffer, fileContent);
                    } else {
                        if (blknum != blkTotal) {
                            setDat(dataBuffer, FileUtil.incise(fileContent, blknum, 512));
                        }
                    }
                    setBlknum(dataBuffer, blknum);

                    retry:
                    for (i = 0; (i < retryNum) && (!Thread.interrupted()); i++) {
                        if (i > 0) {
                            LoggingUtil.info("TFTP", message + ":rcvRetry: " + i);
                        }
                        // A file under 512 bytes is sent as one block of its length plus 4 bytes
                        // and flagged last, while block blkTotal is always sent as a bare 4-byte
                        // header. An empty file therefore goes out as a 4-byte block 1.
                        if (fileContent.length < 512) {
                            len = fileContent.length + 4;
                            last = true;
                        } else {
                            len = FileUtil.incise(fileContent, blknum, 512).length + 4;
                        }
                        if (blknum == blkTotal) {
                            len = 4;
                        }
                        sendPacket(subSocket, subPacket, dataBuffer, len);
                        try {
                            receivePacket(subSocket, subPacket, rcvBuffer);
                        } catch (Exception e) {
                            if (i == retryNum - 1) {
                                LoggingUtil.warn("upload too much retry!");
                                return "RETRY";
                            }
                            continue;
                        }
                        switch (getOpcode(rcvBuffer)) {
                            case 0x04:
                                // The upload succeeds on an ACK for the current block when that
                                // block is the final one or a short one, such as block 2 of a
                                // 1000-byte file at 492 bytes. It also succeeds on any ACK when
                                // the whole file fits in fewer than 512 bytes.
                                if ((getBlknum(rcvBuffer) == blknum && (blknum == blkTotal || len < 516)) || (blkTotal == 2 && fileContent.length < 512)) {
                                    return "TRUE";
                                }
                                // A matching ACK moves on to the next block; a mismatched one
                                // waits 50 ms, and the same block is resent on the next attempt.
                                if (getBlknum(rcvBuffer) == blknum) {
                                    break retry;
                                } else {
                                    LoggingUtil.warn("BLKNUM fail");
                                    try {
                                        Thread.sleep(50);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                break;
                            case 0x05: {
                                String errorCode = String.valueOf(getBlknum(rcvBuffer));
                                LoggingUtil.warn("error code:" + errorCode + ",error message" + getErrMessage(rcvBuffer));
                                if (!errorCode.equals("0")){
                                    return "ERROR";
                                } else {
                                    if (i == retryNum - 1) {
                                        LoggingUtil.warn("RRQ receive data timeout!");
                                        return "RETRY";
                                    }
                                }
                                break;
                            }
                            default:
                                LoggingUtil.error("error opcode");
                        }
                        // For a file under 512 bytes, a reply that did not return above still ends
                        // the upload with "TRUE" after this attempt.
                        if (last) {
                            return "TRUE";
                        }
                    }
                }
            }
            return "TRUE";
        } finally {
            subSocket.close();
        }
    }
}
