// Stand-in for the maker's module org.evdevia.util.http, which can't be had: only the members this project calls.
package org.evdevia.util.http;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletResponse;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of servlets that answer with resources; adds the configured headers to each response.
 */
public abstract class AbstractResourceSerlvlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	private Map<String, String> additionalHeaders = new LinkedHashMap<>();

	/**
	 * Sets every additional header on resp; path and mimeType name what is being answered.
	 */
	protected void propagateAdditionalHeaders(HttpServletResponse resp, String path, String mimeType) {
		additionalHeaders.forEach(resp::setHeader);
	}

	public void setAdditionalHeaders(Map<String, String> additionalHeaders) {
		this.additionalHeaders = new LinkedHashMap<>(additionalHeaders);
	}
}
