/*
 * Checks the byte layout UpperMsg writes, and that its parsing constructor reads the type and
 * progress back.
 */
package com.melrobex.socket.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.zip.CRC32;

import org.junit.Test;

public class UpperMsgTest {

	@Test
	public void headerCarriesCrcOfItsBytesAndTextEndsWithZero() {
		byte[] content = new UpperMsg(1, 50, 2, 11, "AB").getMsgContent();
		assertArrayEquals(new byte[] { 1, 50, 2, 11 }, new byte[] { content[4], content[5], content[6], content[7] });
		assertArrayEquals(new byte[] { 'A', 'B', 0 }, new byte[] { content[8], content[9], content[10] });
		assertEquals(11, content.length);

		CRC32 crc = new CRC32();
		// The CRC covers the eight header bytes, with its own four bytes taken as zero.
		crc.update(new byte[] { 0, 0, 0, 0, 1, 50, 2, 11 });
		// Rebuilds the stored CRC from bytes 0 to 3, high byte first.
		long stored = (content[0] & 0xffL) << 24 | (content[1] & 0xff) << 16 | (content[2] & 0xff) << 8 | content[3] & 0xff;
		assertEquals(crc.getValue(), stored);

		UpperMsg ack = new UpperMsg(content);
		assertEquals(1, ack.getMsgType());
		assertEquals(50, ack.getProgress());
	}
}
