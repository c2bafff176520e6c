/*
 * Checks through real HTTP requests that the cj:add JSP tag adds entries which the filter then
 * serves, and that a false cond adds nothing.
 */
package com.cj.redirect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

public class AddRedirectionTagTest {
	@Rule public Webapp web = new Webapp();

	@Test
	public void examplePageAddsAnEntryThatTheFilterServes() throws Exception {
		web.start("/app");
		// This request comes before add.jsp runs, so the 404 shows that the entry comes from that
		// page.
		assertTrue(web.get("/app/moved.html").startsWith("404 "));
		assertTrue(web.get("/app/add.jsp").startsWith("200 "));
		assertTrue(web.get("/app/moved.html").contains("<h1>New page</h1>"));
	}

	@Test
	public void condFalseAddsNothingAndTheNextTagStartsAfresh() throws Exception {
		web.write("tags.jsp", "<%@ taglib uri=\"urn:com.cj.redirect\" prefix=\"cj\" %>\n"
				+ "<cj:add url=\"/skipped\" cond=\"false\">/new.html</cj:add>\n"
				+ "<cj:add url=\"/empty\"/>\n"
				+ "<cj:add url=\"/kept\">\n  https://example.org/<%= \"kept\" %>\n</cj:add>\n");
		web.start("/");
		assertTrue(web.get("/tags.jsp").startsWith("200 "));
		assertTrue(web.get("/skipped").startsWith("404 "));
		// The body's whitespace is expected to be trimmed, and the expression evaluated, before
		// the entry is stored, which gives this exact Location.
		assertEquals("302 https://example.org/kept", web.get("/kept"));
	}
}
