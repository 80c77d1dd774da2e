/*
 * Sends UpperMsg packets over one UDP DatagramSocket to a set address and port. Progress and error
 * packets are sent once, and send returns false for them. A finish packet then waits up to 5
 * seconds for any reply. A reply returns true, while a timeout puts the message back on the shared
 * queue until three attempts have timed out. send's true result is what tells UpperStateMach to
 * stop.
 */
package com.melrobex.socket.network;

import com.melrobex.log4j.LoggingUtil;
import com.melrobex.socket.data.EnumUpperMsgType;
import com.melrobex.socket.data.MsgQueue;
import com.melrobex.socket.data.UpperMsg;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.BlockingQueue;

public class UpperConnector {

    private DatagramSocket msgSocket;
    private InetAddress sendAddr;
    /**
     * -1 marks the port as unset; send refuses to transmit until setSendPort changes it.
     */
    private int sendPort = -1;
    private BlockingQueue<UpperMsg> queue;
    /**
     * Counts finish-message attempts across calls and is reset to 1 after an acknowledgement or
     * once the limit is reached.
     */
    private int retry;

    public UpperConnector(){
        queue = MsgQueue.getQueue();
        retry = 1;
        isShutdown = false;
    }

    public void setSendAddr(String addr){
        try {
            sendAddr = InetAddress.getByName(addr);
        } catch (UnknownHostException e) {
            LoggingUtil.warn("Upper sender address set error: "+ e);
        }
    }

    public void setSendPort(int port){
        sendPort = port;
    }
    public void setReceiveSocket(){
        try {
            msgSocket = new DatagramSocket();
            // The 5-second timeout bounds how long receive waits for a finish acknowledgement.
            msgSocket.setSoTimeout(5*1000); // 5s
            synchronized (this) {
                notify();
            }
        } catch (SocketException e) {
            LoggingUtil.warn("Upper receiver socket init error: "+ e);
        }

    }


    public boolean send(UpperMsg upperMsg){
        byte[] pack = upperMsg.getMsgContent();
        // Both setters must have succeeded; a failed address lookup leaves sendAddr null, so every
        // send returns false here.
        if(sendPort==-1||sendAddr==null) {
            LoggingUtil.warn("Upper sender send package error: PORT or ADDRESS not set");
            return false;
        }

        DatagramPacket packet = new DatagramPacket(pack,pack.length,sendAddr,sendPort);
        try {
            LoggingUtil.debug("queue send:"+queue.size());
            msgSocket.send(packet);
        } catch (IOException e) {
            LoggingUtil.warn("Upper sender send package error: "+ e);
            return false;
        }
        // Only finish messages wait for a reply; every other type falls through to return false
        // after a successful send.
        if(EnumUpperMsgType.msg_finish.getValue()==upperMsg.getMsgType()) {
            DatagramPacket recPacket = new DatagramPacket(new byte[1024], 1024);

            try {
                msgSocket.receive(recPacket);
                // Any datagram that arrives within the timeout is taken as the acknowledgement.
                UpperMsg recMsg = new UpperMsg(recPacket.getData());
                LoggingUtil.info("SOCKET", "receive ack");
                retry = 1;
                return true;
            } catch (SocketTimeoutException e) {
                LoggingUtil.warn("Lower receiver socket out of time: " + e);
                // Trace: the first timeout requeues with retry 1→2 and the second with 2→3, each
                // returning false. The third timeout finds retry 3, resets it and returns true.
                // That makes at most three sends and 15 seconds of waiting.
                if (retry < 3) {
                    queue.offer(upperMsg);
                    retry++;
                    return false;
                } else {
                    retry = 1;
                    return true;
                }
            } catch (IOException e) {
                // shutdown sets the flag before closing the socket, so a receive broken by that
                // close is not logged; the method then returns false.
                if (!isShutdown) {
                    LoggingUtil.warn("Upper receiver socket error when receive: " + e);
                }
            }
        }
        return false;
    }
    private boolean isShutdown;
    public void shutdown(){
        isShutdown = true;
        msgSocket.close();
        msgSocket = null;
    }
}
