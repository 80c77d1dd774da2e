/*
 * Drives a fixed sequence of TFTP read and write requests against the two CPU endpoints of one
 * module, and reports progress and completion to the shared message queue. start derives both
 * CPUs' UDP ports from the context's lru. It opens access on port 69 and opens a session on each
 * CPU, keeping an 8-character session id from the reply. Depending on the string flags, it then
 * queries board status, enters REPROG mode, erases and uploads images in pieces while polling
 * command status, and finishes with flag, update, reset or version steps. A single Packet is
 * mutated and reused for every request, so each step resets all the fields it needs before a
 * Transfer is built from it. rebootA is a separate path that opens a session on a fixed primary
 * module and falls back to a fixed secondary one through rebootB before sending a reboot write.
 */
package com.melrobex.tftp;

import com.melrobex.entity.Context;
import com.melrobex.entity.Packet;
import com.melrobex.io.ReadFile;
import com.melrobex.log4j.LoggingUtil;
import com.melrobex.socket.data.EnumUpperMsgType;
import com.melrobex.socket.data.MsgQueue;
import com.melrobex.socket.data.UpperMsg;
import com.melrobex.util.ByteUtil;
import com.melrobex.util.FileUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;

/**
 * TFTP客户端请求实现
 */
public class TftpRequestModule extends Tftp {

    /**
     * Shared with whatever consumes MsgQueue. offer is used, so on a full bounded queue a progress
     * or finish message is dropped instead of blocking the transfer.
     */
    BlockingQueue<UpperMsg> queue = MsgQueue.getQueue();

    /**
     * 加载函数
     */
    public void start(Context context) {

        // The reported operation code is offset by 10; for example, "2" becomes 12. A non-numeric
        // value throws NumberFormatException here, before the try block, so no request and no
        // finish message are sent.
        int operation = 10 + Integer.parseInt(context.getOperation());
        int lru = ByteUtil.getByteLru(context.getLru());
        // Each module has two CPUs with consecutive ids, and each CPU's port is 1024 + 20 × its
        // id. For lru "2_5", getModuleId gives 24, so the CPU ids are 48 and 49 and the ports are
        // 1984 and 2004. For "1_2P", the ids are 2 and 3 and the ports are 1064 and 1084.
        int id = getModuleId(context.getLru());
        int moduleIdA = id * 2;
        int moduleIdB = id * 2 + 1;
        int desPortA = 1024 + 20 * moduleIdA;
        int desPortB = 1024 + 20 * moduleIdB;
        // One-byte payloads for the channel-open writes; the cast keeps only the low 8 bits of the
        // CPU id.
        byte[] openNodeA = new byte[1];
        byte[] openNodeB = new byte[1];
        openNodeA[0] = (byte) moduleIdA;
        openNodeB[0] = (byte) moduleIdB;
        boolean reprog = true;
        // Each flag is set only by the exact, case-sensitive string "true". A null getter result
        // throws NullPointerException outside the try block.
        boolean update = context.getUpdate().equals("true");
        boolean recover = context.getRecover().equals("true");
        boolean all = context.getAll().equals("true");
        boolean version = context.getVersion().equals("true");
        boolean flush = context.getFlush().equals("true");

        // The board-query and image-upload path runs only when none of recover, update or version
        // is set. The all and flush flags do not clear it.
        if (recover || update || version) reprog = false;

        // Any IOException from a transfer jumps past all remaining steps to the catch below, but
        // the finish message after the try is still queued.
        try {
            InetAddress inetAddress = InetAddress.getByName(context.getIp());
            Packet packet = new Packet();
            // Address, server path and test name are set once; every later step changes only port,
            // opcode, file name, content, message, retry count and wait time.
            packet.setDestAddr(inetAddress); // 设置目的IP
            packet.setServerPath(PATH);
            packet.setTestName(context.getName());

            // 打开通道
            if (!update) {
                // Channel-open writes go to the well-known TFTP port 69 with the CPU id byte as
                // content. The whole block is skipped in update mode, which relies on access
                // already being open.
                packet.setDestPort(69);// 设置目的端口
                packet.setOpcode((short) 2); // 设置操作为写
                packet.setFileName("cop_v001_open");
                packet.setFileContent(openNodeA);
                packet.setMessage("open access to CPU A");
                packet.setRetryNum(6);
                packet.setWaitTime(20 * 1000);
                // wrq signals success by returning the string "TRUE". Any other result is only
                // logged, and the sequence carries on.
                Transfer transferA = new Transfer(packet);
                if (!transferA.wrq().equals("TRUE")) {
                    LoggingUtil.error("wrq error!");
                }

                // Every field is set again because the same packet still holds CPU A's values.
                packet.setDestPort(69);// 设置目的端口
                packet.setOpcode((short) 2); // 设置操作为写
                packet.setFileName("cop_v001_open");
                packet.setFileContent(openNodeB);
                packet.setMessage("open access to CPU B");
                packet.setRetryNum(6);
                packet.setWaitTime(20 * 1000);
                Transfer transferB = new Transfer(packet);
                if (!transferB.wrq().equals("TRUE")) {
                    LoggingUtil.error("wrq error!");
                }
            }
            // 打开解剖
            packet.setDestPort(desPortA);// 设置目的端口
            // A read request on the CPU's own port opens a session. The first 8 characters of the
            // reply become the session id, which is appended to most later file names for that
            // CPU.
            packet.setOpcode((short) 1); // 设置操作为读
            packet.setFileName("viv_v001_oHDGB45G6");
            packet.setFileContent(null);
            packet.setMessage("Open a vivisection session on CPU A");
            packet.setRetryNum(3);
            // The session open gets 3 retries of 40 s each, which is longer than the 3 s used by
            // most later steps.
            packet.setWaitTime(40 * 1000);
            Transfer transferA = new Transfer(packet);
            String sessionA;
            sessionA = transferA.rrq();
            if (sessionA.equals("ERROR") || sessionA.equals("RETRY")) {
                LoggingUtil.error("session error");
            } else {
                // Only a reply other than the "ERROR"/"RETRY" markers is trimmed. It must be at
                // least 8 characters long, or substring throws StringIndexOutOfBoundsException,
                // which the IOException handler does not catch.
                sessionA = sessionA.substring(0, 8);
            }

            packet.setDestPort(desPortB);// 设置目的端口
            packet.setOpcode((short) 1); // 设置操作为读
            packet.setFileName("viv_v001_oG5OSJ5SL");
            packet.setFileContent(null);
            packet.setMessage("Open a vivisection session on CPU B");
            packet.setRetryNum(3);
            packet.setWaitTime(40 * 1000);
            Transfer transferB = new Transfer(packet);
            String sessionB;
            sessionB = transferB.rrq();
            if (sessionB.equals("ERROR") || sessionB.equals("RETRY")) {
                LoggingUtil.error("session error");
            } else {
                sessionB = sessionB.substring(0, 8);
            }

            if (reprog) {
                //板卡信息查询
                packet.setDestPort(desPortA);// 设置目的端口
                packet.setOpcode((short) 1); // 设置操作为读
                // The board-information request name embeds the upper-cased session id.
                packet.setFileName("viv_v001_i" + sessionA.toUpperCase());
                packet.setFileContent(null);
                packet.setMessage("Get board information on CPU A");
                packet.setRetryNum(3);
                packet.setWaitTime(3 * 1000);
                transferA = new Transfer(packet);
                String statusMsgA;
                statusMsgA = transferA.rrq();
                if (statusMsgA.equals("ERROR") || statusMsgA.equals("RETRY")) {
                    LoggingUtil.error("data error");
                } else {
                    // Trimmed to the 8 hex characters that getStatus expects. An "ERROR" or
                    // "RETRY" marker is left as is, and because its length is 5, getStatus returns
                    // 0 for it.
                    statusMsgA = statusMsgA.substring(0, 8);
                }

                packet.setDestPort(desPortB);// 设置目的端口
                packet.setOpcode((short) 1); // 设置操作为读
                packet.setFileName("viv_v001_i" + sessionB.toUpperCase());
                packet.setFileContent(null);
                packet.setMessage("Get board information on CPU B");
                packet.setRetryNum(3);
                packet.setWaitTime(3 * 1000);
                transferB = new Transfer(packet);
                String statusMsgB;
                statusMsgB = transferB.rrq();
                if (statusMsgB.equals("ERROR") || statusMsgB.equals("RETRY")) {
                    LoggingUtil.error("data error");
                } else {
                    statusMsgB = statusMsgB.substring(0, 8);
                }


                // getStatus yields 0 (not allowed or unparsable), 1 (REPROG may be set) or 2 for
                // each CPU. reprog acts only if both codes are non-zero and at least one is 1. For
                // example, codes 1 and 2 set REPROG and return true, codes 2 and 2 send nothing
                // and return false, and a 0 on either CPU logs an error and returns false.
                int reprogA = getStatus(statusMsgA, "A");
                int reprogB = getStatus(statusMsgB, "B");
                boolean isReprog = this.reprog(reprogA, reprogB, packet, sessionA, sessionB, desPortA, desPortB, false);
                // After REPROG mode is set, both CPUs are reset, and the code waits a fixed 60 s
                // for them to come back before access is reopened.
                if (isReprog) {
                    packet.setDestPort(desPortA);
                    packet.setOpcode((short) 2);// 设置操作为写
                    packet.setFileName("viv_v001_r" + sessionA);
                    packet.setFileContent("".getBytes());
                    packet.setMessage("Reset on CPU A");
                    packet.setRetryNum(3);
                    packet.setWaitTime(3 * 1000);
                    transferA = new Transfer(packet);
                    if (!transferA.wrq().equals("TRUE")) {
                        LoggingUtil.error("wrq error!");
                    }

                    packet.setDestPort(desPortB);
                    packet.setOpcode((short) 2);// 设置操作为写
                    packet.setFileName("viv_v001_r" + sessionB);
                    packet.setFileContent("".getBytes());
                    packet.setMessage("Reset on CPU B");
                    packet.setRetryNum(3);
                    packet.setWaitTime(3 * 1000);
                    transferB = new Transfer(packet);
                    if (!transferB.wrq().equals("TRUE")) {
                        LoggingUtil.error("wrq error!");
                    }

                    try {
                        LoggingUtil.info("SLEEP", "reset sleep 60 seconds");
                        // If interrupted, the stack trace is printed and the sequence continues at
                        // once.
                        Thread.sleep(60000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                //Open Channel again
                packet.setDestPort(69);// 设置目的端口
                // Access and sessions are reopened whether or not the reset ran. The new session
                // ids replace the earlier ones for every later request.
                packet.setOpcode((short) 2); // 设置操作为写
                packet.setFileName("cop_v001_open");
                packet.setFileContent(openNodeA);
                packet.setMessage("open access to CPU A");
                packet.setRetryNum(6);
                packet.setWaitTime(20 * 1000);
                transferA = new Transfer(packet);
                if (!transferA.wrq().equals("TRUE")) {
                    LoggingUtil.error("error!");
                }

                packet.setDestPort(69);// 设置目的端口
                packet.setOpcode((short) 2); // 设置操作为写
                packet.setFileName("cop_v001_open");
                packet.setFileContent(openNodeB);
                packet.setMessage("open access to CPU B");
                packet.setRetryNum(6);
                packet.setWaitTime(20 * 1000);
                transferB = new Transfer(packet);
                if (!transferB.wrq().equals("TRUE")) {
                    LoggingUtil.error("wrq error!");
                }

                // Open vivisection session again
                packet.setDestPort(desPortA);// 设置目的端口
                packet.setOpcode((short) 1); // 设置操作为读
                packet.setFileName("viv_v001_oHDGB45G6");
                packet.setFileContent(null);
                packet.setMessage("Open a vivisection session on CPU A");
                // The session is re-opened with 40 short 3 s waits instead of 3 long ones, so a
                // CPU still rebooting is polled frequently.
                packet.setRetryNum(40);
                packet.setWaitTime(3 * 1000);
                transferA = new Transfer(packet);
                sessionA = transferA.rrq();
                if (sessionA.equals("ERROR") || sessionA.equals("RETRY")) {
                    LoggingUtil.error("session error");
                } else {
                    sessionA = sessionA.substring(0, 8);
                }

                packet.setDestPort(desPortB);// 设置目的端口
                packet.setOpcode((short) 1); // 设置操作为读
                packet.setFileName("viv_v001_oG5OSJ5SL");
                packet.setFileContent(null);
                packet.setMessage("Open a vivisection session on CPU B");
                packet.setRetryNum(40);
                packet.setWaitTime(3 * 1000);
                transferB = new Transfer(packet);
                sessionB = transferB.rrq();
                if (sessionB.equals("ERROR") || sessionB.equals("RETRY")) {
                    LoggingUtil.error("session error");
                } else {
                    sessionB = sessionB.substring(0, 8);
                }

                if (flush) {
                    // Flash is erased in 64 KiB parts, and the part count is derived from the
                    // CPU's image length.
                    int parallelNum = 64 * 1024;

                    // Erase
                    ReadFile erasefA = new ReadFile();
                    byte[] eraseAry = erasefA.read(context, "A");
                    int fileLen;
                    fileLen = eraseAry.length;    //写入的文件长度
                    if (fileLen == 0) LoggingUtil.error("Image CPUA is null");
                    int start = 0;
                    // The first seven parts are always erased, then one more for each started 64
                    // KiB block of the image. For 100000 bytes: 100000 / 65536 = 1, so end = 8.
                    // Since 1 × 65536 ≠ 100000, end becomes 9, and the loop runs for start 0..8
                    // (at start 9, 2 × 65536 is not below 100000), which is 9 parts. An empty
                    // image gives 7 parts.
                    int end = fileLen / parallelNum + 7;
                    if (fileLen != (end - 7) * parallelNum) end = end + 1;
                    while (fileLen > (start - 7) * parallelNum) {
                        // The part index goes into the name as lowercase hex, padded to at least
                        // two digits; for example, start 10 gives "0a".
                        StringBuilder hex = new StringBuilder(Integer.toHexString(start));
                        if (hex.length() < 2) hex.insert(0, "0");
                        packet.setDestPort(desPortA);// 设置目的端口
                        packet.setOpcode((short) 2); // 设置操作为写
                        packet.setFileName("viv_v001_e" + sessionA + "PAR" + hex.toString());
                        packet.setFileContent("".getBytes());
                        packet.setMessage("Erase part " + (start + 1) + "/" + end + " of parallel flash A");
                        packet.setRetryNum(3);
                        packet.setWaitTime(3 * 1000);
                        transferB = new Transfer(packet);
                        if (!transferB.wrq().equals("TRUE")) {
                            LoggingUtil.error("wrq error!");
                        }
                        // The status poll reuses the port of the erase write just sent, so it
                        // queries the same CPU.
                        packet.setOpcode((short) 1); // 设置操作为读
                        packet.setFileName("viv_v001_s" + sessionA);
                        packet.setFileContent(null);
                        packet.setMessage("Get command status for CPU A");
                        packet.setRetryNum(6);
                        packet.setWaitTime(3 * 1000);
                        // Each erase part is confirmed by polling command status before the next
                        // part is sent.
                        checkStatus(packet);
                        start++;
                    }

                    ReadFile erasefB = new ReadFile();
                    // CPU B's erase count is computed from its own image length, which may differ
                    // from CPU A's.
                    byte[] eraseBAry = erasefB.read(context, "B");
                    fileLen = eraseBAry.length;    //写入的文件长度
                    if (fileLen == 0) LoggingUtil.error("Image CPUB is null");
                    start = 0;
                    end = fileLen / parallelNum + 7;
                    if (fileLen != (end - 7) * parallelNum) end = end + 1;
                    while (fileLen > (start - 7) * parallelNum) {
                        StringBuilder hex = new StringBuilder(Integer.toHexString(start));
                        if (hex.length() < 2) hex.insert(0, "0");
                        packet.setDestPort(desPortB);// 设置目的端口
                        packet.setOpcode((short) 2); // 设置操作为写
                        packet.setFileName("viv_v001_e" + sessionB + "PAR" + hex.toString());
                        packet.setFileContent("".getBytes());
                        packet.setMessage("Erase part " + (start + 1) + "/" + end + " of parallel flash B");
                        packet.setRetryNum(3);
                        packet.setWaitTime(3 * 1000);
                        transferB = new Transfer(packet);
                        if (!transferB.wrq().equals("TRUE")) {
                            LoggingUtil.error("wrq error!");
                        }
                        packet.setOpcode((short) 1); // 设置操作为读
                        packet.setFileName("viv_v001_s" + sessionB);
                        packet.setFileContent(null);
                        packet.setMessage("Get command status for CPU B");
                        packet.setRetryNum(6);
                        packet.setWaitTime(3 * 1000);
                        checkStatus(packet);
                        start++;
                    }
                }

                int fileLen;    //写入的文件长度
                int piecesNum; //写入的文件片段总数
                // The upload piece size must stay equal to the 16 KiB step that getPar uses to
                // build each piece's offset name.
                int sizeFile = 16 * 1024;    //分割后文件

                // upload image
                // CPU A
                ReadFile readFileA = new ReadFile();
                byte[] cpuAry = readFileA.read(context, "A");
                fileLen = cpuAry.length;    //写入的文件长度
                if (fileLen == 0) LoggingUtil.error("Image CPUA is null");
                // getNum rounds up; for example, a 40000-byte image gives 3 pieces (2 × 16384 =
                // 32768 < 40000). An empty image is logged and gives 0 pieces, so the loop is
                // skipped.
                piecesNum = getNum(fileLen, sizeFile);
                // The port is set once before the loop; the status poll inside keeps it, so every
                // piece and poll goes to CPU A.
                packet.setDestPort(desPortA);// 设置目的端口

                for (int i = 1; i <= piecesNum; i++) {
                    // Pieces are numbered from 1, the same index passed to getPar for the name.
                    byte[] fileContent = FileUtil.incise(cpuAry, i, sizeFile);
                    packet.setOpcode((short) 2);// 设置操作为写
                    // The name carries the byte offset of the piece; for example, piece 3 ends in
                    // "PAR00008000".
                    packet.setFileName("viv_v001_f" + sessionA + getPar(i));
                    LoggingUtil.info("FILENAME", packet.getFileName());
                    packet.setFileContent(fileContent);
                    packet.setMessage("Uploading image for CPU A");
                    packet.setRetryNum(3);
                    packet.setWaitTime(3 * 1000);
                    transferA = new Transfer(packet);
                    if (!transferA.wrq().equals("TRUE")) {
                        LoggingUtil.error("wrq error!");
                    }
                    LoggingUtil.info("TFTP", "Uploading part " + i + "/" + piecesNum + " of CPU A");

                    //send status
                    UpperMsg upperMsg = new UpperMsg(EnumUpperMsgType.msg_progress.getValue(), (i * 100 / piecesNum) / 2, lru, operation, "");
                    queue.offer(upperMsg);
                    LoggingUtil.debug("queue:" + queue.size());

                    //check status
                    packet.setOpcode((short) 1); // 设置操作为读
                    packet.setFileName("viv_v001_s" + sessionA);
                    packet.setFileContent(null);
                    packet.setMessage("Get command status for CPU A");
                    packet.setRetryNum(6);
                    packet.setWaitTime(3 * 1000);
                    // Each piece must report a command status before the next piece is written.
                    checkStatus(packet);
                }

                // CPU B
                byte[] cpuBAry = readFileA.read(context, "B");
                fileLen = cpuBAry.length;    //写入的文件长度
                if (fileLen == 0) LoggingUtil.error("Image CPUB is null");
                piecesNum = getNum(fileLen, sizeFile);
                packet.setDestPort(desPortB);// 设置目的端口

                for (int i = 1; i <= piecesNum; i++) {
                    byte[] fileContent = FileUtil.incise(cpuBAry, i, sizeFile);
                    packet.setOpcode((short) 2);// 设置操作为写
                    packet.setFileName("viv_v001_f" + sessionB + getPar(i));
                    LoggingUtil.info("FILENAME", packet.getFileName());
                    packet.setFileContent(fileContent);
                    packet.setMessage("Uploading image for CPU B");
                    packet.setRetryNum(3);
                    packet.setWaitTime(3 * 1000);
                    transferB = new Transfer(packet);
                    if (!transferB.wrq().equals("TRUE")) {
                        LoggingUtil.error("wrq error!");
                    }
                    LoggingUtil.info("TFTP", "Uploading part " + i + "/" + piecesNum + " of CPU B");
                    //send status
                    UpperMsg upperMsg = new UpperMsg(EnumUpperMsgType.msg_progress.getValue(), (i * 100 / piecesNum) / 2 + 50, lru, operation, "");
                    queue.offer(upperMsg);
                    // check status
                    packet.setOpcode((short) 1); // 设置操作为读
                    packet.setFileName("viv_v001_s" + sessionB);
                    packet.setFileContent(null);
                    packet.setMessage(" Get command status for CPU B");
                    packet.setRetryNum(6);
                    packet.setWaitTime(3 * 1000);
                    checkStatus(packet);
                }
            }

            // In these modes, both CPUs get the write request with a fixed per-CPU suffix, and
            // each CPU's command status is polled afterwards.
            if (recover || update || all || flush) {
                // 恢复REPROG安全标志
                packet.setDestPort(desPortA);
                packet.setOpcode((short) 2);// 设置操作为写
                packet.setFileName("viv_v001_l" + sessionA + "4F8B0E65");
                packet.setFileContent("".getBytes());
                packet.setMessage("Restore REPROG safety flag on CPU A");
                packet.setRetryNum(6);
                packet.setWaitTime(3 * 1000);
                transferA = new Transfer(packet);
                if (!transferA.wrq().equals("TRUE")) {
                    LoggingUtil.error("wrq error!");
                }

                packet.setDestPort(desPortB);
                packet.setOpcode((short) 2);// 设置操作为写
                packet.setFileName("viv_v001_l" + sessionB + "4F5F4096");
                packet.setFileContent("".getBytes());
                packet.setMessage("Restore REPROG safety flag on CPU B");
                packet.setRetryNum(6);
                packet.setWaitTime(3 * 1000);
                transferB = new Transfer(packet);
                if (!transferB.wrq().equals("TRUE")) {
                    LoggingUtil.error("wrq error!");
                }

                packet.setDestPort(desPortA);// 设置目的端口
                packet.setOpcode((short) 1); // 设置操作为读
                packet.setFileName("viv_v001_s" + sessionA);
                packet.setFileContent(null);
                packet.setMessage(" Get command status for CPU A");
                packet.setRetryNum(6);
                packet.setWaitTime(3 * 1000);
                checkStatus(packet);

                packet.setDestPort(desPortB);// 设置目的端口
                packet.setOpcode((short) 1); // 设置操作为读
                packet.setFileName("viv_v001_s" + sessionB);
                packet.setFileContent(null);
                packet.setMessage(" Get command status for CPU B");
                packet.setRetryNum(6);
                packet.setWaitTime(3 * 1000);
                checkStatus(packet);
            }

            // The update write is sent to both CPUs only in update or all mode, after the
            // safety-flag step above.
            if (update || all) {
                packet.setDestPort(desPortA);
                packet.setOpcode((short) 2);// 设置操作为写
                packet.setFileName("viv_v001_z" + sessionA);
                packet.setFileContent("".getBytes());
                packet.setMessage("update mirror image on CPU A");
                packet.setRetryNum(3);
                packet.setWaitTime(3 * 1000);
                transferA = new Transfer(packet);
                if (!transferA.wrq().equals("TRUE")) {
                    LoggingUtil.error("wrq error!");
                }

                packet.setDestPort(desPortB);
                packet.setOpcode((short) 2);// 设置操作为写
                packet.setFileName("viv_v001_z" + sessionB);
                packet.setFileContent("".getBytes());
                packet.setMessage("update mirror image on CPU B");
                packet.setRetryNum(3);
                packet.setWaitTime(3 * 1000);
                transferB = new Transfer(packet);
                if (!transferB.wrq().equals("TRUE")) {
                    LoggingUtil.error("wrq error!");
                }
            }

            // A final reset is sent unless update is set, or unless version, reprog or all is set
            // without flush. Traces: recover alone resets; reprog with flush resets; plain reprog,
            // version or all does not.
            if (!((version || reprog || all) && !flush) && !update) {
                packet.setDestPort(desPortA);
                packet.setOpcode((short) 2);// 设置操作为写
                packet.setFileName("viv_v001_r" + sessionA);
                packet.setFileContent("".getBytes());
                packet.setMessage("Reset CPU A");
                packet.setRetryNum(3);
                packet.setWaitTime(3 * 1000);
                transferA = new Transfer(packet);
                if (!transferA.wrq().equals("TRUE")) {
                    LoggingUtil.error("wrq error!");
                }

                packet.setDestPort(desPortB);
                packet.setOpcode((short) 2);// 设置操作为写
                packet.setFileName("viv_v001_r" + sessionB);
                packet.setFileContent("".getBytes());
                packet.setMessage("Reset CPU B");
                packet.setRetryNum(3);
                packet.setWaitTime(3 * 1000);
                transferB = new Transfer(packet);
                if (!transferB.wrq().equals("TRUE")) {
                    LoggingUtil.error("wrq error!");
                }
            }
            // Version reads run last, after any reset above.
            if (version) {
                //读取模块版本号
                packet.setDestPort(desPortA);// 设置目的端口
                packet.setOpcode((short) 1); // 设置操作为读
                packet.setFileName("viv_v001_!versions" + sessionA);
                packet.setFileContent(null);
                packet.setMessage(" Get Version On CPU A");
                packet.setRetryNum(3);
                packet.setWaitTime(3 * 1000);
                transferA = new Transfer(packet);
                String versionA;
                versionA = transferA.rrq();
                if (versionA.equals("ERROR") || versionA.equals("RETRY")) {
                    LoggingUtil.error("versionA error");
                }
                // The reply is split into two 30-character fields, decoded by
                // ByteUtil.asciiToString, and an 8-character raw crc field. It must be at least 68
                // characters long; an error marker is only logged, and the substring then throws
                // StringIndexOutOfBoundsException.
                String softVersionA = ByteUtil.asciiToString(versionA.substring(0, 30));
                String appSoftVersionA = ByteUtil.asciiToString(versionA.substring(30, 60));
                String crcA = versionA.substring(60, 68);
                LoggingUtil.info("VERSION", "soft_version:" + softVersionA);
                LoggingUtil.info("VERSION", "app_soft_version:" + appSoftVersionA);
                LoggingUtil.info("VERSION", "crc:" + crcA);
                StringBuilder string = new StringBuilder();
                // The report has the form "A;soft_version:…;app_soft_version:…;crc:…%". Every
                // occurrence of the string that ByteUtil.asciiToString returns for "00" is then
                // replaced by "%".
                string.append("A;soft_version:").append(softVersionA).append(";app_soft_version:").append(appSoftVersionA).append(";crc:").append(crcA).append("%");
                // Version reports are sent as progress messages with a value of 0, and the text
                // carries the data.
                UpperMsg upperMsg = new UpperMsg(EnumUpperMsgType.msg_progress.getValue(), 0, lru, operation, string.toString().replace(ByteUtil.asciiToString("00"), "%"));
                queue.offer(upperMsg);

                packet.setDestPort(desPortB);// 设置目的端口
                packet.setOpcode((short) 1); // 设置操作为读
                packet.setFileName("viv_v001_!versions" + sessionB);
                packet.setFileContent(null);
                packet.setMessage(" Get Version On CPU B");
                packet.setRetryNum(3);
                packet.setWaitTime(3 * 1000);
                transferB = new Transfer(packet);
                String versionB = transferB.rrq();
                if (versionB.equals("ERROR") || versionB.equals("RETRY")) {
                    LoggingUtil.error("versionB error");
                }
                String softVersionB = ByteUtil.asciiToString(versionB.substring(0, 30));
                String appSoftVersionB = ByteUtil.asciiToString(versionB.substring(30, 60));
                String crcB = versionB.substring(60, 68);
                LoggingUtil.info("VERSION", "soft_version:" + softVersionB);
                LoggingUtil.info("VERSION", "app_soft_version:" + appSoftVersionB);
                LoggingUtil.info("VERSION", "crc:" + crcB);
                string = new StringBuilder();
                string.append("B;soft_version:").append(softVersionB).append(";app_soft_version:").append(appSoftVersionB).append(";crc:").append(crcB).append("%");
                upperMsg = new UpperMsg(EnumUpperMsgType.msg_progress.getValue(), 0, lru, operation, string.toString().replace(ByteUtil.asciiToString("00"), "%"));
                queue.offer(upperMsg);
            }
        } catch (IOException e) {
            LoggingUtil.error("IOException");
        }
        // A finish message with progress 0 is queued after normal completion and after an
        // IOException. Runtime exceptions thrown inside the try skip it.
        UpperMsg upperMsg = new UpperMsg(EnumUpperMsgType.msg_finish.getValue(), 0, lru, operation, "");
        queue.offer(upperMsg);
        LoggingUtil.info("Result", "Success");
    }

    /** 执行REPROG模式
     * @param flagA reprog参数_1
     * @param flagB reprog参数_2
     * @param packet 服务封装类
     * @param sessionA 会话A
     * @param sessionB 会话B
     * @param desPortA 端口A
     * @param desPortB 端口B
     * @param forward 为true时CPU名称使用C/D
     * @throws IOException 异常
     * @return reprog boolean
     */
    boolean reprog(int flagA, int flagB, Packet packet, String sessionA, String sessionB, int desPortA, int desPortB, boolean forward) throws IOException {

        // The result is true only once REPROG writes and status polls have been issued to both
        // CPUs, whatever their individual outcomes.
        boolean reprog = false;
        String stringA = "A";
        String stringB = "B";
        // forward changes only the CPU letters in the log messages; ports and sessions come from
        // the arguments.
        if (forward) {
            stringA = "C";
            stringB = "D";
        }
        // A 0 for either CPU means REPROG is refused outright; both must be non-zero to continue.
        if (flagA != 0 && flagB != 0) {
            // With both codes at 2, nothing is sent and the method returns false without logging.
            if (flagA == 1 || flagB == 1) {
                // 设置REPROG模式
                packet.setDestPort(desPortA);
                // The REPROG write for each CPU has empty content and carries only the session id
                // in the name.
                packet.setOpcode((short) 2);// 设置操作为写
                packet.setFileName("viv_v001_p" + sessionA);
                packet.setFileContent("".getBytes());
                packet.setMessage(" Set REPROG mode for CPU " + stringA);
                packet.setRetryNum(3);
                packet.setWaitTime(3 * 1000);
                Transfer transferA = new Transfer(packet);
                if (!transferA.wrq().equals("TRUE")) {
                    LoggingUtil.error("wrq error!");
                }

                packet.setDestPort(desPortB);
                packet.setOpcode((short) 2);// 设置操作为写
                packet.setFileName("viv_v001_p" + sessionB);
                packet.setFileContent("".getBytes());
                packet.setMessage(" Set REPROG mode for CPU " + stringB);
                packet.setRetryNum(3);
                packet.setWaitTime(3 * 1000);
                Transfer transferB = new Transfer(packet);
                if (!transferB.wrq().equals("TRUE")) {
                    LoggingUtil.error("wrq error!");
                }

                packet.setDestPort(desPortA);
                packet.setOpcode((short) 1); // 设置操作为读
                packet.setFileName("viv_v001_s" + sessionA);
                packet.setFileContent(null);
                packet.setMessage(" Get command status for CPU " + stringA);
                packet.setRetryNum(6);
                packet.setWaitTime(3 * 1000);
                // Both CPUs are written before either status is polled, so the two mode changes
                // are requested back to back.
                checkStatus(packet);

                packet.setDestPort(desPortB);// 设置目的端口
                packet.setOpcode((short) 1); // 设置操作为读
                packet.setFileName("viv_v001_s" + sessionB);
                packet.setFileContent(null);
                packet.setMessage(" Get command status for CPU " + stringB);
                packet.setRetryNum(6);
                packet.setWaitTime(3 * 1000);
                checkStatus(packet);

                reprog = true;
            }
        } else {
            LoggingUtil.error("REPROG mode error!");
        }
        return reprog;
    }

    /**
     * Reboots through a fixed primary module ("1_2P", id 1, CPU id 2, port 1064). If the primary
     * cannot open a session or reports mode 1, it switches to a fixed secondary ("1_16S", id 2,
     * CPU id 4, port 1104) via rebootB. It then reads a protocol version and sends the reboot
     * write, carrying the target lru's module id. Note that here the second CPU id is idB × 2, not
     * id × 2 + 1 as in start.
     */
    public void rebootA(Context context) {

        int idA = getModuleId("1_2P");
        int idB = getModuleId("1_16S");
        int moduleIdA = idA * 2;
        int moduleIdB = idB * 2;
        byte[] byteNodeA = new byte[1];
        byteNodeA[0] = (byte) moduleIdA;
        int desPortA, desPortB;
        desPortA = 1024 + 20 * moduleIdA;
        desPortB = 1024 + 20 * moduleIdB;
        // Stays true only while the primary session is in use; after a fallback, the board-status
        // query is skipped.
        boolean state = true;
        try {
            InetAddress inetAddress = InetAddress.getByName(context.getIp());
            Packet packet = new Packet();
            packet.setDestAddr(inetAddress); // 设置目的IP
            packet.setServerPath(PATH);
            packet.setTestName(context.getName());

            packet.setDestPort(69);// 设置目的端口
            packet.setOpcode((short) 1); // 设置操作为读
            packet.setFileName("cop_!info");
            packet.setFileContent(null);
            packet.setMessage("cop_!info to CPU A");
            packet.setRetryNum(9);
            packet.setWaitTime(4 * 1000);
            // getCopInfo returns the reply or "1", and every '0' in it is removed. A reply of
            // "002" becomes "2", giving "cop_v002_open", while the default "1" gives
            // "cop_v001_open".
            String copInfo = getCopInfo(packet);
            copInfo = copInfo.replace("0", "");


            packet.setOpcode((short) 2); // 设置操作为写
            packet.setFileName("cop_v00" + copInfo + "_open");

            // Only the primary CPU's id byte is sent here; rebootB opens the secondary separately.
            packet.setFileContent(byteNodeA);
            packet.setMessage("open access to CPU A");
            packet.setRetryNum(3);
            packet.setWaitTime(4 * 1000);
            int openTry = 1;
            // Up to 3 open attempts are made, each a Transfer with its own 3 retries. A "RETRY"
            // result is logged but does not stop the loop, and a final failure is only logged
            // before moving on.
            while (openTry < 4) {
                Transfer transferA = new Transfer(packet);
                String openStatus;
                openStatus = transferA.wrq();
                if (openStatus.equals("TRUE")) break;
                if (openTry == 3 || openStatus.equals("RETRY")) {
                    LoggingUtil.error("open access to CPU A error!");
                }
                LoggingUtil.debug("open access to CPU A " + openTry + "times");
                openTry++;
            }


            // 打开解剖
            String sessionA = "";

            packet.setDestPort(desPortA);// 设置目的端口
            packet.setOpcode((short) 1); // 设置操作为读
            packet.setFileName("viv_v001_oHDGB45G6");
            packet.setFileContent(null);
            packet.setMessage("Open a vivisection session on CPU A");
            packet.setRetryNum(9);
            packet.setWaitTime(4 * 1000);
            int sessionTry = 1;

            // Up to 9 session-open attempts are made. A "RETRY" reply, or an "ERROR" on the 9th
            // attempt, triggers the fallback at once.
            while (true) {
                if (!(sessionTry < 10)) break;
                Transfer transferA = new Transfer(packet);
                sessionA = transferA.rrq();
                if (sessionA.equals("ERROR") || sessionA.equals("RETRY")) {
                    if (sessionTry == 9 || sessionA.equals("RETRY")) {
                        LoggingUtil.debug("Open a vivisection session on CPU A ERROR!");

                        state = false;
                        // After the fallback, the session id and port of the secondary module
                        // replace the primary's for all later requests.
                        sessionA = rebootB(context);
                        desPortA = desPortB;
                        break;

                    } else {
                        LoggingUtil.debug("open access to CPU A " + sessionTry + "times");
                    }
                } else {


                    sessionA = sessionA.substring(0, 8);

                    break;
                }
                sessionTry++;
            }


            // A mode of 0 by default means that when the board query is skipped, the mode-1
            // fallback below is not taken again.
            int mode = 0;

            if (state) {

                packet.setDestPort(desPortA);// 设置目的端口
                packet.setOpcode((short) 1); // 设置操作为读
                packet.setFileName("viv_v001_i" + sessionA.toUpperCase());
                packet.setFileContent(null);
                packet.setMessage("Get board information on CPU A");
                packet.setRetryNum(3);
                packet.setWaitTime(3 * 1000);
                Transfer transferA = new Transfer(packet);
                String statusMsgA;
                statusMsgA = transferA.rrq();

                if (statusMsgA.equals("ERROR") || statusMsgA.equals("RETRY")) {
                    LoggingUtil.error("data error");
                } else {
                    statusMsgA = statusMsgA.substring(0, 8);
                }
                // The mode is the second hex byte of the status. For example, "02010001" gives
                // mode 1, which triggers the fallback. A non-hex marker such as "ERROR" (chars 2–4
                // "RO") throws NumberFormatException, which is caught at the bottom, so no finish
                // message is sent.
                mode = Integer.parseInt(statusMsgA.substring(2, 4), 16);
                if (!(mode == 0 || mode == 1)) {
                    LoggingUtil.error("error mode is not 0 or 1 :" + mode);
                }
            }
            if (mode == 1) {
                sessionA = this.rebootB(context);
                desPortA = desPortB;
            }

            packet.setDestPort(desPortA);// 设置目的端口
            packet.setOpcode((short) 1); // 设置操作为读
            packet.setFileName("viv_!info");
            packet.setFileContent(null);
            packet.setMessage("Get Protocol version on CPU A");
            packet.setRetryNum(3);
            packet.setWaitTime(4 * 1000);
            // Up to three protocol-version reads are made (infoTry 0, 1, 2). A "RETRY" stops at
            // once, and any failure falls back to "01".
            int infoTry = 0;
            String dataA;

            while (true) {
                Transfer transferA = new Transfer(packet);
                dataA = transferA.rrq();
                if (dataA.equals("ERROR") || dataA.equals("RETRY")) {
                    if (infoTry >= 2 || dataA.equals("RETRY")) {
                        dataA = "01";
                        LoggingUtil.debug("No Protocol version,use version 001 ");
                        break;
                    }
                    LoggingUtil.debug("Get Protocol version on CPU A retry" + (infoTry + 1) + "times");
                    infoTry++;
                } else {

                    // The first two characters of the reply form the version, so "02…" names the
                    // reboot file "viv_v002_x" plus the session.
                    dataA = dataA.substring(0, 2);
                    break;
                }
            }

            packet.setOpcode((short) 2); // 设置操作为写
            packet.setFileName("viv_v0" + dataA + "_x" + sessionA.toUpperCase());

            byte[] moduleId = new byte[1];
            // The reboot content is the target lru's module id, not a CPU id; for example, "2_5"
            // sends 24.
            moduleId[0] = (byte) getModuleId(context.getLru());

            packet.setFileContent(moduleId);
            packet.setMessage("reboot to CPU A");
            packet.setRetryNum(3);
            packet.setWaitTime(3 * 1000);

            int rebootTry = 0;
            // Up to 3 reboot attempts are made. As with the open loop, "RETRY" is logged but the
            // loop still retries, and a final failure is only logged.
            while (rebootTry < 3) {
                Transfer transferA = new Transfer(packet);
                String rebootStatus;
                rebootStatus = transferA.wrq();
                if (rebootStatus.equals("TRUE")) {
                    break;
                }
                if (rebootTry >= 2 || rebootStatus.equals("RETRY")) {
                    LoggingUtil.error("reboot to CPU A error");
                }
                LoggingUtil.debug("reboot to CPU A retry" + (rebootTry + 1) + "times");
                rebootTry++;
            }

            int lru = ByteUtil.getByteLru(context.getLru());
            // Unlike start, the finish message here reports progress 100.
            UpperMsg upperMsg = new UpperMsg(EnumUpperMsgType.msg_finish.getValue(), 100, lru, 10 + Integer.parseInt(context.getOperation()), "");
            queue.offer(upperMsg);

            LoggingUtil.info("TFTP", "reboot success");
        } catch (Exception e) {
            e.printStackTrace();
            LoggingUtil.error("Exception:" + e);
        }


    }

    private String rebootB(Context context) {
        LoggingUtil.info("TFTP", "Primary Stepper is not Normal,retry on Secondary");
        // The return value stays null if an exception occurs before the session read. Otherwise it
        // is the 8-character session id or an unmodified "ERROR"/"RETRY" marker.
        String sessionB = null;
        int idB = getModuleId("1_16S");
        int desPortB, moduleIdB;
        moduleIdB = idB * 2;
        byte[] byteNodeB = new byte[1];
        byteNodeB[0] = (byte) moduleIdB;
        desPortB = 1024 + 20 * moduleIdB;
        try {
            InetAddress inetAddress = InetAddress.getByName(context.getIp());
            Packet packet = new Packet();
            packet.setDestAddr(inetAddress); // 设置目的IP
            packet.setServerPath(PATH);

            packet.setDestPort(69);// 设置目的端口
            packet.setOpcode((short) 1); // 设置操作为读
            packet.setFileName("cop_!info");
            packet.setFileContent(null);
            packet.setMessage("cop_!info to CPU A");
            packet.setRetryNum(9);
            packet.setWaitTime(4 * 1000);
            // The cop_!info handling is the same as in rebootA: retry, default "1", then strip the
            // zeros.
            String copInfo = getCopInfo(packet);
            copInfo = copInfo.replace("0", "");

            packet.setOpcode((short) 2); // 设置操作为写
            packet.setFileName("cop_v00" + copInfo + "_open");
            // The secondary's CPU id byte is written to port 69 to open access before its session
            // is requested.
            packet.setFileContent(byteNodeB);
            packet.setMessage("open access to CPU A");
            packet.setRetryNum(3);
            packet.setWaitTime(4 * 1000);
            Transfer transferA = new Transfer(packet);
            if (!transferA.wrq().equals("TRUE")) {
                LoggingUtil.error("wrq error!");
            }

            // 打开解剖

            packet.setDestPort(desPortB);// 设置目的端口
            packet.setOpcode((short) 1); // 设置操作为读
            packet.setFileName("viv_v001_oHDGB45G6");
            packet.setFileContent(null);
            packet.setMessage("Open a vivisection session on CPU A");
            packet.setRetryNum(9);
            packet.setWaitTime(4 * 1000);
            transferA = new Transfer(packet);
            // The session read goes to the secondary's port and allows 9 retries of 4 s each.
            sessionB = transferA.rrq();
            if (sessionB.equals("ERROR") || sessionB.equals("RETRY")) {
                LoggingUtil.error("Open a vivisection session error(1-16S)");
            } else {
                sessionB = sessionB.substring(0, 8);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return sessionB;
    }

    /**
     * The packet is used exactly as the caller configured it. Up to 9 reads are made, stopping at
     * the first real reply; a "RETRY", or an "ERROR" on the 9th attempt, returns the default "1".
     */
    private String getCopInfo(Packet packet) throws IOException {
        String copInfo = "1";
        int m = 1;
        while (m < 10) {
            Transfer transferA = new Transfer(packet);
            copInfo = transferA.rrq();
            if (copInfo.equals("ERROR") || copInfo.equals("RETRY")) {
                if (m == 9 || copInfo.equals("RETRY")) {
                    LoggingUtil.warn("cop_!info error");
                    copInfo = "1";
                    break;
                } else {
                    LoggingUtil.debug("cop_!info failed " + m + "times");
                }
            } else {
                break;
            }
            m++;
        }
        return copInfo;
    }

    private String getPar(int i) {

        // The offset for 1-based piece i assumes 16 KiB pieces, as in start. It is padded to 8 hex
        // digits, so i = 1 gives "PAR00000000" and i = 5 (offset 65536) gives "PAR00010000".
        int offset = (i - 1) * 16 * 1024;
        StringBuilder par = new StringBuilder(Integer.toHexString(offset));
        while (par.length() < 8) {
            par.insert(0, "0");
        }
        return "PAR" + par;
    }

    //周期读取数据帧
    void checkStatus(Packet packet) throws IOException {
        // The packet's retry count is forced to 6, and status is then polled at most 6 times with
        // 1 s sleeps between busy replies.
        packet.setRetryNum(6);
        checkStatus(packet, 6, 1000);
    }

    //周期读取数据帧
    private void checkStatus(Packet packet, int num, int time) throws IOException {
        // 读取数据帧
        Transfer transferA;
        String status;
        // "00000001" ends the loop after this pass by setting i to the last index. "00000003"
        // sleeps and polls again, and is reported as locked only on the last pass. "00000002" and
        // "00000000" are logged and polling continues without a sleep. An "ERROR" reply is logged
        // only on the last pass. Example: replies 3, 3, 1 mean two 1 s sleeps and three reads.
        for (int i = 0; i < num; i++) {
            transferA = new Transfer(packet);
            status = transferA.rrq();
            if (!status.equals("ERROR")) {
                // A "RETRY" reply is logged here and then again by the default branch of the
                // switch.
                if (status.equals("RETRY")) {
                    LoggingUtil.error("Command status error!");
                }
                LoggingUtil.info("Status", status);
                switch (status) {
                    case "00000001" -> i = num - 1;
                    case "00000002" -> LoggingUtil.error("Command status error!");
                    case "00000003" -> {
                        if (i == (num - 1 )) {
                            LoggingUtil.error("Command status lock!");
                        } else {
                            try {
                                Thread.sleep(time);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    case "00000000" -> LoggingUtil.error("Command status initialization!");

                    default -> LoggingUtil.error("status error! status ==" + status);
                }
            } else if (i == num - 1) {
                LoggingUtil.error("Command status error!");
            }
        }
    }

    int getStatus(String data, String type) {
        int module;
        int mode;
        int fuses;
        boolean allow;
        // Anything other than exactly 8 characters, including null or an error marker, yields 0. A
        // non-hex string of length 8 throws NumberFormatException.
        if ((data != null) && data.length() == 8) {
            // The 8 hex characters are four byte fields: module, mode, fuses and an allow flag
            // that counts only as "01". Fuses are logged but never affect the result.
            module = Integer.parseInt(data.substring(0, 2), 16);
            mode = Integer.parseInt(data.substring(2, 4), 16);
            fuses = Integer.parseInt(data.substring(4, 6), 16);
            allow = data.substring(6, 8).equals("01");
            LoggingUtil.info("TFTP", "Module ID:" + module + ", mode:" + mode + ", fuses:" + fuses + ", reprog allowed:" + allow + " on CPU " + type);
        } else {
            return 0;
        }
        if (allow) {
            // Returns 1 when module 1 or 2 is in mode 0, 1, 3, 4 or 6, or when module ≥ 6 is in
            // mode 2, 5 or 6. Returns 2 for mode 7 on any module. For example, "02010001" gives 1,
            // "06070001" gives 2, and "02010000" gives 0 because reprog is not allowed.
            if (((module == 1 || module == 2) && (mode == 0 || mode == 1 || mode == 3 || mode == 4 || mode == 6)) || (module >= 6) && (mode == 2 || mode == 5 || mode == 6)) {
                return 1;
            } else if (mode == 7) {
                return 2;
            }
        } else {
            return 0;
        }
        return 0;
    }

    int getModuleId(String lru) {
        // Two fixed names map to 1 and 2. Any other "x_y" maps to (x − 1) × 16 + y + 3, so "1_1"
        // gives 4 and "2_5" gives 24. A null value, a non-numeric part or a missing "_" (the
        // caught ArrayIndexOutOfBoundsException) is logged and yields 0.
        int id = 0;
        if (lru == null) {
            LoggingUtil.error("error lru 参数LRU不正确!");
        } else {
            switch (lru) {
                case "1_2P" -> id = 1;
                case "1_16S" -> id = 2;
                default -> {
                    String[] string = lru.split("_");
                    try {
                        id = (Integer.parseInt(string[0]) - 1) * 16 + Integer.parseInt(string[1]) + 3;
                    } catch (Exception e) {
                        LoggingUtil.error("error lru 参数LRU不正确!");
                    }
                }
            }
        }
        return id;
    }

    /**
     * 获取分割后的文件个数
     *
     * @param fileLen 整个文件长度
     * @param size    分割后每个文件长度大小
     **/
    int getNum(int fileLen, int size) {
        // Ceiling division: 32768 / 16384 gives 2, 32769 gives 3 and 0 gives 0. A size of 0 throws
        // ArithmeticException.
        if (fileLen % size == 0) {
            return (fileLen / size);
        } else {
            return (fileLen / size) + 1;
        }
    }
}
