// Stand-in for the maker's module org.evdevia.util.http, which can't be had: only the members this project calls.
package org.evdevia.util.http;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class UrlHelper {
	private UrlHelper() {
	}

	/**
	 * Adds name=value (both URL-encoded) with '?' or '&', ahead of any '#' fragment.
	 */
	public static String appendQueryParameterToUrl(String url, String name, String value) {
		final int hash = url.indexOf('#');
		final String base = hash < 0 ? url : url.substring(0, hash);
		final String param = URLEncoder.encode(name, StandardCharsets.UTF_8) + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8);
		return base + (base.indexOf('?') < 0 ? "?" : "&") + param + (hash < 0 ? "" : url.substring(hash));
	}

	/**
	 * The decoded value of the first parameter called name in the query string, or null.
	 */
	public static String getStringParameter(String query, String name) {
		if (query == null)
			return null;
		for (String pair : query.split("&")) {
			final int eq = pair.indexOf('=');
			final String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			if (key.equals(name))
				return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
		}
		return null;
	}
}
