// Stand-in for the parsing web API at api.example: serves the items of a folder (stubs/media by default).
// It listens on 127.0.0.1 at the port given as http.proxyPort; with http.proxyHost=127.0.0.1 the app's
// requests for http://api.example/... reach it.
package api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class ApiServer {
	private static HttpServer server;

	/** Starts the server once for this JVM; later calls do nothing. */
	public static synchronized void start(String folder) throws IOException {
		if (server != null) {
			return;
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("http.proxyPort")), 0);
		final File root = new File(folder);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			if (path.equals("/pipixia.php")) {
				parse(exchange, root);
			} else {
				serve(exchange, new File(root, path.substring(1)));
			}
		});
		server.start();
	}

	/** GET /pipixia.php?url=TEXT: the item whose code follows h5.pipix.com/s/ in TEXT, as JSON
	 * (no videourl when CODE.mp4 is missing). */
	private static void parse(HttpExchange exchange, File root) throws IOException {
		String text = String.valueOf(exchange.getRequestURI().getQuery());
		int at = text.indexOf("h5.pipix.com/s/");
		String code = at < 0 ? "" : text.substring(at + 15).split("[^A-Za-z0-9_-]", 2)[0];
		File name = new File(root, code + ".txt");
		if (code.isEmpty() || !name.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		Map<String, String> item = new LinkedHashMap<>();
		item.put("name", new String(Files.readAllBytes(name.toPath()), StandardCharsets.UTF_8).trim());
		item.put("cover", "http://api.example/" + code + ".png");
		if (new File(root, code + ".mp4").isFile()) {
			item.put("videourl", "http://api.example/" + code + ".mp4");
		}
		byte[] body = new JSONObject(item).toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** GET /FILE, honouring Range: bytes=N- (206, or 416 when N is not below the size). */
	private static void serve(HttpExchange exchange, File file) throws IOException {
		String range = exchange.getRequestHeaders().getFirst("Range");
		long size = file.length();
		long from = range == null ? 0 : Long.parseLong(range.replaceAll("bytes=(\\d+)-.*", "$1"));
		if (!file.isFile() || from >= size && range != null) {
			exchange.sendResponseHeaders(file.isFile() ? 416 : 404, -1);
			exchange.close();
			return;
		}
		if (range != null) {
			exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (size - 1) + "/" + size);
		}
		exchange.sendResponseHeaders(range == null ? 200 : 206, size - from);
		try (InputStream in = Files.newInputStream(file.toPath()); OutputStream out = exchange.getResponseBody()) {
			in.skip(from);
			in.transferTo(out);
		}
	}
}
