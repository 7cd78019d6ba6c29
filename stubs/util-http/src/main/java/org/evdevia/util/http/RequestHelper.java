// Stand-in for the maker's module org.evdevia.util.http, which can't be had: only the members this project calls.
package org.evdevia.util.http;

import jakarta.servlet.http.HttpServletRequest;

public final class RequestHelper {
	private RequestHelper() {
	}

	/**
	 * The path info without its leading '/', or "" when there is none.
	 */
	public static String getResolvedPath(HttpServletRequest req) {
		final String pathInfo = req.getPathInfo();
		if (pathInfo == null)
			return "";
		return pathInfo.startsWith("/") ? pathInfo.substring(1) : pathInfo;
	}

	/**
	 * The URL the client asked for, with its query.
	 */
	public static String getRequestUrl(HttpServletRequest req) {
		final String query = req.getQueryString();
		return req.getRequestURL() + (query == null ? "" : "?" + query);
	}
}
