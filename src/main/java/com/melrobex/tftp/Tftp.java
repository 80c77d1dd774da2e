package com.melrobex.tftp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.List;

/**
 * TFTP(RFC 1350)报文的读写，516字节的缓冲区
 */
public class Tftp {
	/**
	 * 服务器路径
	 */
	public static final String PATH = "";

	public static String op;

	public static boolean testFlag;

	/**
	 * config.properties中不可使用的本地端口及端口范围
	 */
	public static List<String> localPorts;

	public static List<String> portsRange;

	/**
	 * 所有传输收到错误码1的次数
	 */
	public static int service;

	/**
	 * 设置操作码(字节0-1)
	 * @param buf
	 * @param opcode
	 */
	protected void setOpcode(byte[] buf, short opcode) {
		// Big-endian: opcode 4 becomes bytes 0x00 0x04.
		buf[0] = (byte) (opcode >> 8);
		buf[1] = (byte) opcode;
	}

	protected short getOpcode(byte[] buf) {
		// Masking keeps each byte unsigned. Without it, a low byte of 0xFF would sign-extend and
		// overwrite the high byte through the OR.
		return (short) ((buf[0] & 0xff) << 8 | buf[1] & 0xff);
	}

	/**
	 * 设置文件名(从字节2开始，以0结尾)
	 * @param buf
	 * @param filename
	 */
	protected void setFilename(byte[] buf, String filename) {
		// Encodes with the platform default charset. The name plus its zero terminator must end
		// before index 516, or an ArrayIndexOutOfBoundsException is thrown.
		byte[] name = filename.getBytes();
		System.arraycopy(name, 0, buf, 2, name.length);
		buf[2 + name.length] = 0;
	}

	protected String getFilename(byte[] buf) {
		return getString(buf, 2);
	}

	/**
	 * 设置传输模式(文件名的0之后，以0结尾)
	 * @param buf
	 * @param mod
	 */
	protected void setMod(byte[] buf, String mod) {
		// The mode starts one byte past the filename terminator, so setFilename must already have
		// run on the same buffer.
		int index = end(buf, 2) + 1;
		byte[] bytes = mod.getBytes();
		System.arraycopy(bytes, 0, buf, index, bytes.length);
		buf[index + bytes.length] = 0;
	}

	protected String getMod(byte[] buf) {
		return getString(buf, end(buf, 2) + 1);
	}

	/**
	 * 设置块号(字节2-3)，ERROR报文中为错误码
	 * @param buf
	 * @param blknum
	 */
	protected void setBlknum(byte[] buf, int blknum) {
		buf[2] = (byte) (blknum >> 8);
		buf[3] = (byte) blknum;
	}

	protected int getBlknum(byte[] buf) {
		// Always in the range 0 to 65535. setBlknum keeps only the low 16 bits, so block 65536 is
		// written as 0.
		return (buf[2] & 0xff) << 8 | buf[3] & 0xff;
	}

	/**
	 * 设置数据(从字节4开始)
	 * @param buf
	 * @param data
	 */
	protected void setDat(byte[] buf, byte[] data) {
		System.arraycopy(data, 0, buf, 4, data.length);
	}

	/**
	 * 字节4到缓冲区末尾的数据，每字节两位大写十六进制
	 * @param buf
	 * @return
	 */
	protected String getData(byte[] buf) {
		StringBuilder data = new StringBuilder();
		for (int i = 4; i < buf.length; i++) {
			data.append(String.format("%02X", buf[i]));
		}
		return data.toString();
	}

	protected String getErrMessage(byte[] buf) {
		return getString(buf, 4);
	}

	/**
	 * 发送缓冲区的前len个字节到报文的地址和端口
	 * @param socket
	 * @param packet
	 * @param buf
	 * @param len
	 * @throws IOException
	 */
	protected void sendPacket(DatagramSocket socket, DatagramPacket packet, byte[] buf, int len) throws IOException {
		packet.setData(buf, 0, len);
		socket.send(packet);
	}

	/**
	 * 接收报文到缓冲区，超时抛出"Receive timed out"
	 * @param socket
	 * @param packet
	 * @param buf
	 * @return 接收的长度
	 * @throws IOException
	 */
	protected int receivePacket(DatagramSocket socket, DatagramPacket packet, byte[] buf) throws IOException {
		// Resetting the data restores the full buffer length. Otherwise this receive would be
		// truncated to the previous datagram's length.
		packet.setData(buf);
		socket.receive(packet);
		return packet.getLength();
	}

	private int end(byte[] buf, int index) {
		// If there is no zero byte, the scan stops at the buffer end and the string runs to the
		// last byte.
		while (index < buf.length && buf[index] != 0) {
			index++;
		}
		return index;
	}

	private String getString(byte[] buf, int index) {
		return new String(buf, index, end(buf, index) - index);
	}
}
