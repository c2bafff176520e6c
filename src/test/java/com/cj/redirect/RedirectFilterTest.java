/*
 * Exercises RedirectFilter in the served webapp over HTTP: which map lines count, when a target
 * forwards or gives a 302, reloading by file time, run-time edits, and how init reports its config
 * file. Each test gets a fresh copy of the webapp, so edits to the map or web.xml stay within that
 * test.
 */
package com.cj.redirect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;

public class RedirectFilterTest {
	private static final String NEW_PAGE = "<h1>New page</h1>";
	private static final String MAP = "WEB-INF/redirect.map";
	@Rule public Webapp web = new Webapp();

	@Test
	public void mappedUrisRedirectOrForwardAndOthersPassThrough() throws Exception {
		// Keys carry the context path, spaces around = are optional, and a line with an empty
		// target maps nothing.
		web.write(MAP, "#/app/c = /new.html\n\n/app/old.html = /new.html\n/app/away = https://example.org/x\n"
				+ "/app/own=http://example.org/y?a=1\n/app/nokey=\n/solo = /new.html\n");
		web.start("/app");
		assertTrue(web.get("/app/old.html").matches("(?s)200 .*" + NEW_PAGE + ".*"));
		// The request's query string is appended to a target that has none, here giving x?q=1, and
		// nothing is added when there is no query.
		assertEquals("302 https://example.org/x?q=1", web.get("/app/away?q=1"));
		assertEquals("302 https://example.org/x", web.get("/app/away"));
		// A target with its own query keeps it, and the request's q=1 is dropped.
		assertEquals("302 http://example.org/y?a=1", web.get("/app/own?q=1"));
		// skipped lines and a key without the context path map nothing: the chain answers
		assertTrue(web.get("/app/c").startsWith("404 "));
		assertTrue(web.get("/app/nokey").startsWith("404 "));
		assertTrue(web.get("/app/solo").startsWith("404 "));
		assertTrue(web.get("/app/new.html").contains(NEW_PAGE));
	}

	@Test
	public void extraLeadingSlashesAreStripped() throws Exception {
		web.start("/");
		// Both paths reduce to /old.html, which the stock map forwards to new.html.
		assertTrue(web.get("//old.html").contains(NEW_PAGE));
		assertTrue(web.get("///old.html").contains(NEW_PAGE));
	}

	@Test
	public void editedFileIsReloadedOnlyWhenItsTimeChanges() throws Exception {
		web.start("/");
		File map = web.write(MAP, "/moved = /new.html\n");
		// Moving the time 5000 ms ahead makes it differ from the time recorded at start, even if
		// the write fell in the same timestamp tick.
		long time = map.lastModified() + 5000;
		map.setLastModified(time);
		assertTrue(web.get("/moved").contains(NEW_PAGE));
		assertTrue(web.get("/old.html").startsWith("404 "));
		web.write(MAP, "/other = /new.html\n");
		// Restoring the same time hides the second write, so the earlier entries stay in force.
		map.setLastModified(time);
		assertTrue(web.get("/moved").contains(NEW_PAGE));
		assertTrue(web.get("/other").startsWith("404 "));
	}

	@Test
	public void runTimeEntriesAreServedFromTheSameMap() throws Exception {
		web.start("/");
		RedirectFilter filter = web.filter();
		filter.addRedirection("/added", "https://example.org/added");
		assertEquals("https://example.org/added", filter.getRedirection("/added"));
		assertEquals("302 https://example.org/added", web.get("/added"));
		// Removing an entry that was loaded from the file also stops the filter from serving it.
		filter.removeRedirection("/old.html");
		assertNull(filter.getRedirection("/old.html"));
		assertTrue(web.get("/old.html").startsWith("404 "));
	}

	@Test
	public void initLoadsTheConfigFileOrReportsWhyNot() throws Exception {
		File outside = web.newFile();
		Files.write(outside.toPath(), "/abs = /new.html\n".getBytes());
		String webXml = new String(Files.readAllBytes(new File(web.dir, "WEB-INF/web.xml").toPath()));
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Init messages go to System.out, so it is captured here and restored in finally.
		System.setOut(new PrintStream(printed, true));
		try {
			web.write("WEB-INF/web.xml", webXml.replace(MAP, outside.getAbsolutePath()));
			web.start("/");
			assertTrue(printed.toString().contains("Redirect filter (c) Acme Tools mailto:info@acme.example ver. 1.5"));
			assertTrue(web.get("/abs").contains(NEW_PAGE));
			// init has run in this class loader, so the legacy setFilterConfig does nothing
			RedirectFilter late = new RedirectFilter();
			late.setFilterConfig(web.filter().getFilterConfig());
			assertNull(late.getFilterConfig());
			web.stop();
			// A missing file leaves the map empty and prints a message, but the app still starts.
			web.write("WEB-INF/web.xml", webXml.replace(MAP, "WEB-INF/none.map"));
			web.start("/");
			assertTrue(web.get("/old.html").startsWith("404 "));
			assertTrue(printed.toString().contains("Redirect filter: could not read file WEB-INF/none.map"));
			web.stop();
			// Renaming the parameter leaves config unset, which is reported instead of stopping
			// the start.
			web.write("WEB-INF/web.xml", webXml.replace("<param-name>config", "<param-name>other"));
			web.start("/");
			assertTrue(web.get("/old.html").startsWith("404 "));
			assertTrue(printed.toString().contains("Redirect filter: could not get an initial parameter config"));
		} finally {
			System.setOut(out);
		}
	}
}
