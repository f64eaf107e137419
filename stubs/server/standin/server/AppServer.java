/*
 * Stand-in for the app server the library talks to (its address is the "server_url" setting):
 * GET /apps/<code> answers that app's description from <data>/apps/<code>.json, or 404; POST
 * /devices records and logs a device registration; any other path serves the file of that name
 * from the data folder, or 404. In text files every "{server}" becomes this server's URL.
 * Run alone with: java standin.server.AppServer <port> [data folder]
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppServer {

	private final HttpServer server;
	private final File dataFolder;
	private final List<String> registrations = Collections.synchronizedList(new ArrayList<String>());

	private AppServer(HttpServer server, File dataFolder) {
		this.server = server;
		this.dataFolder = dataFolder;
	}

	/**
	 * Port 0 takes any free port.
	 */
	public static AppServer start(int port, File dataFolder) throws IOException {
		HttpServer httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		AppServer appServer = new AppServer(httpServer, dataFolder);
		httpServer.createContext("/", appServer::handle);
		httpServer.start();
		return appServer;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	public List<String> getRegistrations() {
		return new ArrayList<String>(registrations);
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		try {
			if ("POST".equals(exchange.getRequestMethod()) && "/devices".equals(path)) {
				String registration = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				registrations.add(registration);
				System.out.println("AppServer: device registered: " + registration);
				answer(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
			} else {
				File file = new File(dataFolder, path.startsWith("/apps/") ? path + ".json" : path);
				if (!file.isFile()) {
					answer(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
				} else if (file.getName().endsWith(".png")) {
					answer(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
				} else {
					String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("{server}", getUrl());
					answer(exchange, 200, contentType(file.getName()), text.getBytes(StandardCharsets.UTF_8));
				}
			}
		} finally {
			exchange.close();
		}
	}

	private static String contentType(String name) {
		if (name.endsWith(".html")) return "text/html; charset=UTF-8";
		if (name.endsWith(".xml")) return "application/rss+xml; charset=UTF-8";
		return "application/json; charset=UTF-8";
	}

	private static void answer(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream os = exchange.getResponseBody();
		os.write(body);
		os.close();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File dataFolder = new File(args.length > 1 ? args[1] : "stubs/server/data");
		AppServer appServer = start(port, dataFolder);
		System.out.println("AppServer: serving " + dataFolder.getAbsolutePath() + " on " + appServer.getUrl());
	}
}
