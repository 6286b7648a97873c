/*
 * Stand-in for the platform server (a game's server, not rebuilt here). It listens on a free
 * loopback port and answers from the JSON files of one folder: /config with config.json (the
 * app's config), /catalog with catalog.json (the other-games catalog). /message takes the promo
 * clicks that the app reports and keeps them; a validation request is always refused.
 */
package com.taldetor.android.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlatformServer {

	/** The form bodies of the /message requests, in the order they came. */
	public final List<String> messages = new CopyOnWriteArrayList<String>();

	private final File folder;
	private final HttpServer server;

	public PlatformServer(File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/config", exchange -> answer(exchange, 200, read("config.json")));
		server.createContext("/catalog", exchange -> answer(exchange, 200, read("catalog.json")));
		server.createContext("/message", exchange -> {
			messages.add(URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(),
					StandardCharsets.UTF_8), "UTF-8"));
			answer(exchange, 200, "{\"status\":200}");
		});
		server.createContext("/services/validate.php", exchange -> answer(exchange, 200, "{\"status\":403}"));
	}

	/** Starts the server and returns its address, e.g. http://127.0.0.1:40123 */
	public String start() {
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private String read(String name) throws IOException {
		return new String(Files.readAllBytes(new File(folder, name).toPath()), StandardCharsets.UTF_8);
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		exchange.getRequestBody().readAllBytes();
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
