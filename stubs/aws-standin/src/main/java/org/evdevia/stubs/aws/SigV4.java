// Stand-in for AWS KMS/STS/instance metadata used for local runs and tests, not the real service.
package org.evdevia.stubs.aws;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Signature version 4 (AWS4-HMAC-SHA256), recomputed on the server side. */
final class SigV4 {
	private SigV4() {
	}

	/** The canonical request; {@code headers} gives the received values of a lower-case header name (null when absent). */
	static String canonicalRequest(String method, String rawPath, String rawQuery, String signedHeaders,
			Function<String, List<String>> headers, byte[] body) {
		StringBuilder sb = new StringBuilder(method).append('\n');
		// The raw path is used as received, but AWS normalizes the path and, for services other
		// than S3, URI-encodes each segment a second time, so a path with encoded characters can
		// sign differently here.
		sb.append(rawPath == null || rawPath.isEmpty() ? "/" : rawPath).append('\n');
		sb.append(canonicalQuery(rawQuery)).append('\n');
		for (String name : signedHeaders.split(";")) {
			List<String> values = headers.apply(name);
			List<String> cleaned = new ArrayList<>();
			if (values != null) for (String v : values) cleaned.add(v.strip().replaceAll(" +", " "));
			sb.append(name).append(':').append(String.join(",", cleaned)).append('\n');
		}
		return sb.append('\n').append(signedHeaders).append('\n').append(hex(sha256(body))).toString();
	}

	static String canonicalQuery(String rawQuery) {
		if (rawQuery == null || rawQuery.isEmpty()) return "";
		List<String[]> pairs = new ArrayList<>();
		for (String part : rawQuery.split("&")) {
			if (part.isEmpty()) continue;
			int eq = part.indexOf('=');
			String name = eq < 0 ? part : part.substring(0, eq), value = eq < 0 ? "" : part.substring(eq + 1);
			pairs.add(new String[] {uriEncode(percentDecode(name)), uriEncode(percentDecode(value))});
		}
		pairs.sort((a, b) -> a[0].equals(b[0]) ? a[1].compareTo(b[1]) : a[0].compareTo(b[0]));
		List<String> joined = new ArrayList<>();
		for (String[] p : pairs) joined.add(p[0] + "=" + p[1]);
		return String.join("&", joined);
	}

	/** Decodes %XX only; a '+' stays a '+'. */
	static String percentDecode(String s) {
		return URLDecoder.decode(s.replace("+", "%2B"), UTF_8);
	}

	/** Encodes all but the RFC 3986 unreserved characters, with upper-case hex. */
	static String uriEncode(String s) {
		StringBuilder sb = new StringBuilder();
		for (byte b : s.getBytes(UTF_8)) {
			char c = (char) (b & 0xff);
			if (c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || "-_.~".indexOf(c) >= 0) sb.append(c);
			else sb.append('%').append(String.format("%02X", b & 0xff));
		}
		return sb.toString();
	}

	static String stringToSign(String amzDate, String scope, String canonicalRequest) {
		return "AWS4-HMAC-SHA256\n" + amzDate + "\n" + scope + "\n" + hex(sha256(canonicalRequest.getBytes(UTF_8)));
	}

	/** hex(HMAC(kSigning, stringToSign)) with the key derived from secret, date, region and service. */
	static String signature(String secret, String date, String region, String service, String stringToSign) {
		byte[] key = hmac(("AWS4" + secret).getBytes(UTF_8), date);
		key = hmac(key, region);
		key = hmac(key, service);
		key = hmac(key, "aws4_request");
		return hex(hmac(key, stringToSign));
	}

	static byte[] hmac(byte[] key, String data) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, "HmacSHA256"));
			return mac.doFinal(data.getBytes(UTF_8));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	static byte[] sha256(byte[] data) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		return sb.toString();
	}
}
