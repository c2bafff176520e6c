/*
 * Test helper: a rule that copies src/main/webapp (real web.xml, TLD, map file and pages) into a
 * temporary folder, serves it with embedded Jetty on a free loopback port, and makes plain HTTP
 * requests to it; the server stops after each test.
 */
package com.cj.redirect;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Scanner;
import java.util.stream.Stream;

import org.eclipse.jetty.server.NetworkConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.rules.TemporaryFolder;

class Webapp extends TemporaryFolder {
	File dir;
	private Server server;
	private WebAppContext context;

	@Override
	protected void before() throws Throwable {
		super.before();
		dir = newFolder("webapp");
		Path from = Paths.get("src/main/webapp");
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path p : (Iterable<Path>) paths::iterator)
				if (!Files.isDirectory(p)) {
					Path to = dir.toPath().resolve(from.relativize(p).toString());
					Files.createDirectories(to.getParent());
					Files.copy(p, to);
				}
		}
	}

	/** Writes a file of the webapp copy, relative to its root. */
	File write(String path, String text) throws Exception {
		File f = new File(dir, path);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	void start(String contextPath) throws Exception {
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		// runs Jasper's initializer, as a full container does, so that JSPs compile
		Configuration.ClassList.setServerDefault(server).addBefore(
				"org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
				"org.eclipse.jetty.annotations.AnnotationConfiguration");
		context = new WebAppContext(dir.getPath(), contextPath);
		server.setHandler(context);
		server.start();
	}

	void stop() throws Exception {
		if (server != null) server.stop();
	}

	@Override
	protected void after() {
		try {
			stop();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		super.after();
	}

	/** The filter instance that the container created from web.xml. */
	RedirectFilter filter() throws Exception {
		return (RedirectFilter) context.getServletHandler().getFilter("Redirector").getFilter();
	}

	/** Returns the status, then the Location header of a redirect or else the body. */
	String get(String path) throws Exception {
		int port = ((NetworkConnector) server.getConnectors()[0]).getLocalPort();
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		c.setInstanceFollowRedirects(false);
		int status = c.getResponseCode();
		if (c.getHeaderField("Location") != null) return status + " " + c.getHeaderField("Location");
		try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
				Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
			return status + " " + (s.hasNext() ? s.next().trim() : "");
		}
	}
}
