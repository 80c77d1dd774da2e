/*
 * Runs ServerTest in a separate JVM on the current class path, sends it a TFTP write request and
 * one data block over loopback UDP port 69, and checks each acknowledgement. It then kills the
 * process and checks the fields the server printed. A daemon thread collects the printed lines
 * into a synchronized list while the main thread sends.
 */
package com.melrobex.tftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class ServerTestTest {

	@Test
	public void printsAndAcknowledgesEachRequestAndBlock() throws Exception {
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "com.melrobex.tftp.ServerTest").redirectErrorStream(true).start();
		List<String> lines = Collections.synchronizedList(new ArrayList<>());
		BufferedReader reader = new BufferedReader(new InputStreamReader(server.getInputStream()));
		Thread thread = new Thread(() -> reader.lines().forEach(lines::add));
		thread.setDaemon(true);
		thread.start();
		try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			socket.setSoTimeout(500);
			// Opcode 2, then the filename and the mode, each ended by a zero byte; the expected
			// answer is an ACK for block 0.
			byte[] wrq = "\0\2cop_v001_open\0octet\0".getBytes();
			assertArrayEquals(new byte[] { 0, 4, 0, 0 }, exchange(socket, wrq));
			// Opcode 3 with block 1 carries the two bytes that the server must print as 0A1B.
			byte[] data = { 0, 3, 0, 1, 0x0a, 0x1b };
			assertArrayEquals(new byte[] { 0, 4, 0, 1 }, exchange(socket, data));
		} finally {
			// Ending the process closes its output, so the reader thread's lines() stream can
			// finish.
			server.destroyForcibly().waitFor();
		}
		// Gives the reader thread time to add the last lines before they are joined.
		Thread.sleep(500);
		String out = String.join("\n", lines);
		assertTrue(out, out.contains("opcode:   2\nfilename: cop_v001_open\nmod:      octet\n"));
		assertTrue(out, out.contains("opcode:   3\nblk:      1\ndata:     0A1B"));
	}

	/** Sends to port 69 until the server, once started, answers. */
	private static byte[] exchange(DatagramSocket socket, byte[] request) throws Exception {
		// 516 bytes hold a 4-byte header plus 512 data bytes.
		DatagramPacket answer = new DatagramPacket(new byte[516], 516);
		// 40 tries with the 500 ms timeout allow about 20 seconds for the JVM to start and bind
		// port 69. If it never answers, null makes the caller's assertArrayEquals fail.
		for (int i = 0; i < 40; i++) {
			socket.send(new DatagramPacket(request, request.length, InetAddress.getLoopbackAddress(), 69));
			try {
				socket.receive(answer);
				return Arrays.copyOf(answer.getData(), answer.getLength());
			} catch (SocketTimeoutException e) {
				// not listening yet
			}
		}
		return null;
	}
}
