/*
 * Returns the standard CRC-32 of the first length bytes, using a fresh CRC32 on each call so
 * nothing carries over between calls.
 */
package com.melrobex.util;

import java.util.zip.CRC32;

public final class CrcCalculator {
	private CrcCalculator() {
	}

	/**
	 * 前length个字节的CRC-32
	 * 
	 * @param data
	 * @param length
	 * @return
	 */
	public static long calculate(byte[] data, int length) {
		CRC32 crc = new CRC32();
		crc.update(data, 0, length);
		return crc.getValue();
	}
}
