/*
 * Static helpers that check whether a string is a dotted four-part IPv4 address and convert
 * between ints and big-endian byte arrays of one, two or four bytes. Each conversion masks to the
 * low bits, so values outside the target width wrap instead of failing.
 */
package com.melrobex.util;

public final class DataUtil {
	private DataUtil() {
	}

	/**
	 * 判断ip
	 * 
	 * @param ip
	 * @return
	 */
	public static boolean isIp(String ip) {
		// The -1 limit keeps trailing empty pieces, so "1.2.3." gives four parts whose empty last
		// part fails parsing.
		String[] ipAddr = ip.split("\\.", -1);
		if (ipAddr.length != 4) {
			return false;
		}
		for (String addr : ipAddr) {
			int addrValue;
			try {
				addrValue = Integer.parseInt(addr);
			} catch (NumberFormatException e) {
				return false;
			}
			if (addrValue < 0 || addrValue > 255) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 解析无符号的byte
	 * 
	 * @param v
	 * @return
	 */
	public static byte parseUnsignedByte(String v) {
		// Only the low 8 bits survive: "200" gives byte -56 (bits 0xC8), and "256" wraps to 0.
		return (byte) (0xff & Integer.parseInt(v));
	}

	/**
	 * 解析无符号的short
	 * 
	 * @param v
	 * @return
	 */
	public static short parseUnsignedShort(String v) {
		return (short) (0xffff & Integer.parseInt(v));
	}

	/**
	 * 4byte转为int
	 * 
	 * @param b
	 * @return
	 */
	public static int byte4ToInt32(byte[] b) {
		// Big-endian: b[0] is the most significant byte, e.g. {0x01,0x02,0x03,0x04} gives
		// 0x01020304; b needs at least four entries, and later ones are ignored.
		final int i0 = b[0] & 0xff;
		final int i1 = b[1] & 0xff;
		final int i2 = b[2] & 0xff;
		final int i3 = b[3] & 0xff;
		// Each byte was masked before shifting, so negative bytes do not sign-extend into higher
		// bits.
		return i0 << 24 | i1 << 16 | i2 << 8 | i3;
	}

	/**
	 * int转为4byte
	 * @param i
	 * @return
	 */
	public static byte[] int32ToByte4(int i) {
		final byte[] b = new byte[4];	
		b[3] =(byte) (i & 0xff);
		b[2] =(byte) (i>>8 & 0xff);
		b[1] =(byte) (i>>16 & 0xff);
		// Index 0 holds the high byte, the inverse of byte4ToInt32.
		b[0] =(byte) (i>>24 & 0xff);	
		return b;
	}

	/**
	 * 2byte转为int
	 * 
	 * @param b
	 * @return
	 */
	public static int byte2ToInt32(byte[] b) {
		final int i0 = b[0] & 0xff;
		final int i1 = b[1] & 0xff;
		// The result is 0..65535, e.g. {0x12,0x34} gives 0x1234.
		return i0 << 8 | i1;
	}
	
	/**
	 * int转为2byte
	 * @param i
	 * @return
	 */
	public static byte[] int32ToByte2(int i) {
		final byte[] b = new byte[2];
		b[1] =(byte) (i & 0xff);
		// Only the low 16 bits are kept: 70000 (0x11170) becomes {0x11,0x70}.
		b[0] =(byte) (i>>8& 0xff);
		return b;
	}
	
	/**
	 * 1byte转为int
	 * 
	 * @param b
	 * @return
	 */
	public static int byte1ToInt32(byte b) {
		// Maps the byte to 0..255, e.g. byte -1 gives 255.
		final int i0 = b & 0xff;
		return  i0;
	}
	
	/**
	 * int转为1byte
	 * @param i
	 * @return
	 */
	public static byte int32ToByte1(int i) {
		final byte b;
		b =(byte) (i & 0xff);
		return b;
	}
}
