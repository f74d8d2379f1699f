/*
 * Stand-in for the vendor's firmware download site named in the board definitions: serves over HTTP,
 * on 127.0.0.1, the sample firmware packages kept as small folder trees in
 * stubs/firmware-server/firmwares. A request for .../<name>.zip (whatever the path before the name)
 * answers firmwares/<name> zipped on the fly; 404 when there is no such package.
 * Usage: java firmwareserver.FirmwareServer [port, 0 or none for a free one]
 */
package firmwareserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpServer;

public class FirmwareServer {

	public static final File FIRMWARES = new File("stubs/firmware-server/firmwares");

	public static void main(String[] args) throws IOException {
		System.out.println("Firmware server stand-in on " + url(start(args.length > 0 ? Integer.parseInt(args[0]) : 0)));
	}

	/** Starts serving on 127.0.0.1:port (0: a free port, see {@link #url}). */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", exchange -> {
			String name = exchange.getRequestURI().getPath().replaceAll(".*/", "");
			File dir = new File(FIRMWARES, name.replaceAll("\\.zip$", ""));
			byte[] body = name.endsWith(".zip") && dir.isDirectory() ? zip(dir.toPath()) : null;
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null)
				exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	public static String url(HttpServer server) {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** The files under dir, zipped with paths relative to dir. */
	private static byte[] zip(Path dir) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> walk = Files.walk(dir)) {
			List<Path> files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
			for (Path file : files) {
				zip.putNextEntry(new ZipEntry(dir.relativize(file).toString().replace(File.separatorChar, '/')));
				zip.write(Files.readAllBytes(file));
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}
}
