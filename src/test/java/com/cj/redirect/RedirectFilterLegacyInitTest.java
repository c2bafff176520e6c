/*
 * Drives RedirectFilter by hand, without a container, through its legacy setFilterConfig entry
 * point, using a FilterConfig whose one parameter, config, points at a temporary map file. The
 * first filter in the class loader keeps the config and loads the map, while a second filter given
 * the same config keeps nothing.
 */
package com.cj.redirect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs in a JVM of its own (see the surefire settings), so no init has run in its class loader. */
public class RedirectFilterLegacyInitTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void onlyTheFirstSetFilterConfigActs() throws Exception {
		File map = tmp.newFile();
		Files.write(map.toPath(), "/old = /new\n".getBytes());
		ServletContext sc = new ServletContextHandler().getServletContext();
		// Only the parameter named config is answered, and any other name gives null.
		FilterConfig config = new FilterConfig() {
			public String getFilterName() { return "Redirector"; }
			public ServletContext getServletContext() { return sc; }
			public String getInitParameter(String name) { return "config".equals(name) ? map.getPath() : null; }
			public Enumeration<String> getInitParameterNames() { return Collections.enumeration(Collections.singleton("config")); }
		};
		RedirectFilter first = new RedirectFilter();
		first.setFilterConfig(config);
		assertSame(config, first.getFilterConfig());
		assertEquals("/new", first.getRedirection("/old"));

		RedirectFilter second = new RedirectFilter();
		second.setFilterConfig(config);
		// This is null because an earlier call has already acted in this class loader.
		assertNull(second.getFilterConfig());
	}
}
