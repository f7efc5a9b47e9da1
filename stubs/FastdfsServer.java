/*
 * Stand-in for the FastDFS tracker and storage servers, for local runs and tests only.
 * One port answers the tracker commands (query store / fetch / update, pointing back at itself) and the
 * storage commands that the service's FastDFSClient sends through org.csource.fastdfs: upload, upload appender,
 * append, set metadata (overwrite or merge), get metadata, download, delete, query file info, active test, quit.
 * Files are kept on disk under DIR/<group>/<path>; metadata beside each file in "<path>.meta".
 * Run: java stubs/FastdfsServer.java [port=22122] [dir=target/fastdfs]
 */
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

public class FastdfsServer {
	static final byte RESP = 100, ENOENT = 2, EINVAL = 22;
	static final String GROUP = "group1", FIELD = "\u0002", RECORD = "\u0001";
	static Path root;
	static int port;

	public static void main(String[] args) throws IOException {
		port = args.length > 0 ? Integer.parseInt(args[0]) : 22122;
		root = Paths.get(args.length > 1 ? args[1] : "target/fastdfs").toAbsolutePath();
		try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
			System.out.println("fastdfs stand-in on 127.0.0.1:" + port + ", files in " + root);
			while (true) {
				Socket socket = server.accept();
				new Thread(() -> serve(socket)).start();
			}
		}
	}

	static void serve(Socket socket) {
		try (socket; DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				OutputStream out = new BufferedOutputStream(socket.getOutputStream())) {
			while (true) {
				long length;
				try {
					length = in.readLong();
				} catch (EOFException e) {
					return;
				}
				byte cmd = in.readByte();
				in.readByte();
				byte[] body = new byte[(int) length];
				in.readFully(body);
				if (cmd == 82) {
					return;
				}
				byte[] reply;
				byte status = 0;
				try {
					reply = handle(cmd, body);
				} catch (NoSuchFileException e) {
					reply = new byte[0];
					status = ENOENT;
				} catch (IOException | RuntimeException e) {
					reply = new byte[0];
					status = EINVAL;
				}
				out.write(header(reply == null ? 0 : reply.length, status));
				if (reply != null) {
					out.write(reply);
				}
				out.flush();
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	static byte[] header(long length, byte status) {
		return ByteBuffer.allocate(10).putLong(length).put(RESP).put(status).array();
	}

	static byte[] handle(byte cmd, byte[] body) throws IOException {
		ByteBuffer buf = ByteBuffer.wrap(body);
		switch (cmd) {
		case 111: // active test
			return null;
		case 101: // tracker: query store without group
			return ByteBuffer.allocate(40).put(fixed(GROUP, 16)).put(fixed("127.0.0.1", 15)).putLong(port).put((byte) 0).array();
		case 102: // tracker: query fetch one
		case 103: // tracker: query update
			return ByteBuffer.allocate(39).put(fixed(GROUP, 16)).put(fixed("127.0.0.1", 15)).putLong(port).array();
		case 11: // upload file
		case 23: { // upload appender file
			buf.get();
			long size = buf.getLong();
			String ext = text(buf, 6).trim();
			String name = String.format("M00/%02X/%02X/%s%s", body.length % 256, (int) (size % 256),
					UUID.randomUUID().toString().replace("-", ""), ext.isEmpty() ? "" : "." + ext);
			write(GROUP + "/" + name, body, buf.position(), false);
			return concat(fixed(GROUP, 16), name.getBytes(StandardCharsets.UTF_8));
		}
		case 24: { // append file
			int nameLength = (int) buf.getLong();
			buf.getLong();
			String name = text(buf, nameLength);
			file(GROUP + "/" + name);
			write(GROUP + "/" + name, body, buf.position(), true);
			return null;
		}
		case 13: { // set metadata
			int nameLength = (int) buf.getLong();
			int metaLength = (int) buf.getLong();
			byte flag = buf.get();
			String fileId = text(buf, 16).trim() + "/" + text(buf, nameLength);
			file(fileId);
			Map<String, String> meta = flag == 'M' && Files.exists(meta(fileId)) ? parse(Files.readString(meta(fileId))) : new LinkedHashMap<>();
			meta.putAll(parse(text(buf, metaLength)));
			List<String> records = new ArrayList<>();
			meta.forEach((key, value) -> records.add(key + FIELD + value));
			Files.write(meta(fileId), String.join(RECORD, records).getBytes(StandardCharsets.UTF_8));
			return null;
		}
		case 15: { // get metadata
			String fileId = fileId(buf);
			file(fileId);
			return Files.exists(meta(fileId)) ? Files.readAllBytes(meta(fileId)) : new byte[0];
		}
		case 14: { // download
			long offset = buf.getLong();
			long count = buf.getLong();
			byte[] data = Files.readAllBytes(file(fileId(buf)));
			int end = count > 0 ? (int) Math.min(data.length, offset + count) : data.length;
			return Arrays.copyOfRange(data, (int) offset, end);
		}
		case 12: { // delete
			String fileId = fileId(buf);
			Files.delete(file(fileId));
			Files.deleteIfExists(meta(fileId));
			return null;
		}
		case 22: { // query file info
			Path file = file(fileId(buf));
			return ByteBuffer.allocate(40).putLong(Files.size(file)).putLong(Files.getLastModifiedTime(file).toMillis() / 1000)
					.putLong(0).put(fixed("127.0.0.1", 16)).array();
		}
		default:
			throw new IOException("unsupported command " + cmd);
		}
	}

	static String fileId(ByteBuffer buf) {
		return text(buf, 16).trim() + "/" + text(buf, buf.remaining());
	}

	static Path file(String fileId) throws NoSuchFileException {
		Path file = root.resolve(fileId).normalize();
		if (!file.startsWith(root) || !Files.isRegularFile(file)) {
			throw new NoSuchFileException(fileId);
		}
		return file;
	}

	static Path meta(String fileId) {
		return root.resolve(fileId + ".meta").normalize();
	}

	static Map<String, String> parse(String packed) {
		Map<String, String> meta = new LinkedHashMap<>();
		for (String record : packed.split(RECORD)) {
			String[] pair = record.split(FIELD, 2);
			if (pair.length == 2) {
				meta.put(pair[0], pair[1]);
			}
		}
		return meta;
	}

	static void write(String fileId, byte[] body, int from, boolean append) throws IOException {
		Path file = root.resolve(fileId).normalize();
		Files.createDirectories(file.getParent());
		try (OutputStream out = Files.newOutputStream(file, StandardOpenOption.CREATE, append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING)) {
			out.write(body, from, body.length - from);
		}
	}

	static String text(ByteBuffer buf, int length) {
		byte[] bytes = new byte[length];
		buf.get(bytes);
		int end = 0;
		while (end < length && bytes[end] != 0) {
			end++;
		}
		return new String(bytes, 0, end, StandardCharsets.UTF_8);
	}

	static byte[] fixed(String value, int length) {
		return Arrays.copyOf(value.getBytes(StandardCharsets.UTF_8), length);
	}

	static byte[] concat(byte[] a, byte[] b) {
		byte[] all = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}
}
