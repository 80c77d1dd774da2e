package com.melrobex.tftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melrobex.entity.Packet;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Runs the tool as the upper program does, against the LRU and upper stand-ins of stubs/, all as
 * processes, in a temp working folder.
 */
class JobRunner {

	/**
	 * Resolved against the test JVM's working directory.
	 */
	static final File STUBS = new File("stubs").getAbsoluteFile();

	private static final String JAVA = System.getProperty("java.home") + "/bin/java";

	final File dir;

	private final List<Process> processes = new ArrayList<>();

	private final Map<Process, File> outputs = new HashMap<>();

	JobRunner(File dir) {
		this.dir = dir;
	}

	/** A stand-in process and the lines it printed. */
	class Stub {
		final List<String> lines = Collections.synchronizedList(new ArrayList<>());
		int port;

		Stub(String... command) throws Exception {
			Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
			processes.add(process);
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			assertEquals("ready", reader.readLine());
			Thread thread = new Thread(() -> reader.lines().forEach(lines::add));
			thread.setDaemon(true);
			thread.start();
		}

		List<String> lines(String part) {
			synchronized (lines) {
				return lines.stream().filter(line -> line.contains(part)).collect(Collectors.toList());
			}
		}
	}

	/** The LRU stand-in serving the LRUs named; it keeps its flash and sectors in dir/out. */
	Stub device(String softVersion, String... lrus) throws Exception {
		// Started as a single source file, with no compile step.
		List<String> command = new ArrayList<>(Arrays.asList(JAVA, "-Dsoft_version=" + softVersion,
				new File(STUBS, "LruDevice.java").getPath(), "out"));
		command.addAll(Arrays.asList(lrus));
		return new Stub(command.toArray(new String[0]));
	}

	Stub upper() throws Exception {
		int port;
		try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		Stub upper = new Stub(JAVA, new File(STUBS, "Upper.java").getPath(), String.valueOf(port));
		upper.port = port;
		return upper;
	}

	/** Starts the tool with these arguments; its console goes to dir/tool-N.out. */
	Process start(String... args) throws IOException {
		List<String> command = new ArrayList<>(Arrays.asList(JAVA, "-cp", System.getProperty("java.class.path"),
				"com.melrobex.main.RutTool"));
		command.addAll(Arrays.asList(args));
		// Numbered by runs started, so each run in a test gets its own file.
		File output = new File(dir, "tool-" + (outputs.size() + 1) + ".out");
		ProcessBuilder builder = new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
				.redirectOutput(output);
		builder.environment().put("PATH", STUBS + File.pathSeparator + System.getenv("PATH"));
		Process process = builder.start();
		processes.add(process);
		outputs.put(process, output);
		return process;
	}

	/** Waits for the tool to exit and gives what it logged to the console. */
	String finish(Process process) throws Exception {
		assertTrue("the tool did not stop", process.waitFor(120, TimeUnit.SECONDS));
		settle();
		return new String(Files.readAllBytes(outputs.get(process).toPath()));
	}

	String run(String... args) throws Exception {
		return finish(start(args));
	}

	/** Puts a CPU into mode 7 through the stand-in, as a finished REPROG and reset leave it, then forgets its lines. */
	void reprog(Stub device, int node) throws Exception {
		Packet packet = new Packet();
		packet.setDestAddr(InetAddress.getLoopbackAddress());
		packet.setDestPort(1024 + 20 * node);
		packet.setOpcode((short) 1);
		packet.setFileName("viv_v001_oTEST");
		packet.setMessage("test: REPROG and reset of node " + node);
		packet.setRetryNum(3);
		packet.setWaitTime(3000);
		// The first 8 characters of the answer are the session used by the p and r writes.
		String session = new Transfer(packet).rrq().substring(0, 8);
		packet.setOpcode((short) 2);
		packet.setFileContent(new byte[0]);
		for (String command : new String[] { "p", "r" }) {
			packet.setFileName("viv_v001_" + command + session);
			assertEquals("TRUE", new Transfer(packet).wrq());
		}
		settle();
		// Cleared so that tests count only the tool's lines.
		device.lines.clear();
	}

	/** Gives the stand-ins' readers time to take the lines printed before their last answer. */
	private static void settle() throws InterruptedException {
		Thread.sleep(500);
	}

	void close() throws InterruptedException {
		for (Process process : processes) {
			process.destroyForcibly().waitFor();
		}
	}
}
