/*
 * Listens on UDP port 69 and answers TFTP traffic just enough to exercise a client. Read and write
 * requests are acknowledged with block 0, and each DATA packet with its own block number, while
 * request details and block contents are printed to standard output. Packets with other opcodes
 * only have their opcode printed. The loop runs until the thread is interrupted or a receive fails
 * for a reason other than a timeout.
 */
package com.melrobex.tftp;

import com.melrobex.entity.Packet;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

public class ServerTest extends Tftp {
    public void run() {
        byte[] rcvBuffer;
        DatagramPacket packet;
        DatagramSocket socket;
        short opcode;
        String filename;
        String mod;
        rcvBuffer = new byte[516];
        try {
            // If binding port 69 fails, for example because it is already in use, the error is
            // printed and run returns. The 1-second timeout lets the loop re-check the interrupt
            // flag about once a second.
            socket = new DatagramSocket(69);
            socket.setSoTimeout(1000);
        } catch (SocketException e) {
            e.printStackTrace();
            return;
        }
        packet = new DatagramPacket(rcvBuffer, rcvBuffer.length);
        while (!Thread.interrupted()) {
            try {
                receivePacket(socket, packet, rcvBuffer);
            } catch (IOException e) {
                if (e.getMessage().equalsIgnoreCase("Receive timed out")) {
                    continue;
                } else {
                    e.printStackTrace();
                    break;
                }
            }
            opcode = getOpcode(rcvBuffer);
            System.out.println("opcode:   " + opcode);
            // ack reads only the destination address and port of this Packet; the other settings
            // are not used there.
            Packet p = new Packet();
            p.setDestPort(packet.getPort());
            p.setDestAddr(packet.getAddress());
            p.setServerPath("");
            p.setOpcode((short) 4);
            p.setMessage("ack");
            p.setRetryNum(3);
            p.setWaitTime(3000);
            switch (opcode) {
                case 0x1:
                case 0x2:
                    filename = getFilename(rcvBuffer);
                    mod = getMod(rcvBuffer);
                    System.out.println("filename: " + filename);
                    System.out.println("mod:      " + mod);
                    System.out.println(packet.getSocketAddress());
                    try {
                        ack(p, 0);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                case 0x3:
                    System.out.println("blk:      " + getBlknum(rcvBuffer));
                    System.out.println("data:     " + getData(rcvBuffer));
                    try {
                        ack(p, getBlknum(rcvBuffer));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
        socket.close();
        System.out.println("server closed!");
    }

    /**
     * Each ACK is sent from a new socket on an ephemeral port, which is closed right after
     * sending, so the reply comes from a port other than 69.
     */
    private void ack(Packet p, int blknum) throws IOException {
        byte[] ackBuffer;
        DatagramSocket subSocket;
        DatagramPacket subPacket;
        ackBuffer = new byte[516];
        subSocket = new DatagramSocket();
        subPacket = new DatagramPacket(ackBuffer, 516, p.getDestAddr(), p.getDestPort());
        subSocket.setSoTimeout(3000);
        setOpcode(ackBuffer, (short) 4);
        setBlknum(ackBuffer, blknum);
        sendPacket(subSocket, subPacket, ackBuffer, 4);
        subSocket.close();
    }

    public static void main(String[] args) {
        ServerTest server = new ServerTest();
        server.run();
    }
}
