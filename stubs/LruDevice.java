/*
 * Stand-in for the LRU, the device that RutTool services (not rebuilt here): a plain program that
 * answers, on 127.0.0.1 only, what ../shared/DEVICE.md says the device answers, so that the tool's
 * jobs can run. It serves UDP port 69 and, for each LRU named, the vivisection ports of its CPUs.
 *
 *   java [-Dsoft_version=V1.1.5] [-Dapp_version=V1.0.0] stubs/LruDevice.java OUT_DIR LRU...
 *
 * It keeps each CPU's flash in OUT_DIR/cpu<node>.bin and the ULC sectors each port got in
 * OUT_DIR/config-<port>.bin, and prints one line a finished request: port, filename, bytes, client.
 */

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

public class LruDevice {

	private static final Pattern VIV = Pattern.compile("viv_v0\\d\\d_(o|i|s|!versions|p|r|e|f|l|z|x)(.*)");

	private static final Pattern SESSION = Pattern.compile("([0-9a-fA-F]{8})(.*)");

	private static final int SECTOR = 65536;

	private static Path out;

	private static final Map<Integer, Cpu> cpus = new HashMap<>();

	private static final Map<Integer, Ulc> ulcs = new HashMap<>();

	private static final Random random = new Random();

	/** A CPU of the LRU, node n, answering on port 1024 + 20 * n. */
	private static class Cpu {
		int node;
		int mode;
		boolean reprog;
		String session;
		int status;

		int startMode() {
			return node / 2 <= 2 ? 0 : 2;
		}
	}

	/** The reconfiguration that one port was sent. */
	private static class Ulc {
		boolean requested;
		boolean sectorAccepted;
		byte[] freshness = new byte[8];
		byte[] target = new byte[8];
	}

	/** A request turned down with a TFTP error code. */
	private static class Refused extends Exception {
		final int code;

		Refused(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	/** What a request does with the data written (null for a read); returns the data to read. */
	private interface Answer {
		byte[] apply(byte[] data) throws IOException;
	}

	/** A transfer in progress with one client socket. */
	private static class Xfer {
		String name;
		Answer answer;
		byte[] sent;
		int block;
		ByteArrayOutputStream data = new ByteArrayOutputStream();
	}

	public static void main(String[] args) throws Exception {
		out = Files.createDirectories(Paths.get(args[0]));
		serve(69);
		for (int i = 1; i < args.length; i++) {
			int module = moduleId(args[i]);
			for (int node = 2 * module; node <= 2 * module + 1; node++) {
				Cpu cpu = new Cpu();
				cpu.node = node;
				cpu.mode = cpu.startMode();
				cpus.put(node, cpu);
				serve(1024 + 20 * node);
			}
		}
		System.out.println("ready");
	}

	/** The module id as TftpRequestModule.getModuleId gives it. */
	private static int moduleId(String lru) {
		if (lru.equals("1_2P")) {
			return 1;
		}
		if (lru.equals("1_16S")) {
			return 2;
		}
		String[] parts = lru.split("_");
		return (Integer.parseInt(parts[0]) - 1) * 16 + Integer.parseInt(parts[1]) + 3;
	}

	private static void serve(int port) throws IOException {
		DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		Map<String, Xfer> xfers = new HashMap<>();
		Thread thread = new Thread(() -> {
			byte[] buf = new byte[516];
			while (true) {
				try {
					DatagramPacket packet = new DatagramPacket(buf, buf.length);
					socket.receive(packet);
					synchronized (LruDevice.class) {
						handle(socket, port, xfers, packet);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		thread.start();
	}

	private static void handle(DatagramSocket socket, int port, Map<String, Xfer> xfers, DatagramPacket packet)
			throws IOException {
		byte[] buf = Arrays.copyOf(packet.getData(), packet.getLength());
		String key = packet.getSocketAddress().toString();
		int opcode = (buf[0] & 0xff) << 8 | buf[1] & 0xff;
		int block = buf.length >= 4 ? (buf[2] & 0xff) << 8 | buf[3] & 0xff : 0;
		if (opcode == 1 || opcode == 2) {
			int end = 2;
			while (end < buf.length && buf[end] != 0) {
				end++;
			}
			Xfer xfer = new Xfer();
			xfer.name = new String(buf, 2, end - 2);
			try {
				xfer.answer = request(port, xfer.name, opcode == 2);
				if (opcode == 1) {
					xfer.sent = xfer.answer.apply(null);
					xfer.block = 1;
					send(socket, packet, 3, 1, xfer.sent);
				} else {
					send(socket, packet, 4, 0, new byte[0]);
				}
				xfers.put(key, xfer);
			} catch (Refused e) {
				send(socket, packet, 5, e.code, (e.getMessage() + "\0").getBytes());
			}
		} else if (opcode == 3) {
			Xfer xfer = xfers.get(key);
			if (xfer != null && xfer.sent == null && block == xfer.block + 1) {
				xfer.data.write(buf, 4, buf.length - 4);
				xfer.block = block;
				if (buf.length < 516) {
					xfers.remove(key);
					byte[] data = xfer.data.toByteArray();
					xfer.answer.apply(data);
					System.out.println(port + " " + xfer.name + " received " + data.length + " from " + key);
				}
			}
			send(socket, packet, 4, block, new byte[0]);
		} else if (opcode == 4) {
			Xfer xfer = xfers.remove(key);
			if (xfer != null && xfer.sent != null && block == xfer.block) {
				System.out.println(port + " " + xfer.name + " sent " + xfer.sent.length + " from " + key);
			}
		}
	}

	private static void send(DatagramSocket socket, DatagramPacket to, int opcode, int block, byte[] data)
			throws IOException {
		ByteBuffer buf = ByteBuffer.allocate(4 + data.length);
		buf.putShort((short) opcode).putShort((short) block).put(data);
		socket.send(new DatagramPacket(buf.array(), buf.capacity(), to.getSocketAddress()));
	}

	private static Answer request(int port, String name, boolean write) throws Refused {
		if (name.startsWith("ULC_v001_")) {
			return ulc(port, name.substring(9), write);
		}
		if (port == 69) {
			if (!write && name.equals("cop_!info")) {
				return data -> new byte[] { 1 };
			}
			if (write && name.matches("cop_v00\\d_open")) {
				return data -> null;
			}
			throw new Refused(4, "unknown request");
		}
		Cpu cpu = cpus.get((port - 1024) / 20);
		if (!write && name.equals("viv_!info")) {
			return data -> new byte[] { 1 };
		}
		Matcher viv = VIV.matcher(name);
		if (!viv.matches()) {
			throw new Refused(4, "unknown request");
		}
		String command = viv.group(1);
		if (command.equals("o")) {
			if (write) {
				throw new Refused(4, "unknown request");
			}
			return data -> {
				cpu.session = String.format("%08x", random.nextInt());
				return hex(cpu.session);
			};
		}
		Matcher session = SESSION.matcher(viv.group(2));
		if (!session.matches() || !session.group(1).equalsIgnoreCase(cpu.session)) {
			throw new Refused(1, "session expired");
		}
		String rest = session.group(2);
		if (write != "prefzlx".contains(command)) {
			throw new Refused(4, "unknown request");
		}
		switch (command) {
		case "i":
			return data -> new byte[] { (byte) (cpu.node / 2), (byte) cpu.mode, 0, 1 };
		case "s":
			return data -> ByteBuffer.allocate(4).putInt(cpu.status).array();
		case "!versions":
			return data -> ByteBuffer.allocate(34).put(Arrays.copyOf(System.getProperty("soft_version", "V1.1.5")
					.getBytes(), 15)).put(Arrays.copyOf(System.getProperty("app_version", "V1.0.0").getBytes(), 15))
					.putInt((int) crc(flash(cpu))).array();
		case "p":
			return data -> done(cpu, () -> cpu.reprog = true);
		case "l":
			return data -> done(cpu, () -> cpu.reprog = false);
		case "z":
			return data -> done(cpu, () -> { });
		case "r":
			return data -> {
				cpu.mode = cpu.reprog ? 7 : cpu.startMode();
				cpu.session = null;
				return null;
			};
		case "x":
			return data -> {
				for (Cpu each : cpus.values()) {
					if (each.node / 2 == (data[0] & 0xff)) {
						each.mode = each.startMode();
						each.session = null;
					}
				}
				return null;
			};
		case "e":
			if (!rest.matches("PAR[0-9a-fA-F]{2}")) {
				throw new Refused(4, "unknown request");
			}
			byte[] erased = new byte[SECTOR];
			Arrays.fill(erased, (byte) 0xff);
			return data -> done(cpu, write(flash(cpu), (long) Integer.parseInt(rest.substring(3), 16) * SECTOR, erased));
		default: // f
			if (!rest.matches("PAR[0-9a-fA-F]{8}")) {
				throw new Refused(4, "unknown request");
			}
			return data -> done(cpu, write(flash(cpu), Long.parseLong(rest.substring(3), 16), data));
		}
	}

	private static Answer ulc(int port, String request, boolean write) throws Refused {
		Ulc ulc = ulcs.computeIfAbsent(port, p -> new Ulc());
		if (write && request.equals("Request")) {
			return data -> {
				ulc.requested = true;
				ulc.sectorAccepted = false;
				ulc.target = Arrays.copyOfRange(data, 9, 17);
				return null;
			};
		}
		if (!write && request.equals("Status_INIT")) {
			return data -> ByteBuffer.allocate(17).put((byte) (ulc.requested ? 1 : 0)).put(ulc.freshness)
					.put(ulc.target).array();
		}
		if (write && request.matches("Sector_\\d+")) {
			long offset = (Long.parseLong(request.substring(7)) - 1) * SECTOR;
			return data -> {
				write(out.resolve("config-" + port + ".bin"), offset, data).run();
				ulc.sectorAccepted = true;
				return null;
			};
		}
		if (!write && request.equals("Status_A")) {
			return data -> new byte[] { (byte) (ulc.sectorAccepted ? 0 : 1) };
		}
		if (write && request.equals("Status_B")) {
			return data -> {
				ulc.freshness = ulc.target;
				ulc.requested = false;
				return null;
			};
		}
		throw new Refused(4, "unknown request");
	}

	/** Carries out a command and sets the command status to done. */
	private static byte[] done(Cpu cpu, Runnable command) {
		command.run();
		cpu.status = 1;
		return null;
	}

	private static Path flash(Cpu cpu) {
		return out.resolve("cpu" + cpu.node + ".bin");
	}

	private static Runnable write(Path file, long offset, byte[] data) {
		return () -> {
			try (RandomAccessFile raf = new RandomAccessFile(file.toFile(), "rw")) {
				raf.seek(offset);
				raf.write(data);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		};
	}

	private static long crc(Path file) throws IOException {
		CRC32 crc = new CRC32();
		if (Files.exists(file)) {
			crc.update(Files.readAllBytes(file));
		}
		return crc.getValue();
	}

	private static byte[] hex(String text) {
		return ByteBuffer.allocate(4).putInt(Integer.parseUnsignedInt(text, 16)).array();
	}
}
