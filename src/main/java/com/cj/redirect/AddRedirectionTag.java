/*
 * Registers a redirection entry from a JSP page: the tag's trimmed body becomes the target for the
 * key given in the url attribute. The entry is stored in a Hashtable kept as a servlet-context
 * attribute under REDIRECTFILTER, the same map RedirectFilter reads on each request. The container
 * calls the setters, then doAfterBody captures the body. Then doEndTag writes the entry when cond
 * is true and resets the fields, so a reused tag instance starts with url and body empty and cond
 * true.
 */
package com.cj.redirect;

import java.util.Hashtable;

import javax.servlet.ServletContext;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;

/** <p>This class is a JSP custom tag. It inserts a redirection record into the application context.
The servlet context scope is preferred, and not the page or even session scopes. This is because the
redirection service as its name suggests would be much easier to configure globally for the application,
plus it has the filter and flat text as possible storage. All the redirected urls are referenced from the
request.getRequestURI() that never contains Http. The tag is placed into the abandoned url and its body is the real url
or another url to redirect to. The body may contain other custom tags and JSP constructs.</p>
<p>Care must be taken to not redirect to abandoned url from another abandoned url. That may result in a request loop.<br/>
The attribute "url" must always be specified. The data tags inside must always have an end tag:&lt;/cj:add&gt;.
The tag supports a "cond" attribute for conditional redirection. The default value is "true".</p>
<p>Usage:<br/>
&lt;cj:add url="whatever" [cond="true"]&gt<br/>
real url or other info optional JSP constructs<br/>
&lt;/cj:add&gt;
</p>
*/
public class AddRedirectionTag extends BodyTagSupport implements Redirect_Const {
	private PageContext pageContext;
	private Tag parent;
    private String url = null;
	private String sBody = "";
	private boolean cond = true;

	/** Setter method for the cond attribute*/
	public void setCond (boolean cond) {
		this.cond = cond;
	}

	/** Getter method for the cond attribute*/
	public boolean getCond () {
		return cond;
	}

	/** Setter method for the url attribute*/
	public void setUrl (String url) {
		this.url = url;
	}
	/** Getter method for the url attribute*/
	public String getUrl () {
		return url;
	}

	/**
	 * Captures the evaluated body once, and returning SKIP_BODY stops further passes. Surrounding
	 * whitespace is trimmed, so a body written on its own lines, such as " /new.jsp " with line
	 * breaks, is stored as "/new.jsp".
	 */
	public int doAfterBody () throws JspException {
		BodyContent bodyContent = getBodyContent();
		if (bodyContent == null)  {
			sBody = "";
		}
		else {
			sBody =  bodyContent.getString();
			// cut off whitespace
			sBody = sBody.trim();
		} //else
		// nothing to evaluate again
		return SKIP_BODY;
    }//do after body

	 public int doEndTag() throws JspException {
		ServletContext sc = this.pageContext.getServletContext();
		// Fetches the map shared with RedirectFilter, creating and publishing an empty one on
		// first use so that later tags and the filter all see the same instance.
		Hashtable ht = (Hashtable) sc.getAttribute(REDIRECTFILTER);
		// no redirection map stored yet
		if (ht == null)  {
			ht = new Hashtable();
			sc.setAttribute(REDIRECTFILTER, ht);
		} // if
		// With cond false no entry is written, but the fields are still reset below.
		if (cond) ht.put(url, sBody);
		dropData();
		// continue evaluating the rest of the page
        return EVAL_PAGE;
    }

	 public void release() {
		 dropData();
	 } // release

	/**
	 * Restores the attribute defaults so values from one tag use do not carry into the next.
	 */
	private void dropData() {
		url = null;
		sBody = "";
		cond = true;
	}// drop

	public void setPageContext(PageContext pageContext) {
		this.pageContext = pageContext;
	}

	public void setParent(Tag tag) {
		this.parent = tag;
	}

	public Tag getParent() {
		return this.parent;
	}

}//class AddRedirectionTag
