/*
 * Reads files into byte arrays and slices arrays into pieces, turning any IOException into an
 * empty array.
 */
package com.melrobex.util;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

public final class FileUtil {
	private FileUtil() {
	}

	/**
	 * 读取整个文件
	 * 
	 * @param path
	 * @return 文件不存在或不可读时为空数组
	 */
	public static byte[] getBytesByFile(String path) {
		try {
			return Files.readAllBytes(Paths.get(path));
		} catch (IOException e) {
			return new byte[0];
		}
	}

	/**
	 * 从offset处读取length个字节
	 * 
	 * @param path
	 * @param offset
	 * @param length
	 * @return 文件较短时字节较少
	 */
	public static byte[] getBytesByFile(String path, int offset, int length) {
		try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
			// Clamps the length to what lies past offset: 100 bytes asked at offset 950 of a
			// 1000-byte file gives 50, and an offset past the end gives 0.
			byte[] b = new byte[(int) Math.max(0, Math.min(length, file.length() - offset))];
			file.seek(offset);
			file.readFully(b);
			return b;
		} catch (IOException e) {
			return new byte[0];
		}
	}

	/**
	 * 第index片(从1开始)，每片size个字节，最后一片较短
	 * 
	 * @param data
	 * @param index
	 * @param size
	 * @return
	 */
	public static byte[] incise(byte[] data, int index, int size) {
		// With 1000 bytes and size 512, index 2 gives bytes 512 to 999 (488 of them), and index 3
		// starts at 1000 and gives an empty array.
		int begin = Math.min(data.length, (index - 1) * size);
		return Arrays.copyOfRange(data, begin, Math.min(data.length, begin + size));
	}
}
