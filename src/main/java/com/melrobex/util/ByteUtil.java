/*
 * Static helpers that turn LRU names into numbers, turn hex text into bytes or characters, and
 * copy whole arrays.
 */
package com.melrobex.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ByteUtil {
	private ByteUtil() {
	}

	/**
	 * Accepts digits, an underscore, digits and at most one trailing letter, so "1_2P" and "2_3"
	 * match but "1_2PP" does not.
	 */
	private static final Pattern LRU = Pattern.compile("(\\d+)_(\\d+)[A-Za-z]?");

	/**
	 * LRU转为上位机的编号，N_M为(N-1)*16+M
	 * 
	 * @param lru
	 * @return 不是N_M形式时为0
	 */
	public static int getByteLru(String lru) {
		Matcher matcher = LRU.matcher(lru == null ? "" : lru);
		if (!matcher.matches()) {
			return 0;
		}
		// For "1_2P" this gives (1 - 1) * 16 + 2 = 2, and for "2_3" it gives (2 - 1) * 16 + 3 =
		// 19.
		return (Integer.parseInt(matcher.group(1)) - 1) * 16 + Integer.parseInt(matcher.group(2));
	}

	/**
	 * 十六进制字符串转为byte数组
	 * 
	 * @param hex
	 * @return
	 */
	public static byte[] getHexBytes(String hex) {
		if (hex.length() % 2 != 0) {
			throw new IllegalArgumentException("hex length error:" + hex);
		}
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			int high = Character.digit(hex.charAt(2 * i), 16);
			int low = Character.digit(hex.charAt(2 * i + 1), 16);
			// Character.digit returns -1 for any character that is not a hex digit, so "0G" is
			// rejected here instead of becoming a wrong byte.
			if (high < 0 || low < 0) {
				throw new IllegalArgumentException("hex error:" + hex);
			}
			b[i] = (byte) (high << 4 | low);
		}
		return b;
	}

	/**
	 * 把src全部复制到dest的offset处
	 * 
	 * @param src
	 * @param dest
	 * @param offset
	 */
	public static void copy(byte[] src, byte[] dest, int offset) {
		System.arraycopy(src, 0, dest, offset, src.length);
	}

	/**
	 * 每两位十六进制转为一个字符
	 * 
	 * @param hex
	 * @return
	 */
	public static String asciiToString(String hex) {
		StringBuilder s = new StringBuilder();
		// The i + 1 test drops a trailing odd character: "41424" gives "AB".
		for (int i = 0; i + 1 < hex.length(); i += 2) {
			s.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
		}
		return s.toString();
	}
}
