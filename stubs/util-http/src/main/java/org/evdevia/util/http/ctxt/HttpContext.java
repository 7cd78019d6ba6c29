// Stand-in for the maker's module org.evdevia.util.http, which can't be had: only the members this project calls.
package org.evdevia.util.http.ctxt;

/**
 * The web context a servlet runs in, as far as this project asks it.
 */
public interface HttpContext {
	/**
	 * The MIME type for a file name, or null when unknown.
	 */
	String getMimeType(String path);
}
