/*
 * Checks the 17-byte request that ReadFile.getConfig builds from the hex version and from the
 * conf.bin, conf.prm and conf.gid files next to the configured CPU path.
 */
package com.melrobex.io;

import static org.junit.Assert.assertArrayEquals;

import com.melrobex.entity.Context;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReadFileTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void getConfigBuildsTheReconfigurationRequest() throws Exception {
		File dir = folder.getRoot();
		Files.write(new File(dir, "conf.bin").toPath(), new byte[] { 9, 9, 0, 0, 0, 4, 9 });
		Files.write(new File(dir, "conf.prm").toPath(), new byte[] { 9, 9, 6, 9 });
		Files.write(new File(dir, "conf.gid").toPath(), new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 });
		Context context = new Context();
		context.setCpuPath(new File(dir, "conf").getPath());
		context.setVersion("0A1B2C3D");

		// Four bytes from the hex version, four more bytes, 0xaa, then the eight bytes of
		// conf.gid.
		byte[] expected = { 0x0A, 0x1B, 0x2C, 0x3D, 0, 5, 0, 7, (byte) 0xaa, 1, 2, 3, 4, 5, 6, 7, 8 };
		assertArrayEquals(expected, new ReadFile().getConfig(context));
	}

	@Test
	public void getConfigLeavesOutMissingFilesAndAGidOfAnotherSize() throws Exception {
		Files.write(new File(folder.getRoot(), "conf.gid").toPath(), new byte[] { 1, 2, 3 });
		Context context = new Context();
		context.setCpuPath(new File(folder.getRoot(), "conf").getPath());
		// With no conf.bin or conf.prm and an empty version, their bytes stay zero, and a
		// three-byte conf.gid is not copied, so only the 0xaa at index 8 remains.
		context.setVersion("");

		byte[] expected = new byte[17];
		expected[8] = (byte) 0xaa;
		assertArrayEquals(expected, new ReadFile().getConfig(context));
	}
}
