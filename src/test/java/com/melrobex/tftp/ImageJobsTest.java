/*
 * Runs the tool's image jobs as separate processes against the device and upper stubs. Each test
 * checks the bytes each CPU's flash ends with, the order of the commands each port received, and
 * the messages the upper got. setUp writes seeded random images for CPU A and CPU B under DIR. The
 * stub keeps each node's flash in out/cpu<node>.bin, reached at port 1024 + 20 × node, and
 * JobRunner.reprog puts chosen nodes into mode 7 before a run.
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
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.zip.CRC32;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageJobsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private JobRunner runner;

	private byte[] imageA;

	private byte[] imageB;

	@Before
	public void setUp() throws Exception {
		runner = new JobRunner(folder.getRoot());
		// The images are 40960 and 20480 bytes long; seeding Random with the size gives the same
		// bytes on every run and in every test.
		imageA = image("CPU_A", "a.bin", 40960);
		imageB = image("CPU_B", "b.bin", 20480);
	}

	@After
	public void tearDown() throws Exception {
		runner.close();
	}

	/**
	 * Writes to DIR/<cpu>/<name> and overwrites an earlier file at the same path, which is how a
	 * test swaps in a different image B before running.
	 */
	private byte[] image(String cpu, String name, int size) throws Exception {
		byte[] image = new byte[size];
		new Random(size).nextBytes(image);
		Path path = folder.getRoot().toPath().resolve("DIR").resolve(cpu).resolve(name);
		Files.createDirectories(path.getParent());
		Files.write(path, image);
		return image;
	}

	/**
	 * Reads the flash the device stub keeps for one node.
	 */
	private byte[] flash(int node) throws Exception {
		return Files.readAllBytes(new File(folder.getRoot(), "out/cpu" + node + ".bin").toPath());
	}

	/** What one job does on a fresh 1_2P: REPROG, reset, 40 s, open again, upload, report. */
	@Test
	public void updateSetsReprogResetsAndFlashesBothImages() throws Exception {
		// a last part whose last block is short: sent as it is, not padded to 512 bytes
		imageB = image("CPU_B", "b.bin", 20000);
		// A fresh device: no node of 1_2P has been put into mode 7.
		JobRunner.Stub device = runner.device("V1.1.5", "1_2P");
		JobRunner.Stub upper = runner.upper();

		// The arguments are: LRU, address, image folder, CPU A and CPU B image names, operation,
		// and upper port, with 0 where no upper stub is started.
		String log = runner.run("1_2P", "127.0.0.1", "DIR", "a.bin", "b.bin", "1", String.valueOf(upper.port));

		assertTrue(log, log.contains("Result          >>>   Success"));
		assertTrue(log.contains("receive ack"));
		// Port 1064 is node 2 and port 1084 is node 3, and four cop_v001_open requests reach port
		// 69 in the one run.
		assertEquals(1, device.lines("1064 viv_v001_p").size());
		assertEquals(1, device.lines("1084 viv_v001_r").size());
		assertEquals(4, device.lines("69 cop_v001_open").size());
		assertArrayEquals(imageA, flash(2));
		assertArrayEquals(imageB, flash(3));
		// There may be several progress messages, and only the last must reach 100 with a matching
		// CRC.
		List<String> progress = upper.lines("type=1 ");
		assertTrue(progress.get(progress.size() - 1).startsWith("type=1 progress=100 lru=2 op=11 crc=ok"));
		assertEquals(1, upper.lines("type=2 progress=0 lru=2 op=11 crc=ok").size());
	}

	/** One CPU already in mode 7: both are reset but no session is reopened; error code 1 renews it. */
	@Test
	public void sessionEndedByTheResetIsRenewed() throws Exception {
		JobRunner.Stub device = runner.device("V1.1.5", "1_2P");
		runner.reprog(device, 2);

		String log = runner.run("1_2P", "127.0.0.1", "DIR", "a.bin", "b.bin", "1", "0");

		assertTrue(log, log.contains("Result          >>>   Success"));
		// Two resets, and each port gets its viv_v001_o request twice, at the start and again when
		// the session is renewed, which the log reports as the second session.
		assertEquals(2, device.lines("viv_v001_r").size());
		assertEquals(2, device.lines("1064 viv_v001_oHDGB45G6").size());
		assertEquals(2, device.lines("1084 viv_v001_oG5OSJ5SL").size());
		assertTrue(log.contains("get new session,COUNT=2"));
		assertArrayEquals(imageA, flash(2));
		assertArrayEquals(imageB, flash(3));
	}

	/** CPUs in mode 7: no reset; .lzw images pass the version check and go to the mirror as "lzw". */
	@Test
	public void allFlashesLzwImagesRestoresFlagsAndUpdatesTheMirror() throws Exception {
		imageA = image("CPU_A", "a.lzw", 16384);
		imageB = image("CPU_B", "b.lzw", 512);
		// 1_16S uses nodes 4 and 5, so its ports are 1104 and 1124.
		JobRunner.Stub device = runner.device("V1.1.5", "1_16S");
		runner.reprog(device, 4);
		runner.reprog(device, 5);

		String log = runner.run("1_16S", "127.0.0.1", "DIR", "a.lzw", "b.lzw", "0", "0");

		assertTrue(log, log.contains("Result          >>>   Success"));
		assertTrue(device.lines("viv_v001_r").isEmpty());
		assertEquals(1, device.lines("1104 viv_v001_l").size());
		assertEquals(1, device.lines("1124 viv_v001_l").size());
		// One line with " received 3 " and "_z" for each image.
		assertEquals(2, device.lines(" received 3 ").stream().filter(line -> line.contains("_z")).count());
		assertArrayEquals(imageA, flash(4));
		assertArrayEquals(imageB, flash(5));
	}

	@Test
	public void recoverRestoresTheFlagsThenResets() throws Exception {
		JobRunner.Stub device = runner.device("V1.1.5", "1_3");
		JobRunner.Stub upper = runner.upper();

		String log = runner.run("1_3", "127.0.0.1", "DIR", "a.bin", "b.bin", "2", String.valueOf(upper.port));

		assertTrue(log, log.contains("Result          >>>   Success"));
		// Order matters here: both _l commands, to nodes 12 and 13, come before either _r command;
		// the upper then gets the final type-2 message with op=12.
		assertEquals(Arrays.asList("1264 viv_v001_l", "1284 viv_v001_l", "1264 viv_v001_r", "1284 viv_v001_r"),
				commands(device, "_l", "_r"));
		assertEquals(1, upper.lines("type=2 progress=0 lru=3 op=12").size());
	}

	@Test
	public void updateOnlyRestoresTheFlagsAndUpdatesTheMirrorWithoutOpeningAccess() throws Exception {
		JobRunner.Stub device = runner.device("V1.1.5", "1_3");

		String log = runner.run("1_3", "127.0.0.1", "DIR", "a.bin", "b.bin", "3", "0");

		assertTrue(log, log.contains("Result          >>>   Success"));
		// Operation 3 sends no cop_ command at all, and the filter that also looks for _r finds
		// only _l and _z.
		assertTrue(device.lines("cop_").isEmpty());
		assertEquals(Arrays.asList("1264 viv_v001_l", "1284 viv_v001_l", "1264 viv_v001_z", "1284 viv_v001_z"),
				commands(device, "_l", "_z", "_r"));
	}

	/**
	 * Keeps the viv_ lines that contain any of the given texts. Each line is cut just after the
	 * letter that follows the first underscore at index 10 or later. For "1264 viv_v001_l..." that
	 * underscore is at 13, so the result is "1264 viv_v001_l".
	 */
	private List<String> commands(JobRunner.Stub device, String... commands) {
		return device.lines("viv_").stream().filter(line -> Arrays.stream(commands).anyMatch(line::contains))
				.map(line -> line.substring(0, line.indexOf("_", 10) + 2)).collect(Collectors.toList());
	}

	/** The reboot goes through 1_2P (node 2); when 1_2P is not in mode 0 or 3, through 1_16S (node 4). */
	@Test
	public void restorationRebootsTheModuleThrough1_2PElse1_16S() throws Exception {
		JobRunner.Stub device = runner.device("V1.1.5", "1_2P", "1_16S", "1_3");
		JobRunner.Stub upper = runner.upper();
		// Operation 4; the same arguments run twice, before and after node 2 enters mode 7.
		String[] args = { "1_3", "127.0.0.1", "DIR", "a.bin", "b.bin", "4", String.valueOf(upper.port) };

		assertTrue(runner.run(args).contains("reboot success"));
		assertEquals(1, device.lines("1064 viv_v001_x").size());
		// While node 2 is not in mode 7, the one reboot command goes to port 1064 and is logged
		// with " received 1 ".
		assertTrue(device.lines("1064 viv_v001_x").get(0).contains(" received 1 "));

		runner.reprog(device, 2);
		assertTrue(runner.run(args).contains("reboot success"));
		// With node 2 in mode 7, the reboot goes to node 4 at port 1104, and the upper then holds
		// a progress-100 type-2 message from each of the two runs.
		assertEquals(1, device.lines("1104 viv_v001_x").size());
		assertEquals(2, upper.lines("type=2 progress=100 lru=3 op=14").size());
	}

	@Test
	public void versionReportsBothCpusWithTheCrcOfTheirFlash() throws Exception {
		// Operation 5 only reports, so the flash of nodes 12 and 13 is written beforehand to make
		// its CRC known.
		Files.createDirectories(folder.getRoot().toPath().resolve("out"));
		Files.write(folder.getRoot().toPath().resolve("out/cpu12.bin"), imageA);
		Files.write(folder.getRoot().toPath().resolve("out/cpu13.bin"), imageB);
		runner.device("V1.1.5", "1_3");
		JobRunner.Stub upper = runner.upper();

		runner.run("1_3", "127.0.0.1", "DIR", "a.bin", "b.bin", "5", String.valueOf(upper.port));

		// Nine literal percent signs; the string is compared as it is and never used as a format.
		String padding = "%%%%%%%%%";
		// The whole list is compared, so the upper must get exactly these three messages in this
		// order.
		assertEquals(Arrays.asList(
				"type=1 progress=0 lru=3 op=15 crc=ok text=A;soft_version:V1.1.5" + padding + ";app_soft_version:V1.0.0"
						+ padding + ";crc:" + crc(imageA) + "%",
				"type=1 progress=0 lru=3 op=15 crc=ok text=B;soft_version:V1.1.5" + padding + ";app_soft_version:V1.0.0"
						+ padding + ";crc:" + crc(imageB) + "%",
				"type=2 progress=0 lru=3 op=15 crc=ok text="), upper.lines);
	}

	/**
	 * Gives the CRC-32 of the full array as eight uppercase hex digits, zero padded: a value of
	 * 0x1A2B gives "00001A2B".
	 */
	private static String crc(byte[] data) {
		CRC32 crc = new CRC32();
		crc.update(data);
		return String.format("%08X", crc.getValue());
	}

	@Test
	public void flushErasesThenFlashesRestoresTheFlagsAndResets() throws Exception {
		// 2_3 is served at nodes 44 and 45, which are ports 1904 and 1924.
		JobRunner.Stub device = runner.device("V1.1.5", "2_3");
		runner.reprog(device, 44);
		runner.reprog(device, 45);

		String log = runner.run("2_3", "127.0.0.1", "DIR", "a.bin", "b.bin", "6", "0");

		assertTrue(log, log.contains("Result          >>>   Success"));
		// Eight erase commands go to node 44, and its flash grows to 8 × 65536 = 524288 bytes:
		// image A first, then 0xff in every byte after it.
		assertEquals(8, device.lines("1904 viv_v001_e").size());
		byte[] flash = flash(44);
		assertEquals(8 * 65536, flash.length);
		assertArrayEquals(imageA, Arrays.copyOf(flash, imageA.length));
		for (int i = imageA.length; i < flash.length; i++) {
			assertEquals((byte) 0xff, flash[i]);
		}
		assertEquals(Arrays.asList("1904 viv_v001_l", "1924 viv_v001_l", "1904 viv_v001_r", "1924 viv_v001_r"),
				commands(device, "_l", "_r"));
	}

	/** S19 images are converted by m68k-elf-objcopy.exe: a temporary .bin for a job, kept with 3 arguments. */
	@Test
	public void s19ImagesAreConvertedForTheUploadAndWithThreeArguments() throws Exception {
		Path dir = folder.getRoot().toPath().resolve("DIR");
		for (String cpu : new String[] { "CPU_A/a", "CPU_B/b" }) {
			// Needs objcopy on the test's PATH. It writes a.S19 and b.S19 from the binaries, which
			// are then deleted so the tool can only use the S19 files.
			Process objcopy = new ProcessBuilder("objcopy", "-I", "binary", "-O", "srec", cpu + ".bin", cpu + ".S19")
					.directory(dir.toFile()).inheritIO().start();
			assertEquals(0, objcopy.waitFor());
			Files.delete(dir.resolve(cpu + ".bin"));
		}
		JobRunner.Stub device = runner.device("V1.1.5", "1_3");
		runner.reprog(device, 12);
		runner.reprog(device, 13);

		String log = runner.run("1_3", "127.0.0.1", "DIR", "a.S19", "b.S19", "1", "0");

		assertTrue(log, log.contains("Result          >>>   Success"));
		assertArrayEquals(imageA, flash(12));
		assertArrayEquals(imageB, flash(13));
		// CPU_A holds only a.S19 after the job: the .bin made for the upload does not remain.
		assertArrayEquals(new String[] { "a.S19" }, dir.resolve("CPU_A").toFile().list());

		// With only the folder and the two names, the tool converts the images and leaves a.bin
		// and b.bin equal to the originals.
		runner.run("DIR", "a.S19", "b.S19");
		assertArrayEquals(imageA, Files.readAllBytes(dir.resolve("CPU_A/a.bin")));
		assertArrayEquals(imageB, Files.readAllBytes(dir.resolve("CPU_B/b.bin")));
	}

	/** Each error is logged, reaches the upper as an error message, and stops the tool. */
	@Test
	public void errorsReachTheUpperAndStopTheTool() throws Exception {
		image("CPU_A", "a.lzw", 512);
		image("CPU_B", "b.lzw", 512);
		JobRunner.Stub device = runner.device("V1.1.4", "1_2P", "1_3", "2_3");
		runner.reprog(device, 44);
		runner.reprog(device, 45);
		JobRunner.Stub[] uppers = { runner.upper(), runner.upper(), runner.upper(), runner.upper() };
		// Four runs at once, each with its own upper: .lzw images on a V1.1.4 device, operation 3
		// with .lzw, a missing image A on 2_3, and operation 7.
		Process[] runs = {
				runner.start("1_2P", "127.0.0.1", "DIR", "a.lzw", "b.lzw", "1", String.valueOf(uppers[0].port)),
				runner.start("1_3", "127.0.0.1", "DIR", "a.lzw", "b.lzw", "3", String.valueOf(uppers[1].port)),
				runner.start("2_3", "127.0.0.1", "DIR", "none.bin", "b.bin", "1", String.valueOf(uppers[2].port)),
				runner.start("1_3", "127.0.0.1", "DIR", "a.bin", "b.bin", "7", String.valueOf(uppers[3].port)) };
		for (Process run : runs) {
			runner.finish(run);
		}

		assertEquals(1, uppers[0].lines("type=-1 progress=255 lru=2 op=11 crc=ok text=soft_version is lower than V1.1.5!").size());
		assertEquals(1, uppers[1].lines("type=2 ").size());
		// lru=19 is (2 - 1) × 16 + 3 for 2_3; the unknown operation reports lru=0 and op=0.
		assertEquals(1, uppers[2].lines("type=-1 progress=255 lru=19 op=11 crc=ok text=Image CPUA is null").size());
		assertEquals(1, uppers[3].lines("type=-1 progress=255 lru=0 op=0 crc=ok text=operation properties error").size());
		for (JobRunner.Stub upper : new JobRunner.Stub[] { uppers[0], uppers[2], uppers[3] }) {
			assertTrue(upper.lines("type=2").isEmpty());
		}
	}

	/** Each download and upload closes its socket when it returns. */
	@Test
	public void transfersCloseTheirSockets() throws Exception {
		JobRunner.Stub device = runner.device("V1.1.5", "1_3");
		runner.reprog(device, 12);
		// /proc/self/fd lists this JVM's open descriptors, so the check needs Linux; reprog runs
		// its transfers inside the test process.
		File fds = new File("/proc/self/fd");
		// The count is taken after one reprog, so anything the first transfer opens once is
		// already in the baseline.
		int open = fds.list().length;
		for (int i = 0; i < 5; i++) {
			runner.reprog(device, 12);
		}
		// Each reprog builds three Transfer objects, so one socket left open per transfer would
		// add fifteen descriptors, far beyond the four allowed.
		assertTrue(fds.list().length < open + 5);
	}

	/** Transfer.getSocket skips every port listed in config.properties and every port of its ranges. */
	@Test
	public void listedLocalPortsAreNeverUsed() throws Exception {
		// Reads the kernel's ephemeral port range, then lists the port one past its end as a
		// single port and the whole range as a port range.
		String[] range = Files.readAllLines(new File("/proc/sys/net/ipv4/ip_local_port_range").toPath()).get(0)
				.split("\\s+");
		int end = Integer.parseInt(range[1]);
		Files.write(folder.getRoot().toPath().resolve("config.properties"),
				("port=" + (end + 1) + "\nportRange=" + range[0] + "-" + end + "\n").getBytes());
		JobRunner.Stub device = runner.device("V1.1.5", "1_3");

		assertTrue(runner.run("1_3", "127.0.0.1", "DIR", "a.bin", "b.bin", "2", "0").contains("Success"));

		// Without any device line, the loop below would pass without checking anything.
		assertFalse(device.lines.isEmpty());
		for (String line : device.lines) {
			// Takes the port after the last colon of each device line; every one must lie above
			// both the range and the single listed port.
			int port = Integer.parseInt(line.substring(line.lastIndexOf(':') + 1));
			assertTrue(line, port > end + 1);
		}
	}
}
