/*
 * Shared constants: the init-parameter name for the map file and the servlet-context key for the
 * map.
 */
package com.cj.redirect;

public interface Redirect_Const {
	/** Version of this particular implementation  */
	public static final String  VERSION  = "ver. 1.5";
	public static final String  CPR  = "(c) Acme Tools mailto:info@acme.example ";
	public static final String  CONFIG  = "config";
	public static final String  REDIRECTFILTER  = "cjrdrctfltr2005";
}
