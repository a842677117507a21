package com.ec.eccore.util;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.log4j.Logger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the vendor framework class com.ec.eccore.util.WebServerHelper: the base URL of the
 * web server holding the screens' static files. The first call starts a small HTTP server on a
 * free loopback port that serves the folder named by system property calc.web.root (default
 * src/main/webapp).
 */
public class WebServerHelper {

	private static Logger log = Logger.getLogger(WebServerHelper.class);

	private static String url = null;

	/**
	 * @return the base URL, without trailing slash
	 */
	public static synchronized String getWebServerURL() throws IOException {
		if (url == null) {
			final Path root = Paths.get(System.getProperty("calc.web.root", "src/main/webapp")).toAbsolutePath().normalize();
			InetAddress loopback = InetAddress.getLoopbackAddress();
			final HttpServer server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
			server.createContext("/", exchange -> serve(root, exchange));
			// The server threads inherit the daemon state of the starting thread, so they do not
			// keep the JVM alive.
			Thread starter = new Thread(server::start);
			starter.setDaemon(true);
			starter.start();
			try {
				starter.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new IOException("Interrupted while starting the web server.", e);
			}
			url = "http://" + loopback.getHostAddress() + ":" + server.getAddress().getPort();
			log.info("Serving " + root + " at " + url);
		}
		return url;
	}

	private static void serve(Path root, HttpExchange exchange) throws IOException {
		try {
			Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
			if (!file.startsWith(root) || !Files.isRegularFile(file)) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			String name = file.getFileName().toString();
			exchange.getResponseHeaders().set("Content-Type",
					name.endsWith(".xslt") || name.endsWith(".xsl") || name.endsWith(".xml") ? "text/xml" : "application/octet-stream");
			byte[] body = Files.readAllBytes(file);
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		} finally {
			exchange.close();
		}
	}
}
