/*
 * Writes Maps, Lists and scalars as JSON text and reads typed values back out of parsed maps.
 * encodeValue dispatches recursively into encodeObject and encodeArray, and writes
 * JsonStringEncodable values such as AwsSecret as strings via toJsonString. The getters return
 * null for a null map or a missing key, and log a warning and return null when the value has the
 * wrong type. The path variants walk dotted keys through nested maps with subObject before reading
 * the last key.
 */
package org.evdevia.http.aws;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

public abstract class JsonHelper {
	private static final Logger log = Logger.getLogger(JsonHelper.class.getName());

	/**
	 * Scans for the first char needing an escape and returns the input itself when there is none;
	 * otherwise the clean prefix is copied once.
	 */
	public static final String escapeJsonString(String s) {
		int i;

		for (i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c < 32 || c == '"' || c == '\\')
				break;
		}
		if (i == s.length())
			return s;

		StringBuilder sb = new StringBuilder((5 * s.length() + 3) / 4);
		sb.append(s, 0, i);
		while (i < s.length()) {
			char c = s.charAt(i++);
			// Chars from 32 upward, non-ASCII included, are kept; only quote and backslash gain a
			// backslash.
			if (c >= 32) {
				if (c == '"' || c == '\\')
					sb.append('\\');
				sb.append(c);
				continue;
			}
			if (c == '\n') {
				sb.append("\\n");
			} else if (c == '\r') {
				sb.append("\\r");
			} else if (c == '\t') {
				sb.append("\\t");
			} else {
				sb.append(String.format(Locale.ENGLISH, "\\u%04X", (int) c));
			}
		}
		return sb.toString();
	}

	public static void encodeObject(StringBuilder sb, Map<String, ?> o) {
		sb.append('{');
		int i = 0;
		// Member order follows the map's iteration order.
		for (Map.Entry<String, ?> e : o.entrySet()) {
			if (i > 0)
				sb.append(',');
			sb.append('"').append(escapeJsonString(e.getKey())).append("\":");
			encodeValue(sb, e.getValue());
			++i;
		}
		sb.append('}');
	}

	public static void encodeArray(StringBuilder sb, List<?> arr) {
		sb.append('[');
		int i = 0;
		for (Object v : arr) {
			if (i > 0)
				sb.append(',');
			encodeValue(sb, v);
			++i;
		}
		sb.append(']');
	}

	@SuppressWarnings("unchecked")
	public static void encodeValue(StringBuilder sb, Object v) {
		// Null, numbers and booleans are written unquoted through String.valueOf, e.g. Long 5 as 5
		// and Double 1.0 as 1.0.
		if (v == null || v instanceof Number || v instanceof Boolean)
			sb.append(String.valueOf(v));
		else if (v instanceof Map<?, ?> map)
			encodeObject(sb, (Map<String, ?>) map);
		else if (v instanceof List<?> arr)
			encodeArray(sb, arr);
		else if (v instanceof JsonStringEncodable encodable)
			sb.append('"').append(escapeJsonString(encodable.toJsonString())).append('"');
		else
			sb.append('"').append(escapeJsonString(String.valueOf(v))).append('"');
	}

	public static String encodeObject(Map<String, ?> o) {
		StringBuilder sb = new StringBuilder();
		encodeObject(sb, o);
		return sb.toString();
	}

	public static String encodeArray(List<?> arr) {
		StringBuilder sb = new StringBuilder();
		encodeArray(sb, arr);
		return sb.toString();
	}

	/**
	 * "a.b.c" walks a, then b, then reads c; the loop stops at the first empty segment, so for
	 * "a..b" the final key is ".b".
	 */
	public static String stringFromObjectPath(Map<String, ?> kv, String path) {
		int idx = 0;
		Map<String, ?> current = kv;
		int next;
		while ((next = path.indexOf('.', idx)) > idx) {
			String subKey = path.substring(idx, next);
			current = subObject(current, subKey);
			if (current == null) {
				log.warning("Subkey [" + path.substring(0, next) + "] not found for path [" + path + "], returning null");
				return null;
			}
			idx = next + 1;
		}
		String subKey = path.substring(idx);
		return stringFromObject(current, subKey);
	}

	public static Number numberFromObjectPath(Map<String, ?> kv, String path) {
		int idx = 0;
		Map<String, ?> current = kv;
		int next;
		while ((next = path.indexOf('.', idx)) > idx) {
			String subKey = path.substring(idx, next);
			current = subObject(current, subKey);
			if (current == null) {
				log.warning("Subkey [" + path.substring(0, next) + "] not found for path [" + path + "], returning null");
				return null;
			}
			idx = next + 1;
		}
		String subKey = path.substring(idx);
		return numberFromObject(current, subKey);
	}

	public static String stringFromObject(Map<String, ?> kv, String k) {
		if (kv == null)
			return null;
		Object value = kv.get(k);
		if (value == null)
			return null;
		if (value instanceof String)
			return (String) value;
		else {
			log.warning("Non-string found for key [" + k + "], returning null");
			return null;
		}
	}

	/**
	 * Only values parsed at a listed secret path are AwsSecret; a plain string there yields a
	 * warning and null.
	 */
	public static AwsSecret secretFromObject(Map<String, ?> kv, String k) {
		if (kv == null)
			return null;
		Object value = kv.get(k);
		if (value == null)
			return null;
		if (value instanceof AwsSecret)
			return (AwsSecret) value;
		else {
			log.warning("Non-secret found for key [" + k + "], returning null");
			return null;
		}
	}

	public static Number numberFromObject(Map<String, ?> kv, String k) {
		if (kv == null)
			return null;
		Object value = kv.get(k);
		if (value == null)
			return null;
		if (value instanceof Number)
			return (Number) value;
		else {
			log.warning("Non-number found for key [" + k + "], returning null");
			return null;
		}
	}

	public static Boolean booleanFromObject(Map<String, ?> kv, String k) {
		if (kv == null)
			return null;
		Object value = kv.get(k);
		if (value == null)
			return null;
		if (value instanceof Boolean)
			return (Boolean) value;
		else {
			log.warning("Non-boolean found for key [" + k + "], returning null");
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	public static Map<String, ?> subObject(Map<String, ?> kv, String k) {
		if (kv == null)
			return null;
		Object value = kv.get(k);
		if (value == null)
			return null;
		if (value instanceof Map<?, ?> ret)
			return (Map<String, ?>) ret;
		else {
			log.warning("Non-object found for key [" + k + "], returning null");
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	public static List<String> stringArray(Map<String, ?> kv, String k) {
		if (kv == null)
			return null;
		Object value = kv.get(k);
		if (value == null)
			return null;
		if (value instanceof List<?> check) {
			for (Object x : check)
				if (x != null && !(x instanceof String)) {
					log.warning("Non-string found in array for key [" + k + "], returning null");
					return null;
				}
			return (List<String>) value;
		} else {
			log.warning("Non-array found for key [" + k + "], returning null");
			return null;
		}
	}
}
