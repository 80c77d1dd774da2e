/*
 * Checks three methods of TftpRequestModule: the status it gives for a board-info string and a
 * side, the module id it derives from an LRU name, and the part count for a size and a part
 * length.
 */
package com.melrobex.tftp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TftpRequestModuleTest {

	private final TftpRequestModule module = new TftpRequestModule();

	@Test
	public void getStatusAsksReprogOnlyInTheModesOfItsModule() {
		// modules 1 and 2 (1_2P, 1_16S) in modes 0, 1, 3, 4, 6
		assertEquals(1, module.getStatus("01000001", "A"));
		assertEquals(1, module.getStatus("02060001", "B"));
		assertEquals(0, module.getStatus("01020001", "A"));
		// modules from 6 on in modes 2, 5, 6
		assertEquals(1, module.getStatus("06020001", "A"));
		// 1A is read as hex, so this is module 26, which counts as one from 6 on.
		assertEquals(1, module.getStatus("1A050001", "B"));
		assertEquals(0, module.getStatus("06000001", "A"));
		// modules 3 to 5 never
		assertEquals(0, module.getStatus("04020001", "A"));
		// mode 7: already in REPROG
		assertEquals(2, module.getStatus("01070001", "A"));
		assertEquals(2, module.getStatus("13070001", "B"));
		// reprog not allowed, or no 8-digit board info
		assertEquals(0, module.getStatus("01000000", "A"));
		assertEquals(0, module.getStatus("01070000", "A"));
		assertEquals(0, module.getStatus("010000", "A"));
		assertEquals(0, module.getStatus(null, "A"));
	}

	@Test
	public void getModuleIdOfEachLruForm() {
		assertEquals(1, module.getModuleId("1_2P"));
		assertEquals(2, module.getModuleId("1_16S"));
		// (1 - 1) * 16 + 3 + 3 gives 6, and for 2_3 the same sum gives 16 + 3 + 3 = 22.
		assertEquals(6, module.getModuleId("1_3"));
		assertEquals(22, module.getModuleId("2_3"));
	}

	@Test
	public void getNumCountsAShortLastPart() {
		assertEquals(2, module.getNum(32768, 16384));
		// This is a ceiling division: 32769 / 16384 is 2 with remainder 1, so one more part makes
		// 3.
		assertEquals(3, module.getNum(32769, 16384));
		assertEquals(1, module.getNum(1, 16384));
		assertEquals(0, module.getNum(0, 16384));
	}
}
