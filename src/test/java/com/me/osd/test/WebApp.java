/*
 * Runs the webapp from src/main/webapp in an embedded Jetty server, started at most once per JVM,
 * and sends HTTP requests to it over the loopback address. start returns at once when a server
 * exists, and call invokes it first, so a test can use get or post without starting anything
 * itself. The port is chosen at start and kept for later calls. A non-null user signs in with HTTP
 * Basic, using the user name as both name and password. Each call returns the status code and the
 * body read as UTF-8, from the error stream when the status is 400 or above.
 */
package com.me.osd.test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The real webapp (web.xml, struts-config.xml, JSPs, start-up listener) in an embedded Jetty, once
 * per test JVM, and plain HTTP calls to it as a signed-in user.
 */
public class WebApp {
	/**
	 * Shared by every test class in the JVM; it stays null until the first start, and that null is
	 * what start checks.
	 */
	private static Server server;
	private static int port;

	/**
	 * Holds one exchange; body is empty when the connection offered no stream to read.
	 */
	public static class Response {
		public int status;
		public String body;
	}

	/**
	 * Being synchronized with the null check means concurrent first callers start only one server.
	 */
	public static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		// Port 0 lets the OS pick a free port, which is read back from the connector after start.
		server = new Server(0);
		server.addBean(new HashLoginService("OSD", "stubs/realm.properties"));
		// Inserting annotation scanning ahead of the jetty-web.xml step makes the context also
		// find annotated servlet classes and initializers.
		Configuration.ClassList.setServerDefault(server).addBefore("org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
				"org.eclipse.jetty.annotations.AnnotationConfiguration");
		WebAppContext context = new WebAppContext("src/main/webapp", "/");
		// Parent-first class loading lets the tests read the same singletons and static state that
		// the webapp's requests change.
		context.setParentLoaderPriority(true);
		context.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern",
				".*/apache-jsp-[^/]*\\.jar$|.*/javax-websocket-server-impl-[^/]*\\.jar$|.*/classes/.*");
		server.setHandler(context);
		server.start();
		// The server has a single connector here, so index 0 gives its actual port.
		port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				server.stop();
			} catch (Exception e) {
			}
		}));
	}

	public static int port() {
		return port;
	}

	/**
	 * pathAndQuery is appended right after host and port, so it must start with a slash.
	 */
	public static Response get(String user, String pathAndQuery) throws Exception {
		return call(user, "GET", pathAndQuery, null);
	}

	/** Posts the name/value pairs form-encoded. */
	public static Response post(String user, String path, String... nameValues) throws Exception {
		StringBuilder form = new StringBuilder();
		// The names and values are taken as pairs, and a trailing unpaired name is dropped: for
		// ("a", "1", "b") the body is just a=1.
		for (int i = 0; i + 1 < nameValues.length; i += 2) {
			form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(nameValues[i], "UTF-8")).append('=')
					.append(URLEncoder.encode(nameValues[i + 1], "UTF-8"));
		}
		return call(user, "POST", path, form.toString());
	}

	public static Response call(String user, String method, String pathAndQuery, String body) throws Exception {
		start();
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + pathAndQuery).openConnection();
		connection.setRequestMethod(method);
		if (user != null) {
			connection.setRequestProperty("Authorization", "Basic "
					+ Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
		}
		// A null body means nothing is written, which is how get sends a plain GET.
		if (body != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		Response response = new Response();
		response.status = connection.getResponseCode();
		// HttpURLConnection throws from getInputStream on error statuses, so the error stream is
		// read instead, and it may be null.
		InputStream in = response.status < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (in != null) {
			try (InputStream input = in) {
				input.transferTo(bytes);
			}
		}
		response.body = bytes.toString("UTF-8");
		return response;
	}
}
