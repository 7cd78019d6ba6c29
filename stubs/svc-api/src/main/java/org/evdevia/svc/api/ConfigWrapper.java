// Stand-in for the maker's module org.evdevia.svc.api, which can't be had: only the members this project calls.
package org.evdevia.svc.api;

import java.util.Map;

/**
 * One configuration's values; a missing key gives the default.
 */
public class ConfigWrapper {
	private final Map<String, String> values;

	public ConfigWrapper(Map<String, String> values) {
		this.values = Map.copyOf(values);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		final String v = values.get(key);
		return v == null ? defaultValue : Boolean.parseBoolean(v.strip());
	}

	public int getInt(String key, int defaultValue) {
		final String v = values.get(key);
		return v == null ? defaultValue : Integer.parseInt(v.strip());
	}
}
