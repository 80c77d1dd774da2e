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
 * 模块请求主流程 请求session之后，调用{@code Transfer.java}实现文件的读写
 */
public class TftpRequestModule extends Tftp
{
    /**
     * 消息队列，通过成员函数offer向队列发送消息
     */
    BlockingQueue<UpperMsg> queue = MsgQueue.getQueue();
    
    /**
     * 请求时所需的参数及返回数据
     */
    private String sessionA;
    
    /**
     * Session tokens for CPU A (the field above) and CPU B: the first eight characters of the
     * session reply, lower-cased. Command file names embed them, and getNewSession replaces a
     * token inside a file name and then stores the new one here, so names that start builds later
     * pick it up.
     */
    private String sessionB;
    
    /**
     * Counts session refreshes for the whole object; only getNewSession changes it, by
     * incrementing it.
     */
    private int resendNum = 0;
    
    /**
     * Request packets that open the CPU A and CPU B sessions. start fills them once, and they are
     * kept as fields so that the reopen step in start and getNewSession can resend the same open
     * request without rebuilding it.
     */
    private Packet sessionPacketA = new Packet();
    
    private Packet sessionPacketB = new Packet();
    
    /**
     * 升级主流程
     * @param context 测试bean
     */
    public void start(Context context)
    {
        //日志索引+10
        int opType = 10 + Integer.parseInt(context.getOperation());
        
        //模块ID
        int lru = ByteUtil.getByteLru(context.getLru());
        
        // lru is the byte form from ByteUtil.getByteLru and is used in progress messages and the
        // version gate, while moduleId is derived from the LRU string. opType adds 10 to the
        // numeric operation, so operation "3" gives 13. Example: LRU "1_2P" gives moduleId 1.
        int moduleId = getModuleId(context.getLru());
        
        //模块A和模块B在一个模块，所以偶数是Stepper A，奇数是Stepper B
        int nodeIdA = moduleId * 2;
        // Example: moduleId 1 gives nodes 2 and 3; LRU "2_3" gives moduleId 22 and nodes 44 and
        // 45.
        int nodeIdB = moduleId * 2 + 1;
        
        //不同模块的端口号
        int desPortA = 1024 + 20 * nodeIdA;
        // Each node gets a block of 20 ports above 1024: nodes 2 and 3 map to 1064 and 1084, and
        // nodes 44 and 45 map to 1904 and 1924.
        int desPortB = 1024 + 20 * nodeIdB;
        
        //Stepper的node_id
        byte[] nodeA = new byte[1];
        byte[] nodeB = new byte[1];
        // The cast keeps only the low eight bits, so a node id above 255 wraps; for example, 260
        // becomes 4.
        nodeA[0] = (byte)nodeIdA;
        nodeB[0] = (byte)nodeIdB;
        
        // normal selects the full upgrade path. Traced through the conditions below: recover alone
        // skips the upload, restores the REPROG flag and resets. updateOnly skips opening access,
        // restores the flag, writes the backup-image suffix and does not reset. version skips
        // upgrade and reset and reports versions. all leaves normal true, so it upgrades, restores
        // the flag and updates the backup image. flush erases before the upload when normal is
        // set, and it forces the final reset unless updateOnly is set.
        boolean normal = true;
        
        //是否仅更新Stepper备份镜像
        boolean updateOnly = context.getUpdate().equals("true");
        
        //是否仅恢复Stepper备份镜像
        boolean recover = context.getRecover().equals("true");
        
        //是否先恢复再升级
        boolean all = context.getAll().equals("true");
        
        //是否仅查询版本信息
        boolean version = context.getVersion().equals("true");
        
        //是否仅完整升级
        boolean flush = context.getFlush().equals("true");
        
        //恢复、仅更新或查询版本时不进行普通升级
        if (recover || updateOnly || version)
        {
            normal = false;
        }
        
        try
        {
            
            // getByName may resolve a host name. An UnknownHostException is an IOException, so it
            // lands in the catch below and the finish message is still queued.
            InetAddress address = InetAddress.getByName(context.getIp());
            
            //socket发送包包装类
            Packet packet = new Packet();
            
            // One Packet is reused for almost every command, so each step sets the port, opcode,
            // file name, content, retry count and wait time again rather than relying on values
            // left by the previous step.
            packet.setDestAddr(address);
            packet.setServerPath(PATH);
            // The session packets share the target address and server path, but their port and
            // file name are set only once, below.
            sessionPacketA.setDestAddr(address);
            sessionPacketA.setServerPath(PATH);
            sessionPacketB.setDestAddr(address);
            sessionPacketB.setServerPath(PATH);
            packet.setTestName(context.getName());
            
            //读取镜像文件
            ReadFile readFile = new ReadFile(context);
            
            //非仅更新备份镜像时，打开CPU A和CPU B的访问
            if (!updateOnly)
            {
                // Port 69 is the standard TFTP port and opcode 2 is a write request. The one-byte
                // body is the node id, sent once for CPU A and once for CPU B. A result other than
                // TRUE is reported through LoggingUtil.error, and there is no retry here.
                packet.setDestPort(69);
                packet.setOpcode((short)2);
                packet.setFileName("cop_v001_open");
                packet.setFileContent(nodeA);
                packet.setMessage("open access to CPU A");
                packet.setRetryNum(10);
                packet.setWaitTime(20000);
                Transfer transferA = new Transfer(packet);
                if (!transferA.wrq().equals("TRUE"))
                {
                    LoggingUtil.error("wrq error!");
                }
                packet.setDestPort(69);
                packet.setOpcode((short)2);
                packet.setFileName("cop_v001_open");
                packet.setFileContent(nodeB);
                packet.setMessage("open access to CPU B");
                packet.setRetryNum(10);
                packet.setWaitTime(20000);
                Transfer transferB = new Transfer(packet);
                if (!transferB.wrq().equals("TRUE"))
                {
                    LoggingUtil.error("wrq error!");
                }
            }
            
            // Opcode 1 is a read request; the first eight characters of the reply become the
            // session token. The 40-second wait and three retries stay on sessionPacketA and apply
            // again when the session is reopened or refreshed.
            sessionPacketA.setDestPort(desPortA);
            sessionPacketA.setOpcode((short)1);
            sessionPacketA.setFileName("viv_v001_oHDGB45G6");
            sessionPacketA.setFileContent(null);
            sessionPacketA.setMessage("Open a vivisection session on CPU A");
            sessionPacketA.setRetryNum(3);
            sessionPacketA.setWaitTime(40000);
            Transfer transferA = new Transfer(sessionPacketA);
            sessionA = transferA.rrq();
            // Transfer signals failure with the strings ERROR and RETRY instead of throwing. On
            // those the field is left holding the failure string.
            if (sessionA.equals("ERROR") || sessionA.equals("RETRY"))
            {
                LoggingUtil.error("session error");
            }
            else
            {
                sessionA = sessionA.substring(0, 8).toLowerCase();
                LoggingUtil.info("sessionA", sessionA);
            }
            sessionPacketB.setDestPort(desPortB);
            sessionPacketB.setOpcode((short)1);
            sessionPacketB.setFileName("viv_v001_oG5OSJ5SL");
            sessionPacketB.setFileContent(null);
            sessionPacketB.setMessage("Open a vivisection session on CPU B");
            sessionPacketB.setRetryNum(3);
            sessionPacketB.setWaitTime(40000);
            Transfer transferB = new Transfer(sessionPacketB);
            sessionB = transferB.rrq();
            if (sessionB.equals("ERROR") || sessionB.equals("RETRY"))
            {
                LoggingUtil.error("session error");
            }
            else
            {
                sessionB = sessionB.substring(0, 8).toLowerCase();
                LoggingUtil.info("sessionB", sessionB);
            }
            // When CPU A's image suffix from ReadFile is lzw, the software version on CPU A is
            // read first and compared against a minimum of V1.1.4, or V1.1.5 when lru is 2 or 16.
            if (readFile.getSuffixA().equals("lzw"))
            {
                packet.setDestPort(desPortA);
                packet.setOpcode((short)1);
                packet.setFileName("viv_v001_!versions" + sessionA);
                packet.setFileContent(null);
                packet.setMessage(" Get Version On CPU A");
                packet.setRetryNum(3);
                packet.setWaitTime(3000);
                // The private rrq wrapper is used here, unlike the session opens above, so a
                // RECURSIVE reply refreshes the CPU A session and repeats the read.
                String versionA = rrq(packet);
                if (versionA.equals("ERROR") || versionA.equals("RETRY"))
                {
                    LoggingUtil.error("versionA error");
                }
                // The first 30 characters of the reply go through ByteUtil.asciiToString and are
                // trimmed to give the version text.
                String swVersionA = ByteUtil.asciiToString(versionA.substring(0, 30)).trim();
                LoggingUtil.info("VERSION", "soft_version:" + swVersionA);
                // Example: "V1.1.3" loses its V, splits on dots into 1, 1 and 3, and so fails the
                // check with minPatch 4.
                String[] vers = swVersionA.replace("V", "").split("\\.");
                if (vers.length < 3)
                {
                    LoggingUtil.error("soft_version length is error");
                }
                int major = Integer.parseInt(vers[0]);
                int minor = Integer.parseInt(vers[1]);
                int patch = Integer.parseInt(vers[2]);
                int minPatch = 4;
                if (lru == 2 || lru == 16)
                {
                    minPatch = 5;
                }
                // The three branches compare against 1.1.minPatch in order: a lower major, then a
                // lower minor with major 1, then a lower patch with major and minor both 1. A
                // major above 1 passes without the later parts being looked at.
                if (major < 1)
                {
                    LoggingUtil.error("soft_version is lower than V1.1." + minPatch + "!");
                    
                }
                else if (major == 1 && minor < 1)
                {
                    LoggingUtil.error("soft_version is lower than V1.1." + minPatch + "!");
                }
                else if (major == 1 && minor == 1 && patch < minPatch)
                {
                    LoggingUtil.error("soft_version is lower than V1.1." + minPatch + "!");
                }
            }
            if (normal)
            {
                //获取板卡信息
                packet.setDestPort(desPortA);
                packet.setOpcode((short)1);
                // Board information is read per CPU, and only its first eight characters are kept,
                // which is the exact length getStatus requires.
                packet.setFileName("viv_v001_i" + sessionA.toLowerCase());
                packet.setFileContent(null);
                packet.setMessage("Get board information on CPU A");
                packet.setRetryNum(3);
                packet.setWaitTime(3000);
                String dataA = rrq(packet);
                // On failure dataA stays ERROR or RETRY, which are five characters long, so
                // getStatus returns 0 for it and reprog then reports a REPROG mode error.
                if (dataA.equals("ERROR") || dataA.equals("RETRY"))
                {
                    LoggingUtil.error("data error");
                }
                else
                {
                    dataA = dataA.substring(0, 8);
                }
                packet.setDestPort(desPortB);
                packet.setOpcode((short)1);
                packet.setFileName("viv_v001_i" + sessionB.toLowerCase());
                packet.setFileContent(null);
                packet.setMessage("Get board information on CPU B");
                packet.setRetryNum(3);
                packet.setWaitTime(3000);
                
                String dataB = rrq(packet);
                if (dataB.equals("ERROR") || dataB.equals("RETRY"))
                {
                    LoggingUtil.error("data error");
                }
                else
                {
                    dataB = dataB.substring(0, 8);
                }
                
                // Each flag is 0 for a state getStatus does not accept, 1 for the module and mode
                // pairs that lead reprog to set REPROG mode, or 2 for mode 7.
                int flagA = getStatus(dataA, "A");
                int flagB = getStatus(dataB, "B");
                
                // reprog returns true only after it has set REPROG mode on both CPUs. In that case
                // both CPUs are reset and the code waits 40 seconds before going on.
                if (reprog(flagA, flagB, packet, sessionA, sessionB, desPortA, desPortB, false))
                {
                    //重启CPU A和CPU B
                    packet.setDestPort(desPortA);
                    packet.setOpcode((short)2);
                    packet.setFileName("viv_v001_r" + sessionA);
                    // The reset write sends an empty body; only the file name differs from the
                    // other empty-body commands.
                    packet.setFileContent("".getBytes());
                    packet.setMessage("Reset on CPU A");
                    packet.setRetryNum(3);
                    packet.setWaitTime(3000);
                    if (!wrq(packet).equals("TRUE"))
                    {
                        LoggingUtil.error("wrq error!");
                    }
                    packet.setDestPort(desPortB);
                    packet.setOpcode((short)2);
                    packet.setFileName("viv_v001_r" + sessionB);
                    packet.setFileContent("".getBytes());
                    packet.setMessage("Reset on CPU B");
                    packet.setRetryNum(3);
                    packet.setWaitTime(3000);
                    if (!wrq(packet).equals("TRUE"))
                    {
                        LoggingUtil.error("wrq error!");
                    }
                    
                    try
                    {
                        LoggingUtil.info("SLEEP", "reset sleep 40 seconds");
                        // An interrupt during the wait prints the stack trace and carries on.
                        // Catching InterruptedException leaves the thread's interrupt status
                        // cleared.
                        Thread.sleep(40000);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
                //重启后再次进入更新模式
                if (flagA != 2 && flagB != 2)
                {
                    packet.setDestPort(69);
                    packet.setOpcode((short)2);
                    packet.setFileName("cop_v001_open");
                    packet.setFileContent(nodeA);
                    packet.setMessage("open access to CPU A2");
                    packet.setRetryNum(10);
                    packet.setWaitTime(20000);
                    transferA = new Transfer(packet);
                    if (!transferA.wrq().equals("TRUE"))
                    {
                        LoggingUtil.error("error!");
                    }
                    packet.setDestPort(69);
                    packet.setOpcode((short)2);
                    packet.setFileName("cop_v001_open");
                    packet.setFileContent(nodeB);
                    packet.setMessage("open access to CPU B2");
                    packet.setRetryNum(10);
                    packet.setWaitTime(20000);
                    transferB = new Transfer(packet);
                    if (!transferB.wrq().equals("TRUE"))
                    {
                        LoggingUtil.error("wrq error!");
                    }
                    // Only the message changes; the port, opcode, file name and timing still come
                    // from the first session open.
                    sessionPacketA.setMessage("Open a vivisection session on CPU A2");
                    LoggingUtil.info("TEST", sessionPacketA.getDestAddr() + sessionPacketA.getFileName());
                    transferA = new Transfer(sessionPacketA);
                    sessionA = transferA.rrq();
                    if (sessionA.equals("ERROR") || sessionA.equals("RETRY"))
                    {
                        LoggingUtil.error("session error");
                    }
                    else
                    {
                        sessionA = sessionA.substring(0, 8).toLowerCase();
                        LoggingUtil.info("sessionA", sessionA);
                    }
                    LoggingUtil.info("TEST", sessionPacketB.getDestAddr() + sessionPacketB.getFileName());
                    sessionPacketB.setMessage("Open a vivisection session on CPU B2");
                    transferB = new Transfer(sessionPacketB);
                    sessionB = transferB.rrq();
                    if (sessionB.equals("ERROR") || sessionB.equals("RETRY"))
                    {
                        LoggingUtil.error("session error");
                    }
                    else
                    {
                        sessionB = sessionB.substring(0, 8).toLowerCase();
                        LoggingUtil.info("sessionB", sessionB);
                    }
                }
                //擦除Stepper A&&B
                if (flush)
                {
                    // Flash is erased in 65536-byte sections. The part count is seven plus the
                    // number of sections the image needs, rounded up, and the erase loop below
                    // runs exactly that many times, starting from part 0.
                    int section = 65536;
                    byte[] contentA = readFile.read(context, "A");
                    int size = contentA.length;
                    if (size == 0)
                    {
                        LoggingUtil.error("Image CPUA is null");
                    }
                    int part = 0;
                    // Example: a 200000-byte image gives 3 full sections and parts 10. Since 3 *
                    // 65536 is not 200000, parts becomes 11. An empty image still gives 7 parts.
                    int parts = size / section + 7;
                    if (size != (parts - 7) * section)
                    {
                        parts += 1;
                    }
                    // The loop runs while part - 7 is below size / 65536. For 200000 bytes that is
                    // parts 0 to 10, eleven passes, which matches parts. For exactly 131072 bytes
                    // it is parts 0 to 8, nine passes.
                    while (size > (part - 7) * section)
                    {
                        // The part number goes into the file name as at least two lowercase hex
                        // digits, so part 10 becomes 0a and part 0 becomes 00.
                        StringBuilder hexNum = new StringBuilder(Integer.toHexString(part));
                        if (hexNum.length() < 2)
                        {
                            hexNum.insert(0, "0");
                        }
                        String result;
                        // Each erase is resent until the status poll returns SUCCESS. checkStatus
                        // yields RETRY only for status 00000002, so that is the one reply that
                        // repeats the erase.
                        do
                        {
                            packet.setDestPort(desPortA);
                            packet.setOpcode((short)2);
                            packet.setFileName("viv_v001_e" + sessionA + "PAR" + hexNum.toString());
                            packet.setFileContent("".getBytes());
                            packet.setMessage("Erase part " + (part + 1) + "/" + parts + " of parallel flash A");
                            packet.setRetryNum(3);
                            packet.setWaitTime(3000);
                            if (!wrq(packet).equals("TRUE"))
                            {
                                LoggingUtil.error("wrq error!");
                            }
                            // The poll reuses the port set just above and reads the status file
                            // for the same session.
                            packet.setOpcode((short)1);
                            packet.setFileName("viv_v001_s" + sessionA);
                            packet.setFileContent(null);
                            packet.setMessage("Get command status for CPU A");
                            packet.setRetryNum(6);
                            packet.setWaitTime(3000);
                            result = checkStatus(packet);
                            
                        } while (!result.equals("SUCCESS"));
                        part++;
                    }
                    
                    // CPU B擦除
                    byte[] contentB = readFile.read(context, "B");
                    size = contentB.length;
                    if (size == 0)
                    {
                        LoggingUtil.error("Image CPUB is null");
                    }
                    part = 0;
                    parts = size / section + 7;
                    if (size != (parts - 7) * section)
                    {
                        parts += 1;
                    }
                    while (size > (part - 7) * section)
                    {
                        StringBuilder hexNum = new StringBuilder(Integer.toHexString(part));
                        if (hexNum.length() < 2)
                        {
                            hexNum.insert(0, "0");
                        }
                        String result;
                        do
                        {
                            packet.setDestPort(desPortB);
                            packet.setOpcode((short)2);
                            packet.setFileName("viv_v001_e" + sessionB + "PAR" + hexNum.toString());
                            packet.setFileContent("".getBytes());
                            packet.setMessage("Erase part " + (part + 1) + "/" + parts + " of parallel flash B");
                            packet.setRetryNum(3);
                            packet.setWaitTime(3000);
                            if (!wrq(packet).equals("TRUE"))
                            {
                                LoggingUtil.error("wrq error!");
                            }
                            packet.setOpcode((short)1);
                            packet.setFileName("viv_v001_s" + sessionB);
                            packet.setFileContent(null);
                            packet.setMessage("Get command status for CPU B");
                            packet.setRetryNum(6);
                            packet.setWaitTime(3000);
                            result = checkStatus(packet);
                        } while (!result.equals("SUCCESS"));
                        part++;
                    }
                }
                // Upload parts are 16384 bytes. getPar hard-codes the same size to compute each
                // part's offset, so the two values must stay equal.
                int packetSize = 16384;
                byte[] contentA = readFile.read(context, "A");
                if (contentA.length == 0)
                {
                    LoggingUtil.error("Image CPUA is null");
                }
                // Example: 40000 bytes gives 3 parts, and an empty image gives 0 parts, so nothing
                // is uploaded.
                int num = getNum(contentA.length, packetSize);
                packet.setDestPort(desPortA);
                // i is 1-based: getPar maps part 1 to offset 0, and the same i is passed to
                // FileUtil.incise.
                for (int i = 1; i <= num; i++)
                {
                    byte[] fileContent = FileUtil.incise(contentA, i, packetSize);
                    String result;
                    do
                    {
                        packet.setOpcode((short)2);
                        packet.setFileName("viv_v001_f" + sessionA + getPar(i));
                        LoggingUtil.info("FILENAME", packet.getFileName());
                        packet.setFileContent(fileContent);
                        packet.setMessage("Uploading image for CPU A");
                        packet.setRetryNum(3);
                        packet.setWaitTime(3000);
                        if (!wrq(packet).equals("TRUE"))
                        {
                            LoggingUtil.error("wrq error!");
                        }
                        LoggingUtil.info("TFTP", "Uploading part " + i + "/" + num + " of CPU A");
                        // CPU A fills the first half of the progress range using integer
                        // arithmetic. With 3 parts, i = 1 gives 100 / 3 = 33, halved to 16, and i
                        // = 3 gives 50. The message is queued before the part's status is polled,
                        // so a repeated part queues the same value again.
                        UpperMsg upperMsg = new UpperMsg(EnumUpperMsgType.msg_progress.getValue(), ((i * 100) / num / 2), lru, opType, "");
                        // offer does not wait. If the queue has no room it returns false and the
                        // message is not queued.
                        queue.offer(upperMsg);
                        LoggingUtil.debug("queue:" + queue.size());
                        packet.setOpcode((short)1);
                        packet.setFileName("viv_v001_s" + sessionA);
                        packet.setFileContent(null);
                        packet.setMessage("Get command status for CPU A");
                        packet.setRetryNum(6);
                        packet.setWaitTime(3000);
                        result = checkStatus(packet);
                    } while (!result.equals("SUCCESS"));
                }
                byte[] contentB = readFile.read(context, "B");
                if (contentB.length == 0)
                {
                    LoggingUtil.error("Image CPUB is null");
                }
                // CPU B's upload repeats the same loop with its own image, port and session.
                num = getNum(contentB.length, packetSize);
                packet.setDestPort(desPortB);
                for (int i = 1; i <= num; i++)
                {
                    byte[] fileContent = FileUtil.incise(contentB, i, packetSize);
                    String result;
                    do
                    {
                        packet.setOpcode((short)2);
                        packet.setFileName("viv_v001_f" + sessionB + getPar(i));
                        LoggingUtil.info("FILENAME", packet.getFileName());
                        packet.setFileContent(fileContent);
                        packet.setMessage("Uploading image for CPU B");
                        packet.setRetryNum(3);
                        packet.setWaitTime(3000);
                        if (!wrq(packet).equals("TRUE"))
                        {
                            LoggingUtil.error("wrq error!");
                        }
                        LoggingUtil.info("TFTP", "Uploading part " + i + "/" + num + " of CPU B");
                        // CPU B adds 50, so its progress runs from just above 50 up to 100; with 3
                        // parts it reports 66, 83 and 100.
                        UpperMsg upperMsg = new UpperMsg(EnumUpperMsgType.msg_progress.getValue(), (i * 100 / num / 2 + 50), lru, opType,
                                "");
                        queue.offer(upperMsg);
                        packet.setOpcode((short)1);
                        packet.setFileName("viv_v001_s" + sessionB);
                        packet.setFileContent(null);
                        packet.setMessage(" Get command status for CPU B");
                        packet.setRetryNum(6);
                        packet.setWaitTime(3000);
                        result = checkStatus(packet);
                    } while (!result.equals("SUCCESS"));
                }
            }
            
            //恢复REPROG安全标志
            if (all || recover || updateOnly || flush)
            {
                // Restoring the flag is a write followed by a status poll, repeated until SUCCESS,
                // first for CPU A and then for CPU B. The eight-character constant after the
                // session differs per CPU and is passed as it stands.
                String result;
                do
                {
                    packet.setDestPort(desPortA);
                    packet.setOpcode((short)2);
                    packet.setFileName("viv_v001_l" + sessionA + "4F8B0E65");
                    packet.setFileContent("".getBytes());
                    packet.setMessage("Restore REPROG safety flag on CPU A");
                    packet.setRetryNum(6);
                    packet.setWaitTime(3000);
                    if (!wrq(packet).equals("TRUE"))
                    {
                        LoggingUtil.error("wrq error!");
                    }
                    
                    packet.setDestPort(desPortA);
                    packet.setOpcode((short)1);
                    packet.setFileName("viv_v001_s" + sessionA);
                    packet.setFileContent(null);
                    packet.setMessage(" Get command status for CPU A");
                    packet.setRetryNum(6);
                    packet.setWaitTime(3000);
                    result = checkStatus(packet);
                } while (!result.equals("SUCCESS"));
                do
                {
                    packet.setDestPort(desPortB);
                    packet.setOpcode((short)2);
                    packet.setFileName("viv_v001_l" + sessionB + "4F5F4096");
                    packet.setFileContent("".getBytes());
                    packet.setMessage("Restore REPROG safety flag on CPU B");
                    packet.setRetryNum(6);
                    packet.setWaitTime(3000);
                    if (!wrq(packet).equals("TRUE"))
                    {
                        LoggingUtil.error("wrq error!");
                    }
                    packet.setDestPort(desPortB);
                    packet.setOpcode((short)1);
                    packet.setFileName("viv_v001_s" + sessionB);
                    packet.setFileContent(null);
                    packet.setMessage(" Get command status for CPU B");
                    packet.setRetryNum(6);
                    packet.setWaitTime(3000);
                    result = checkStatus(packet);
                } while (!result.equals("SUCCESS"));
            }
            // The backup-image update sends the image file suffix from ReadFile as the body: CPU
            // A's suffix to CPU A and CPU B's to CPU B. No status poll follows.
            if (updateOnly || all)
            {
                packet.setDestPort(desPortA);
                packet.setOpcode((short)2);
                packet.setFileName("viv_v001_z" + sessionA);
                packet.setFileContent(readFile.getSuffixA().getBytes());
                packet.setMessage("update mirror image on CPU A:" + readFile.getSuffixA());
                packet.setRetryNum(3);
                packet.setWaitTime(3000);
                if (!wrq(packet).equals("TRUE"))
                {
                    LoggingUtil.error("wrq error!");
                }
                packet.setDestPort(desPortB);
                packet.setOpcode((short)2);
                packet.setFileName("viv_v001_z" + sessionB);
                packet.setFileContent(readFile.getSuffixB().getBytes());
                packet.setMessage("update mirror image on CPU B:" + readFile.getSuffixB());
                packet.setRetryNum(3);
                packet.setWaitTime(3000);
                if (!wrq(packet).equals("TRUE"))
                {
                    LoggingUtil.error("wrq error!");
                }
            }
            
            // The final reset runs when flush is set, or when the run is neither version, normal
            // nor all, which leaves recover alone. It never runs with updateOnly. Examples:
            // recover resets, while version and a plain upgrade do not.
            if (((!version && !normal && !all) || flush) && !updateOnly)
            {
                packet.setDestPort(desPortA);
                packet.setOpcode((short)2);
                packet.setFileName("viv_v001_r" + sessionA);
                packet.setFileContent("".getBytes());
                packet.setMessage("Reset CPU A");
                packet.setRetryNum(3);
                packet.setWaitTime(3000);
                if (!wrq(packet).equals("TRUE"))
                {
                    LoggingUtil.error("wrq error!");
                }
                packet.setDestPort(desPortB);
                packet.setOpcode((short)2);
                packet.setFileName("viv_v001_r" + sessionB);
                packet.setFileContent("".getBytes());
                packet.setMessage("Reset CPU B");
                packet.setRetryNum(3);
                packet.setWaitTime(3000);
                if (!wrq(packet).equals("TRUE"))
                {
                    LoggingUtil.error("wrq error!");
                }
            }
            // Version mode reads the version file from each CPU and posts the parsed fields to the
            // queue as progress messages with value 0.
            if (version)
            {
                packet.setDestPort(desPortA);
                packet.setOpcode((short)1);
                packet.setFileName("viv_v001_!versions" + sessionA);
                packet.setFileContent(null);
                packet.setMessage(" Get Version On CPU A");
                packet.setRetryNum(3);
                packet.setWaitTime(3000);
                String versionA = rrq(packet);
                if (versionA.equals("ERROR") || versionA.equals("RETRY"))
                {
                    LoggingUtil.error("versionA error");
                }
                
                // The reply is split by position. Characters 0 to 29 and 30 to 59 go through
                // ByteUtil.asciiToString as the software and application versions, and characters
                // 60 to 67 are kept as the crc text. Unlike the lzw check, these values are not
                // trimmed.
                String swVersionA = ByteUtil.asciiToString(versionA.substring(0, 30));
                String appSwVersionA = ByteUtil.asciiToString(versionA.substring(30, 60));
                String crcA = versionA.substring(60, 68);
                LoggingUtil.info("VERSION", "soft_version:" + swVersionA);
                LoggingUtil.info("VERSION", "app_soft_version:" + appSwVersionA);
                LoggingUtil.info("VERSION", "crc:" + crcA);
                StringBuilder s = new StringBuilder();
                s.append("A;soft_version:")
                        .append(swVersionA)
                        .append(";app_soft_version:")
                        .append(appSwVersionA)
                        .append(";crc:")
                        .append(crcA)
                        .append("%");
                
                // The message text has the form A;soft_version:...;app_soft_version:...;crc:...%,
                // and every occurrence of ByteUtil.asciiToString("00") in it is replaced by %.
                UpperMsg upperMsg = new UpperMsg(EnumUpperMsgType.msg_progress.getValue(), 0, lru, opType,
                        s.toString().replace(ByteUtil.asciiToString("00"), "%"));
                queue.offer(upperMsg);
                
                packet.setDestPort(desPortB);
                packet.setOpcode((short)1);
                packet.setFileName("viv_v001_!versions" + sessionB);
                packet.setFileContent(null);
                packet.setMessage(" Get Version On CPU B");
                packet.setRetryNum(3);
                packet.setWaitTime(3000);
                String versionB = rrq(packet);
                
                if (versionB.equals("ERROR") || versionB.equals("RETRY"))
                {
                    LoggingUtil.error("versionB error");
                }
                
                String swVersionB = ByteUtil.asciiToString(versionB.substring(0, 30));
                String appSwVersionB = ByteUtil.asciiToString(versionB.substring(30, 60));
                String crcB = versionB.substring(60, 68);
                LoggingUtil.info("VERSION", "soft_version:" + swVersionB);
                LoggingUtil.info("VERSION", "app_soft_version:" + appSwVersionB);
                LoggingUtil.info("VERSION", "crc:" + crcB);
                s = new StringBuilder();
                s.append("B;soft_version:")
                        .append(swVersionB)
                        .append(";app_soft_version:")
                        .append(appSwVersionB)
                        .append(";crc:")
                        .append(crcB)
                        .append("%");
                upperMsg = new UpperMsg(EnumUpperMsgType.msg_progress.getValue(), 0, lru, opType,
                        s.toString().replace(ByteUtil.asciiToString("00"), "%"));
                queue.offer(upperMsg);
            }
        }
        catch (IOException e)
        {
            LoggingUtil.error("IOException:" + e.getMessage());
        }
        // Queued after the try block completes or after an IOException is caught, with progress 0,
        // so the receiver gets a finish message in both cases.
        UpperMsg upperMsg = new UpperMsg(EnumUpperMsgType.msg_finish.getValue(), 0, lru, opType, "");
        queue.offer(upperMsg);
        LoggingUtil.info("Result", "Success");
    }
    
    /**
     * RRQ
     * @param packet Socket发包的包装类
     * @return 数据
     * @throws IOException
     */
    private String rrq(Packet packet)
        throws IOException
    {
        // Sends a read request. When the reply is RECURSIVE, it refreshes the session named in the
        // packet's file name and resends by calling itself. Any other reply, including ERROR and
        // RETRY, is returned to the caller. Each refresh raises resendNum.
        Transfer transfer = new Transfer(packet);
        String result = transfer.rrq();
        if (result.equals("RECURSIVE"))
        {
            getNewSession(packet);
            return rrq(packet);
        }
        return result;
    }
    
    /**
     * WRQ
     * @param packet Socket发包的包装类
     * @return 数据
     * @throws IOException
     */
    private String wrq(Packet packet)
        throws IOException
    {
        // Write counterpart of rrq: it returns TRUE or a failure string, refreshing the session
        // and resending on each RECURSIVE reply.
        Transfer transfer = new Transfer(packet);
        String result = transfer.wrq();
        if (result.equals("RECURSIVE"))
        {
            getNewSession(packet);
            return wrq(packet);
        }
        return result;
    }
    
    /**
     * 获取新的session
     * @param packet Socket发包的包装类
     * @throws IOException
     */
    private void getNewSession(Packet packet)
        throws IOException
    {
        // The warning is logged on every refresh; from the fourth refresh on, an error is reported
        // first.
        resendNum++;
        if (resendNum > 3)
        {
            LoggingUtil.error("receive error code 1,get new session,COUNT=" + resendNum + ",exit!");
        }
        LoggingUtil.warn("receive error code 1,get new session,COUNT=" + resendNum);
        Packet sessionPacket;
        String flag;
        // The CPU is chosen by which current token appears in the file name, checking A first. A
        // name containing neither token is reported and left unchanged.
        if (packet.getFileName().contains(sessionA))
        {
            sessionPacket = sessionPacketA;
            flag = "A";
        }
        else if (packet.getFileName().contains(sessionB))
        {
            sessionPacket = sessionPacketB;
            flag = "B";
        }
        else
        {
            LoggingUtil.error("fileName ERROR:" + packet.getFileName());
            return;
        }
        // The stored open request for that CPU is resent as it stands, including its most recent
        // message text.
        Transfer transferS = new Transfer(sessionPacket);
        String session = transferS.rrq();
        if (session.equals("ERROR") || session.equals("RETRY"))
        {
            LoggingUtil.error("session error");
        }
        else
        {
            // On ERROR or RETRY, the failure string itself becomes the replacement token below.
            session = session.substring(0, 8).toLowerCase();
        }
        // String.replace swaps every occurrence of the old token in the name, and then the field
        // is updated, so both the caller's resend and later commands use the new token.
        if (flag.equals("A"))
        {
            String newName = packet.getFileName().replace(sessionA, session);
            LoggingUtil.debug("oldname=" + packet.getFileName() + "&&newName=" + newName);
            packet.setFileName(newName);
            sessionA = session;
        }
        else
        {
            String newName = packet.getFileName().replace(sessionB, session);
            LoggingUtil.debug("oldname=" + packet.getFileName() + "&&newName=" + newName);
            packet.setFileName(newName);
            sessionB = session;
        }
    }
    
    /**
     * 设置REPROG模式
     * @param flagA 模块A获取的状态值
     * @param flagB 模块B获取的状态值
     * @param packet Socket发包的包装类
     * @param sessionA CPU A的session
     * @param sessionB CPU B的session
     * @param desPortA 目标端口
     * @param desPortB 目标端口
     * @param forward 是否以CPU C/D命名
     * @return 是否设置了REPROG模式
     * @throws IOException
     */
    boolean reprog(int flagA, int flagB, Packet packet, String sessionA, String sessionB, int desPortA, int desPortB,
            boolean forward)
        throws IOException
    {
        // Sets REPROG mode on both CPUs when at least one flag asks for it and neither flag is 0.
        // A 0 on either side gives an error and false. With no 0, a 1 on either side sends the set
        // command and a status poll to A and then to B, and returns true. Two 2s return false
        // without sending anything. The session and port parameters shadow the fields, so the file
        // names use the values passed in.
        boolean reprog = false;
        String a = "A";
        String b = "B";
        // forward only changes the CPU letters in the log messages to C and D; the ports and
        // sessions still come from the parameters.
        if (forward)
        {
            a = "C";
            b = "D";
        }
        if (flagA == 0 || flagB == 0)
        {
            LoggingUtil.error("REPROG mode error!");
        }
        else if (flagA == 1 || flagB == 1)
        {
            String result;
            do
            {
                packet.setDestPort(desPortA);
                packet.setOpcode((short)2);
                packet.setFileName("viv_v001_p" + sessionA);
                packet.setFileContent("".getBytes());
                packet.setMessage(" Set REPROG mode for CPU " + a);
                packet.setRetryNum(3);
                packet.setWaitTime(3000);
                if (!wrq(packet).equals("TRUE"))
                {
                    LoggingUtil.error("A/C wrq error!");
                }
                packet.setDestPort(desPortA);
                packet.setOpcode((short)1);
                packet.setFileName("viv_v001_s" + sessionA);
                packet.setFileContent(null);
                packet.setMessage(" Get command status for CPU " + a);
                packet.setRetryNum(6);
                packet.setWaitTime(3000);
                result = checkStatus(packet);
                
            } while (!result.equals("SUCCESS"));
            do
            {
                packet.setDestPort(desPortB);
                packet.setOpcode((short)2);
                packet.setFileName("viv_v001_p" + sessionB);
                packet.setFileContent("".getBytes());
                packet.setMessage(" Set REPROG mode for CPU " + b);
                packet.setRetryNum(3);
                packet.setWaitTime(3000);
                // The B-side write goes straight to Transfer.wrq instead of the wrq wrapper, so a
                // RECURSIVE reply here is handled like any other result that is not TRUE.
                Transfer transferB = new Transfer(packet);
                if (!transferB.wrq().equals("TRUE"))
                {
                    LoggingUtil.error("B/D wrq error!");
                }
                packet.setDestPort(desPortB);
                packet.setOpcode((short)1);
                packet.setFileName("viv_v001_s" + sessionB);
                packet.setFileContent(null);
                packet.setMessage(" Get command status for CPU " + b);
                packet.setRetryNum(6);
                packet.setWaitTime(3000);
                result = checkStatus(packet);
                
            } while (!result.equals("SUCCESS"));
            reprog = true;
        }
        return reprog;
    }
    
    /**
     * 重启A模块
     * @param context
     */
    public void rebootA(Context context)
    {
        // The reboot flow always addresses the nodes of modules 1 and 2, whatever the context's
        // LRU: nodes 2 and 4, on ports 1064 and 1104. The context's LRU is used only for the
        // module-id byte sent with the reboot command and for the finish message.
        int moduleIdA = getModuleId("1_2P");
        int moduleIdB = getModuleId("1_16S");
        
        int nodeIdA = moduleIdA * 2;
        int nodeIdB = moduleIdB * 2;
        byte[] nodeA = new byte[1];
        nodeA[0] = (byte)nodeIdA;
        int desPortA = 1024 + 20 * nodeIdA;
        int desPortB = 1024 + 20 * nodeIdB;
        boolean node = true;
        try
        {
            InetAddress address = InetAddress.getByName(context.getIp());
            Packet packet = new Packet();
            packet.setDestAddr(address);
            packet.setServerPath(PATH);
            packet.setTestName(context.getName());
            packet.setDestPort(69);
            packet.setOpcode((short)1);
            packet.setFileName("cop_!info");
            packet.setFileContent(null);
            packet.setMessage("cop_!info to CPU A");
            packet.setRetryNum(9);
            packet.setWaitTime(4000);
            // getCopInfo returns the reply, or 1 after repeated failure.
            String result = getCopInfo(packet);
            // Every 0 character is removed from the reply before it is placed after cop_v00. A
            // reply of 1 gives cop_v001_open, and a reply of 02 gives cop_v002_open; a reply of 10
            // would also become 1.
            result = result.replace("0", "");
            packet.setOpcode((short)2);
            packet.setFileName("cop_v00" + result + "_open");
            packet.setFileContent(nodeA);
            packet.setMessage("open access to CPU A");
            packet.setRetryNum(3);
            packet.setWaitTime(4000);
            // Up to three attempts, stopping at the first TRUE. The error is reported on the third
            // failure or on any RETRY, but a RETRY does not end the loop.
            for (int i = 1; i < 4; i++)
            {
                Transfer transferA = new Transfer(packet);
                String re = transferA.wrq();
                if (re.equals("TRUE"))
                {
                    break;
                }
                if (i == 3 || re.equals("RETRY"))
                {
                    LoggingUtil.error("open access to CPU A error!");
                }
                LoggingUtil.debug("open access to CPU A " + i + "times");
            }
            packet.setDestPort(desPortA);
            packet.setOpcode((short)1);
            packet.setFileName("viv_v001_oHDGB45G6");
            packet.setFileContent(null);
            packet.setMessage("Open a vivisection session on CPU A");
            packet.setRetryNum(9);
            packet.setWaitTime(4000);
            String sessionA = null;
            // Up to nine attempts to open the session. The ninth failure, or any RETRY, switches
            // to the secondary node through rebootB, sets node to false and moves desPortA to the
            // secondary port, so the later commands here go there.
            for (int i = 1; i < 10; i++)
            {
                Transfer transferA = new Transfer(packet);
                sessionA = transferA.rrq();
                if (!sessionA.equals("ERROR") && !sessionA.equals("RETRY"))
                {
                    // Unlike in start, the token is not lower-cased here; the names built below
                    // lower-case it themselves.
                    sessionA = sessionA.substring(0, 8);
                    break;
                }
                if (i == 9 || sessionA.equals("RETRY"))
                {
                    LoggingUtil.debug("Open a vivisection session on CPU A ERROR!");
                    node = false;
                    sessionA = rebootB(context);
                    desPortA = desPortB;
                    break;
                }
                LoggingUtil.debug("open access to CPU A " + i + "times");
            }
            packet.setDestPort(desPortA);
            packet.setOpcode((short)1);
            packet.setFileName("viv_v001_i" + sessionA.toLowerCase());
            packet.setFileContent(null);
            packet.setMessage("Get board information on CPU A");
            packet.setRetryNum(3);
            packet.setWaitTime(3000);
            Transfer transferA = new Transfer(packet);
            String data = transferA.rrq();
            if (data.equals("ERROR") || data.equals("RETRY"))
            {
                LoggingUtil.error("data error");
            }
            else
            {
                data = data.substring(0, 8);
            }
            // The mode is the second byte of the board information, read as hex; for 02030001 it
            // is 3. Modes 0 and 3 keep the primary node. Any other mode moves to the secondary
            // node, or is reported as an error if the secondary node is already in use.
            int mode = Integer.parseInt(data.substring(2, 4), 16);
            if (mode != 0 && mode != 3)
            {
                if (node)
                {
                    sessionA = rebootB(context);
                    desPortA = desPortB;
                }
                else
                {
                    LoggingUtil.error("error mode is not 0 or 3 and nodeID=4 :mode=" + mode);
                }
            }
            packet.setDestPort(desPortA);
            packet.setOpcode((short)1);
            packet.setFileName("viv_!info");
            packet.setFileContent(null);
            packet.setMessage("Get Protocol version on CPU A");
            packet.setRetryNum(3);
            packet.setWaitTime(4000);
            String dataA = null;
            // Reads the protocol version from viv_!info and keeps its first two characters. Three
            // attempts are made; a RETRY, or the third failure, falls back to 01.
            for (int i = 0; i < 3; i++)
            {
                transferA = new Transfer(packet);
                dataA = transferA.rrq();
                if (!dataA.equals("ERROR") && !dataA.equals("RETRY"))
                {
                    dataA = dataA.substring(0, 2);
                    break;
                }
                if (i < 2 && !dataA.equals("RETRY"))
                {
                    LoggingUtil.debug("Get Protocol version on CPU A retry" + (i + 1) + "times");
                }
                else
                {
                    dataA = "01";
                    LoggingUtil.debug("No Protocol version,use version 001 ");
                    break;
                }
            }
            packet.setOpcode((short)2);
            // With protocol version 01, the name becomes viv_v001_x followed by the lower-cased
            // token, which is the same prefix start uses for its commands.
            packet.setFileName("viv_v0" + dataA + "_x" + sessionA.toLowerCase());
            byte[] moduleId = new byte[1];
            // The reboot body is a single byte holding the module id of the context's LRU,
            // truncated to eight bits; an LRU that cannot be parsed gives 0.
            moduleId[0] = (byte)getModuleId(context.getLru());
            packet.setFileContent(moduleId);
            packet.setMessage("reboot to CPU A");
            packet.setRetryNum(3);
            packet.setWaitTime(3000);
            // Same retry shape as the open-access loop: up to three writes, stopping at TRUE.
            for (int i = 0; i < 3; i++)
            {
                transferA = new Transfer(packet);
                String re = transferA.wrq();
                if (re.equals("TRUE"))
                {
                    break;
                }
                if (i >= 2 || re.equals("RETRY"))
                {
                    LoggingUtil.error("reboot to CPU A error");
                }
                LoggingUtil.debug("reboot to CPU A retry" + (i + 1) + "times");
            }
            int lru = ByteUtil.getByteLru(context.getLru());
            // Finish message with progress 100, using the same lru byte and the same operation
            // offset of 10 as start.
            UpperMsg upperMsg = new UpperMsg(EnumUpperMsgType.msg_finish.getValue(), 100, lru, 10 + Integer.parseInt(context.getOperation()),
                    "");
            queue.offer(upperMsg);
            LoggingUtil.info("TFTP", "reboot success");
        }
        catch (Exception e)
        {
            // Any exception ends the flow here, so no finish message is queued in that case.
            e.printStackTrace();
            LoggingUtil.error("Exception:" + e);
        }
    }
    
    /**
     * 在备用Stepper上打开会话
     * @param context
     * @return 备用Stepper的session
     */
    private String rebootB(Context context)
    {
        // Opens access and a session on the secondary node, which is module 2's node 4 on port
        // 1104. It returns the eight-character token, the ERROR or RETRY string on failure, or
        // null if an exception is thrown before the session read returns.
        LoggingUtil.info("TFTP", "Primary Stepper is not Normal,retry on Secondary");
        String session = null;
        String fileName;
        int moduleIdB = getModuleId("1_16S");
        int nodeIdB = moduleIdB * 2;
        byte[] nodeB = new byte[1];
        nodeB[0] = (byte)nodeIdB;
        int desPortB = 1024 + 20 * nodeIdB;
        try
        {
            InetAddress address = InetAddress.getByName(context.getIp());
            Packet packet = new Packet();
            packet.setDestAddr(address);
            packet.setServerPath(PATH);
            packet.setDestPort(69);
            packet.setOpcode((short)1);
            packet.setFileName("cop_!info");
            packet.setFileContent(null);
            packet.setMessage("cop_!info to CPU A");
            packet.setRetryNum(9);
            packet.setWaitTime(4000);
            // Uses the same cop_!info lookup and 0-stripping as rebootA to name the open-access
            // file, but makes only one open-access attempt and one session attempt, each relying
            // on the packet's own retry settings.
            String result = getCopInfo(packet);
            result = result.replace("0", "");
            packet.setOpcode((short)2);
            fileName = "cop_v00" + result + "_open";
            packet.setFileName(fileName);
            packet.setFileContent(nodeB);
            packet.setMessage("open access to CPU A");
            packet.setRetryNum(3);
            packet.setWaitTime(4000);
            Transfer transferA = new Transfer(packet);
            if (!transferA.wrq().equals("TRUE"))
            {
                LoggingUtil.error("wrq error!");
            }
            packet.setDestPort(desPortB);
            packet.setOpcode((short)1);
            fileName = "viv_v001_oHDGB45G6";
            packet.setFileName(fileName);
            packet.setFileContent(null);
            packet.setMessage("Open a vivisection session on CPU A");
            packet.setRetryNum(9);
            packet.setWaitTime(4000);
            transferA = new Transfer(packet);
            session = transferA.rrq();
            if (session.equals("ERROR") || session.equals("RETRY"))
            {
                LoggingUtil.error("Open a vivisection session error(1-16S)");
            }
            else
            {
                session = session.substring(0, 8);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return session;
    }
    
    /**
     * 获取cop信息（协议版本号）
     * @param packet Socket包的包装类
     * @return 版本号，失败时为"1"
     * @throws IOException
     */
    private String getCopInfo(Packet packet)
        throws IOException
    {
        // Up to nine reads, returning the first reply that is neither ERROR nor RETRY. A RETRY at
        // any point, or a ninth ERROR, gives the fallback 1.
        String result = "1";
        for (int i = 1; i < 10; i++)
        {
            Transfer transferA = new Transfer(packet);
            result = transferA.rrq();
            if (!result.equals("ERROR") && !result.equals("RETRY"))
            {
                break;
            }
            if (i == 9 || result.equals("RETRY"))
            {
                LoggingUtil.warn("cop_!info error");
                result = "1";
                break;
            }
            LoggingUtil.debug("cop_!info failed " + i + "times");
        }
        return result;
    }
    
    /**
     * 计算文件分片的偏移量
     * @param i 当前序号
     * @return "PAR"加8位十六进制偏移量
     */
    private String getPar(int i)
    {
        // Part i starts at byte (i - 1) * 16384, written as eight lowercase hex digits: i = 3
        // gives 32768, which is hex 8000, so the result is PAR00008000.
        i = (i - 1) * 16384;
        StringBuilder par = new StringBuilder(Integer.toHexString(i));
        while (par.length() < 8)
        {
            par.insert(0, "0");
        }
        return "PAR" + par;
    }
    
    /**
     * 检查该条命令的命令状态
     * @param packet Socket发包的包装类
     * @return 返回值
     * @throws IOException
     */
    String checkStatus(Packet packet)
        throws IOException
    {
        // Fixes the attempt count at 6 and the pause after a locked status at 1000 ms. The
        // packet's retry count is also set to 6, replacing whatever the caller chose.
        packet.setRetryNum(6);
        return checkStatus(packet, 6, 1000);
    }
    
    /**
     * 检查命令状态
     * @param packet Socket发包的包装类
     * @param num 重试次数
     * @param time 轮询时间
     * @return 返回值
     * @throws IOException
     */
    private String checkStatus(Packet packet, int num, int time)
        throws IOException
    {
        // Polls the status up to num times. The method returns RETRY only for status 00000002;
        // every other way out, including running out of attempts, returns SUCCESS. Callers'
        // do-while loops therefore repeat a command only on 00000002.
        for (int i = 0; i < num; i++)
        {
            Transfer transfer = new Transfer(packet);
            String status = transfer.rrq();
            // An ERROR reply uses up one attempt with no pause, and on the last attempt it is also
            // reported.
            if (status.equals("ERROR"))
            {
                if (i == num - 1)
                {
                    LoggingUtil.error("Command status error!");
                }
                continue;
            }
            // A RETRY reply is reported and then reaches the switch, where it matches no case and
            // is reported again by the default branch.
            if (status.equals("RETRY"))
            {
                LoggingUtil.error("Command status error!");
            }
            LoggingUtil.info("Status", status);
            switch (status)
            {
                // 00000000 is reported, and the next attempt follows at once.
                case "00000000":
                    LoggingUtil.error("Command status initialization!");
                    break;
                // 00000001 sets i to the last index, so the loop's increment ends it and SUCCESS
                // is returned.
                case "00000001":
                    i = num - 1;
                    break;
                // 00000003 waits time milliseconds before the next attempt; on the last attempt it
                // is reported instead of waiting.
                case "00000003":
                    if (i == num - 1)
                    {
                        LoggingUtil.error("Command status lock!");
                    }
                    else
                    {
                        try
                        {
                            Thread.sleep(time);
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    break;
                // 00000002 waits three seconds and returns RETRY, so the caller resends its
                // command.
                case "00000002":
                    try
                    {
                        Thread.sleep(3000);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                    return "RETRY";
                default:
                    LoggingUtil.error("status error! status ==" + status);
                    break;
            }
        }
        return "SUCCESS";
    }
    
    /**
     * 通过分析boardInfo判断当前状态
     * @param boardInfo 板块信息
     * @param cpu A/B
     * @return 状态值
     */
    int getStatus(String boardInfo, String cpu)
    {
        // Reads eight hex characters as four bytes: the module id, the mode, the fuses, and a
        // REPROG-allowed marker that must be exactly 01. Any input that is null, not eight
        // characters long, or has a marker other than 01 gives 0. A non-hex eight-character string
        // makes Integer.parseInt throw NumberFormatException, which is not caught here.
        if (boardInfo != null && boardInfo.length() == 8)
        {
            int moduleId = Integer.parseInt(boardInfo.substring(0, 2), 16);
            int mode = Integer.parseInt(boardInfo.substring(2, 4), 16);
            int fuses = Integer.parseInt(boardInfo.substring(4, 6), 16);
            boolean reprog = boardInfo.substring(6, 8).equals("01");
            LoggingUtil.info("TFTP",
                    "Module ID:" + moduleId + ", mode:" + mode + ", fuses:" + fuses + ", reprog allowed:" + reprog
                            + " on CPU " + cpu);
            if (reprog)
            {
                // Modules 1 and 2 give 1 in modes 0, 1, 3, 4 and 6, and modules 6 and up give 1 in
                // modes 2, 5 and 6. Example: 02030001 is module 2, mode 3, REPROG allowed, so the
                // result is 1. Modules 3 to 5 never give 1.
                if (((moduleId == 1 || moduleId == 2) && (mode == 0 || mode == 1 || mode == 3 || mode == 4 || mode == 6))
                        || (moduleId >= 6 && (mode == 2 || mode == 5 || mode == 6)))
                {
                    return 1;
                }
                // Mode 7 gives 2 for any module id that did not match above, as long as REPROG is
                // allowed; for example, 07070001.
                if (mode == 7)
                {
                    return 2;
                }
            }
        }
        return 0;
    }
    
    /**
     * 根据lru返回不同的模块
     * @param lru 板块号
     * @return 返回模块
     */
    int getModuleId(String lru)
    {
        // Maps an LRU string to a module id: 1_2P gives 1, 1_16S gives 2, and any other X_Y gives
        // (X - 1) * 16 + Y + 3, ignoring any parts after the second. Example: 2_3 gives 16 + 3 + 3
        // = 22, and 1_1 gives 4. Null, a string without an underscore, or non-numeric parts give
        // 0.
        int moduleId = 0;
        if (lru == null)
        {
            LoggingUtil.error("error lru 参数LRU不正确!");
        }
        else
        {
            try
            {
                switch (lru)
                {
                    case "1_2P":
                        moduleId = 1;
                        break;
                    case "1_16S":
                        moduleId = 2;
                        break;
                    default:
                        String[] lruIdArr = lru.split("_");
                        moduleId = (Integer.parseInt(lruIdArr[0]) - 1) * 16 + Integer.parseInt(lruIdArr[1]) + 3;
                        break;
                }
            }
            catch (Exception e)
            {
                // The assignment in the default branch happens only after both parses succeed, so
                // a failed parse leaves moduleId at 0.
                LoggingUtil.error("error lru 参数LRU不正确!");
            }
        }
        return moduleId;
    }
    
    /**
     * 获取包的个数
     * @param length 文件总长度
     * @param packetSize 每个分片的大小
     * @return 文件分片的个数
     */
    int getNum(int length, int packetSize)
    {
        // Divides length by packetSize, rounding up. 40000 divided by 16384 gives 2 with a
        // remainder, so the result is 3; 32768 gives exactly 2; and 0 gives 0. A packetSize of 0
        // makes the modulo throw ArithmeticException.
        if ((length % packetSize) == 0)
        {
            return length / packetSize;
        }
        else
        {
            return (length / packetSize) + 1;
        }
    }
}
