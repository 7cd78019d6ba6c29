// Stand-in for the maker's module org.evdevia.util.http, which can't be had: only the members this project calls.
package org.evdevia.util.http;

import jakarta.servlet.http.HttpServletResponse;

public final class ResponseHelper {
	private ResponseHelper() {
	}

	public static void setNoCacheHeaders(HttpServletResponse resp) {
		resp.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
		resp.setHeader("Pragma", "no-cache");
		resp.setDateHeader("Expires", 0);
	}
}
