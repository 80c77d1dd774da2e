/*
 * Runs the tool's config job as a separate process against the device and upper stubs that
 * JobRunner starts. It then checks the config bytes the device stored per port, the commands it
 * logged, the upper's messages and how the per-LRU log was written. setUp cuts one seeded random
 * array into conf.bin, conf.prm and conf.gfp, so each stored config must equal that array with the
 * uncovered bytes zeroed. The seventh tool argument picks the operation.
 */
package com.melrobex.tftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigJobsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private JobRunner runner;

	/** What the sectors must hold: .bin in 1-2 (short of a whole sector), .prm in 3, .gfp in 4. */
	private byte[] sectors = new byte[3 * 65536 + 2048];

	private Path log;

	@Before
	public void setUp() throws Exception {
		runner = new JobRunner(folder.getRoot());
		new Random(1).nextBytes(sectors);
		Path dir = folder.getRoot().toPath();
		// Sectors are 65536 bytes long: the 130000 bytes of conf.bin start sectors 1 and 2 and
		// leave 1072 bytes before 131072 unfilled. conf.prm starts at 131072, and conf.gfp starts
		// at 196608, which is 3 × 65536.
		Files.write(dir.resolve("conf.bin"), Arrays.copyOfRange(sectors, 0, 130000));
		Files.write(dir.resolve("conf.prm"), Arrays.copyOfRange(sectors, 131072, 132096));
		Files.write(dir.resolve("conf.gfp"), Arrays.copyOfRange(sectors, 196608, sectors.length));
		Files.write(dir.resolve("conf.gid"), new byte[] { 0, 0, 0, 1, 0, 0, 0, 2 });
		Arrays.fill(sectors, 130000, 131072, (byte) 0);
		Arrays.fill(sectors, 132096, 196608, (byte) 0);
		// The log starts with OLD LOG so each test can tell whether the run rewrote the log or
		// appended to it.
		log = dir.resolve("127.0.0.1/CONFIG_LRU_1_2P.log");
		Files.createDirectories(log.getParent());
		Files.write(log, "OLD LOG\n".getBytes());
	}

	@After
	public void tearDown() throws Exception {
		runner.close();
	}

	/**
	 * Starts the device stub at version V1.1.5 and puts nodes 2 and 3, reached at ports 1064 and
	 * 1084, into mode 7 before the tool runs.
	 */
	private JobRunner.Stub device(String... lrus) throws Exception {
		JobRunner.Stub device = runner.device("V1.1.5", lrus);
		runner.reprog(device, 2);
		runner.reprog(device, 3);
		return device;
	}

	private byte[] config(int port) throws Exception {
		return Files.readAllBytes(new File(folder.getRoot(), "out/config-" + port + ".bin").toPath());
	}

	@Test
	public void uploadPutsEachFileAtItsSectors() throws Exception {
		JobRunner.Stub device = device("1_2P");
		JobRunner.Stub upper = runner.upper();

		// The arguments are: job, LRU, address, base path of the conf files, hex version, trans
		// LRU, operation and upper port.
		String out = runner.run("config", "1_2P", "127.0.0.1", "conf", "0A1B2C3D", "0", "1", String.valueOf(upper.port));

		assertTrue(out, out.contains("Result          >>>   Success"));
		assertArrayEquals(sectors, config(69));
		// Exactly one request of 17 bytes reaches port 69, the size ReadFileTest expects from
		// ReadFile.getConfig; lru=2 below is ByteUtil.getByteLru("1_2P").
		assertEquals(1, device.lines("69 ULC_v001_Request received 17").size());
		assertTrue(device.lines("Status_B").isEmpty());
		assertEquals(1, upper.lines("type=1 progress=100 lru=2 op=21").size());
		assertEquals(1, upper.lines("type=2 progress=0 lru=2 op=21").size());
		assertFalse(new String(Files.readAllBytes(log)).contains("OLD LOG"));
	}

	@Test
	public void allUploadsThenRestoresTheFlagsAndCompletes() throws Exception {
		JobRunner.Stub device = device("1_2P");

		String out = runner.run("config", "1_2P", "127.0.0.1", "conf", "0A1B2C3D", "0", "0", "0");

		assertTrue(out, out.contains("Result          >>>   Success"));
		assertArrayEquals(sectors, config(69));
		// Ports 1064 and 1084 are 1024 + 20 × node for nodes 2 and 3, and each gets exactly one _l
		// command.
		assertEquals(1, device.lines("1064 viv_v001_l").size());
		assertEquals(1, device.lines("1084 viv_v001_l").size());
		assertEquals(1, device.lines("69 ULC_v001_Status_B received 1").size());
		assertFalse(new String(Files.readAllBytes(log)).contains("OLD LOG"));
	}

	@Test
	public void finishRestoresTheFlagsAndCompletesAppendingToTheLog() throws Exception {
		JobRunner.Stub device = device("1_2P");

		String out = runner.run("config", "1_2P", "127.0.0.1", "conf", "0A1B2C3D", "0", "2", "0");

		assertTrue(out, out.contains("Result          >>>   Success"));
		// Operation 2 sends no request and keeps the old log text at the start of the file.
		assertTrue(device.lines("ULC_v001_Request").isEmpty());
		assertEquals(2, device.lines("viv_v001_l").size());
		assertEquals(1, device.lines("69 ULC_v001_Status_B received 1").size());
		assertTrue(new String(Files.readAllBytes(log)).startsWith("OLD LOG\n"));
	}

	@Test
	public void forwardingRepeatsEachStepForTheTransLru() throws Exception {
		JobRunner.Stub device = device("1_2P", "1_3");
		runner.reprog(device, 12);
		runner.reprog(device, 13);
		JobRunner.Stub upper = runner.upper();

		String out = runner.run("config", "1_2P", "127.0.0.1", "conf", "0A1B2C3D", "1_3", "0", String.valueOf(upper.port));

		assertTrue(out, out.contains("Result          >>>   Success"));
		assertArrayEquals(sectors, config(69));
		// With trans LRU 1_3, the same config is also stored at port 1264 (1024 + 20 × 12). The
		// upper messages carry lru=3, and the final message has op 20 instead of 21.
		assertArrayEquals(sectors, config(1264));
		assertEquals(1, device.lines("1264 viv_v001_l").size());
		assertEquals(1, device.lines("1284 viv_v001_l").size());
		assertEquals(1, device.lines("1264 ULC_v001_Status_B received 1").size());
		assertEquals(1, upper.lines("type=1 progress=100 lru=3 op=21").size());
		assertEquals(1, upper.lines("type=2 progress=0 lru=3 op=20").size());
	}

	@Test
	public void errorsReachTheUpperAndStopTheTool() throws Exception {
		device("1_2P");
		JobRunner.Stub[] uppers = { runner.upper(), runner.upper() };
		// Two runs at once, each with its own upper: one asks for operation 3, and the other gives
		// XYZ, which is not hex, as the version.
		Process[] runs = {
				runner.start("config", "1_2P", "127.0.0.1", "conf", "0A1B2C3D", "0", "3", String.valueOf(uppers[0].port)),
				runner.start("config", "1_2P", "127.0.0.1", "conf", "XYZ", "0", "1", String.valueOf(uppers[1].port)) };
		for (Process run : runs) {
			runner.finish(run);
		}

		// The bad operation is reported with lru=0 and op=0, and the bad version with the job's
		// LRU and op; the second run sends no final type-2 message.
		assertEquals(1, uppers[0].lines("type=-1 progress=255 lru=0 op=0 crc=ok text=Operation is error").size());
		assertEquals(1, uppers[1].lines("type=-1 progress=255 lru=2 op=21 crc=ok text=SAFETY_CLIENT_ID is error!").size());
		assertTrue(uppers[1].lines("type=2").isEmpty());
	}
}
