/*
 * Stand-in for the upper (supervising) program that starts RutTool (not rebuilt here): it listens
 * on 127.0.0.1:PORT, prints each UpperMsg it gets on one line (type, progress, LRU byte, operation
 * byte, whether the CRC-32 of bytes 0-7 holds, and the text from byte 8 to its 0) and acknowledges
 * a finish message (type 2) with an 8-byte message, as UpperConnector waits for. It runs until stopped.
 *
 *   java stubs/Upper.java PORT
 */

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.zip.CRC32;

public class Upper {

	public static void main(String[] args) throws Exception {
		DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(),
				Integer.parseInt(args[0])));
		System.out.println("ready");
		byte[] buf = new byte[1024];
		while (true) {
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			socket.receive(packet);
			byte[] msg = Arrays.copyOf(buf, packet.getLength());
			int end = 8;
			while (end < msg.length && msg[end] != 0) {
				end++;
			}
			System.out.println("type=" + msg[4] + " progress=" + (msg[5] & 0xff) + " lru=" + (msg[6] & 0xff) + " op="
					+ (msg[7] & 0xff) + " crc=" + (crc(msg) == ByteBuffer.wrap(msg).getInt() ? "ok" : "bad")
					+ " text=" + new String(msg, 8, end - 8));
			if (msg[4] == 2) {
				byte[] ack = Arrays.copyOf(msg, 8);
				ByteBuffer.wrap(ack).putInt(crc(ack));
				socket.send(new DatagramPacket(ack, 8, packet.getSocketAddress()));
			}
		}
	}

	/** CRC-32 of bytes 0-7, bytes 0-3 taken as 0. */
	private static int crc(byte[] msg) {
		CRC32 crc = new CRC32();
		crc.update(new byte[4]);
		crc.update(msg, 4, 4);
		return (int) crc.getValue();
	}
}
