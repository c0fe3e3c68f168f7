package server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the update and download server (outside, it can't be reached): answers VesionTask's
 * getVersion and getUpdateTips with {"result":...,"objValue":...} and serves the files it was set
 * up with; any other path answers 404. Listens on 127.0.0.1.
 */
public class UpdateServer {
	private final HttpServer server;
	private final Map<String, byte[]> files = new ConcurrentHashMap<>();

	public UpdateServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** Sets the reply of /batms/rest/sys/getVersion or getUpdateTips (name without the path). */
	public void reply(String name, boolean result, String objValue) {
		JsonObject json = new JsonObject();
		json.addProperty("result", result);
		json.addProperty("objValue", objValue);
		putFile("/batms/rest/sys/" + name, json.toString().getBytes(StandardCharsets.UTF_8));
	}

	public void putFile(String path, byte[] body) {
		files.put(path, body);
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		byte[] body = files.get(exchange.getRequestURI().getPath());
		exchange.sendResponseHeaders(body == null ? HttpURLConnection.HTTP_NOT_FOUND : HttpURLConnection.HTTP_OK, body == null ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			if (body != null) {
				out.write(body);
			}
		}
	}

	/** Arguments: port, server version, update tips, and optionally the APK file to serve for it. */
	public static void main(String[] args) throws IOException {
		UpdateServer server = new UpdateServer(Integer.parseInt(args[0]));
		server.reply("getVersion", true, args[1]);
		server.reply("getUpdateTips", true, args.length > 2 ? args[2] : "");
		if (args.length > 3) {
			server.putFile("/app/Android/app" + args[1] + ".apk", Files.readAllBytes(Paths.get(args[3])));
		}
		System.out.println("UpdateServer on 127.0.0.1:" + server.getPort());
	}
}
