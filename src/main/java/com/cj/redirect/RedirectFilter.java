/*
 * Intercepts each request and checks whether its request URI, context path included, is a key in
 * the redirection map held as a servlet-context attribute. A matching key either sends the client
 * a redirect or forwards inside the application, and other requests pass down the chain. The map
 * is loaded from a key=value flat file named by the config init parameter. initRoute runs at init
 * and again on every request, reloading only when the file's modification time changes.
 * AddRedirectionTag and the add, get and remove methods edit the same shared map, but a reload
 * replaces it entirely, dropping entries added that way.
 */
package com.cj.redirect;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** <p>This class implements javax.servlet.Filter interface. With Filters
a url can be just redirected to a specified page. This class
initially reads the parameter specifying the config file.
It looks for the file in the absolute path, or relative to Context Root otherwise.</p>
<p>Care must be taken to not redirect to abandoned url from another abandoned url. That may result in a request loop.
The web.xml deployment descriptor must contain
<pre>
 <filter>
    <description>Redirection</description>
    <filter-name>Redirector</filter-name>
    <filter-class>com.cj.redirect.RedirectFilter</filter-class>
    <init-param>
      <param-name>config</param-name>
      <param-value>c:\path-infotomapfile</param-value>
    </init-param>
 </filter>
 <filter-mapping>
    <filter-name>Redirector</filter-name>
    <url-pattern>/*</url-pattern>
 </filter-mapping>
</pre>
 </p>
*/

public class RedirectFilter implements Filter, Redirect_Const {

  private FilterConfig config;
  /**
   * Static, so it is shared by every instance in the class loader: once init or setFilterConfig
   * has run, later setFilterConfig calls do nothing.
   */
  private static boolean no_init = true;
  /**
   * Modification time of the last file loaded; starting at 0 makes the first readable file load.
   */
  private long lastDate;

  /** Initialization method. It is best implemented by the application server,
  by putting the class in and invoking through deployment descriptor.*/
  public void init(FilterConfig config) throws ServletException {
	 this.config = config;
	 no_init = false;
	 this.lastDate = 0;
	 System.out.println("Redirect filter " + CPR + VERSION);
	 initRoute(config.getServletContext());
  }

  public void destroy() {
    config = null;
  } //destroy

  public FilterConfig getFilterConfig() {
    return config;
  } //getFilterConfig

  public void setFilterConfig(FilterConfig config) {
	 if (no_init ) {
		no_init = false;
		this.config = config;
		this.lastDate = 0;

	 	System.out.println("Redirect filter " + CPR + VERSION);
	 	initRoute(config.getServletContext());
	}
  } //setFilterConfig

  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
                       throws IOException, ServletException {
    /* look up servlet context attributes for redirections */

	  String realurl = ((HttpServletRequest)request).getRequestURI();
	  ServletContext sc  = config.getServletContext();
	  // Reloads the map first, so edits to the file take effect on the next request without a
	  // restart.
	  initRoute(sc);
	  //  strip off double/triple slashes to handle OS variants
	  while (realurl.startsWith("//")) realurl = realurl.substring(1);

      Hashtable ht = (Hashtable) sc.getAttribute(REDIRECTFILTER);
	  if (ht == null)
		  chain.doFilter(request, response);
	   else {
      // Lookup is exact string matching: a URI such as "///old.jsp" has already become "/old.jsp"
      // above, but a trailing slash or a difference in case will not match.
      String url = (String)ht.get(realurl);
	  if (url == null)
		  chain.doFilter(request,response);
	  else  {
		  // A target with an http or https scheme goes to the client with the original query
		  // string appended. Any other target, such as "/new.jsp", is forwarded through the
		  // servlet context, so it must be a path within this application starting with a slash.
		  if (getRedirect(url)) {
			  String query = ((HttpServletRequest)request).getQueryString();
			  // carry the original query string over unless the target has its own
			  if (url.indexOf("?") <= 0 && query != null && query.length() > 0)
				  url = url + "?" + query;
			  ((HttpServletResponse)response).sendRedirect(url);
		  }
		   else sc.getRequestDispatcher(url).forward(request,response);
		} // else
	  } //if
  } //doFilter

  /** Filtration method to add/update a redirection. This fashion is as consistent as all the
  other servlet configuration settings and allows even dynamic addition and changing of entries at runtime.*/
  public void addRedirection(String from, String to) {
		ServletContext sc  = config.getServletContext();
		Hashtable ht = (Hashtable) sc.getAttribute(REDIRECTFILTER);
		// no redirection map stored yet
		if (ht == null)  {
			ht = new Hashtable();
			sc.setAttribute(REDIRECTFILTER, ht);
		} // if
		ht.put(from, to);
  } //addRedirection

  /** Filtration method to obtain  a redirection. This fashion is as consistent as all the
  other servlet configuration settings and allows even dynamic addition and changing of entries at runtime*/
  public String getRedirection(String from) {
	  Hashtable ht = (Hashtable) config.getServletContext().getAttribute(REDIRECTFILTER);
	  if (ht == null) return null;
	  else return (String) ht.get(from);
  } // getRedirection

  public void removeRedirection(String from) {
	  Hashtable ht = (Hashtable) config.getServletContext().getAttribute(REDIRECTFILTER);
	  if (ht == null)  return;
	  else  ht.remove(from);
  } // removeRedirection


  /** Initialising routing map from flat file specified in config.*/
  public void initRoute(ServletContext sc) {
     String cfg = config.getInitParameter(CONFIG);
	 if (cfg == null) {
		System.out.println("Redirect filter: could not get an initial parameter " + CONFIG);
		return;
	  }
	 File flCfg = lookupFile(sc, cfg);

	 if (flCfg == null)  {
		 System.out.println("Redirect filter: could not read file " + cfg);
		 return;
	 }
	 if ((flCfg.isFile()) && (flCfg.canRead()))  {
		// An unchanged timestamp means the current map still reflects the file, so the file is not
		// read again.
		if (flCfg.lastModified() == lastDate) return;
		Hashtable ht = readFile(sc, cfg);
		lastDate = flCfg.lastModified();
		sc.setAttribute(REDIRECTFILTER, ht);
	 } else 	System.out.println("Redirect filter: could not read file " + cfg);
  }//initRoute


  private boolean getRedirect(String s)  {
	  int pos = s.indexOf(":");
	 // proto://..../... semantics
	 if (pos<=0) return false;
	 else {
		 s = s.substring(0,pos).toUpperCase();
		 if (s.startsWith("HTTP")) return true;
	    // SERVER SIDE FWD iff url to call starts with slash or does not starts with hyper protocol
		else return false;
	 } // else
  }//getRedirect


  /** Creates a map of Strings like param=value, pairs, skipping empty lines. Finds the file in the Context Home
    directory or through the absolute path.*/
  private Hashtable readFile(ServletContext sc, String file) {
		Hashtable ht = new Hashtable();
		try {
			// Resolves the path the same way initRoute did; any exception while opening or reading
			// ends loading and returns the entries parsed so far.
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(lookupFile(sc, file))));
			String str = "";
			while ((str=br.readLine()) != null) {
				// skip empty strings
				str = str.trim();
				if (str.length()>0)  {
					int posEq = str.indexOf("=");
					// Accepts only lines with a non-empty key and value that are not # or //
					// comments: "a = b" stores a mapped to b, while "a=", "=b" and "#a=b" are
					// skipped. A later duplicate key overwrites an earlier one.
					if ((posEq>0) && (posEq<(str.length()-1)) && (str.charAt(0) != '#') && (!str.startsWith("//")))
						ht.put(str.substring(0, posEq).trim(), str.substring(posEq+1).trim());
				}//if
			}//while
			br.close();
		}// try
		catch (Exception e) {
			return ht;
		}//exce.
	  return ht;
	}//readFile


	 /** Returns the file object to process filters. If absolute path is not specified then
		 tries to obtain this file from the current Context Root*/
	 private File lookupFile(ServletContext sc, String file)  {
	   // An absolute path is used as is; any other path is taken relative to the directory the
	   // container reports for the context root.
	   File retval = new File(file);
	   if (retval.isAbsolute()) return retval;
	   retval = new File(sc.getRealPath("/"), file);
	   return retval;
	  } // lookupFile

}
