/*
 * Builds java.net.http request builders for AWS endpoints and, when credentials are given, signs
 * them with Signature Version 4. The three public entry points each fix a method, headers and body
 * shape, then hand off to build. build resolves the URL through AwsCredentialsManager, adds host,
 * x-amz-date and any session token to one sorted, lower-case-keyed map, and only then asks
 * authorization to sign that map. authorization hashes a canonical request built from the same map
 * and derives the signing key by chaining HMAC-SHA256 over the scope parts. canonicalQuery
 * supplies the sorted, percent-encoded query or form body both for the URL and for the signature,
 * so the two match byte for byte.
 */
package org.evdevia.http.aws.auth;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HexFormat;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.evdevia.http.aws.AwsCredentials;
import org.evdevia.http.aws.AwsCredentialsManager;

/**
 * Builds requests signed with AWS Signature Version 4. The URL is AwsCredentialsManager's endpoint
 * URL for the host, and the signed host is that URL's authority, as java.net.http sends it. Null
 * credentials give the same request unsigned.
 */
public final class AmazonRequestSignatureV4Utils {
	/**
	 * The x-amz-date layout, always in UTC; its first eight characters are the date that
	 * authorization puts at the start of the credential scope.
	 */
	private static final DateTimeFormatter AMZ_DATE = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC);

	private AmazonRequestSignatureV4Utils() {
	}

	/**
	 * POST of a JSON body to an X-Amz-Target operation, e.g. "TrentService.Encrypt".
	 */
	public static HttpRequest.Builder amzJsonCall(String host, String path, String amzTarget, String json, AwsCredentials credentials,
			String service) {
		// A TreeMap keeps header names sorted, which is the order authorization joins them in; the
		// map compares case-sensitively, so names must already be lower case.
		final SortedMap<String, String> headers = new TreeMap<>();
		headers.put("content-type", "application/x-amz-json-1.1");
		headers.put("x-amz-target", amzTarget);
		return build("POST", host, path, "", headers, json, credentials, service);
	}

	/**
	 * GET with params as the query string.
	 */
	public static HttpRequest.Builder get(String host, String path, Map<String, String> params, AwsCredentials credentials, String service) {
		// For GET, the URL query and the signed query are the same string, and the signed body
		// hash is that of the empty string.
		return build("GET", host, path, canonicalQuery(params), new TreeMap<>(), "", credentials, service);
	}

	/**
	 * POST with params as a URL-encoded form body.
	 */
	public static HttpRequest.Builder postForm(String host, String path, Map<String, String> params, AwsCredentials credentials,
			String service) {
		final SortedMap<String, String> headers = new TreeMap<>();
		headers.put("content-type", "application/x-www-form-urlencoded; charset=utf-8");
		// The form body uses the same encoding as a canonical query, while the URL query stays
		// empty.
		return build("POST", host, path, "", headers, canonicalQuery(params), credentials, service);
	}

	private static HttpRequest.Builder build(String method, String host, String path, String query, SortedMap<String, String> headers,
			String body, AwsCredentials credentials, String service) {
		// path is appended to the URL and signed exactly as given, so it must already be in
		// canonical form; the query is added only when it is non-empty.
		final URI uri = URI.create(AwsCredentialsManager.getEndpointUrl(host) + path + (query.isEmpty() ? "" : "?" + query));
		if (credentials != null) {
			// Host, date and token go into the map before signing so that authorization counts
			// them among the signed headers; the date is taken once, so the value signed is the
			// value sent.
			headers.put("host", uri.getRawAuthority());
			headers.put("x-amz-date", AMZ_DATE.format(Instant.now()));
			// aws_session_token wins when both token fields are set.
			final String token = credentials.aws_session_token != null ? credentials.aws_session_token : credentials.aws_security_token;
			if (token != null)
				headers.put("x-amz-security-token", token);
			// Computed last, so the signature covers every header put above.
			headers.put("authorization", authorization(method, path, query, headers, body, credentials, service));
		}
		final HttpRequest.Builder builder = HttpRequest.newBuilder(uri).method(method,
				"GET".equals(method) ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		// java.net.http sets Host itself, from the URI's authority.
		headers.forEach((k, v) -> {
			// Adding host through builder.header would be refused, because java.net.http treats it
			// as a restricted header.
			if (!"host".equals(k))
				builder.header(k, v);
		});
		return builder;
	}

	/**
	 * The Authorization value for a request whose headers to sign, x-amz-date among them, are
	 * given in lower case; an "authorization" entry is left out.
	 */
	public static String authorization(String method, String path, String canonicalQuery, SortedMap<String, String> headers, String body,
			AwsCredentials credentials, String service) {
		// Copied so that dropping authorization does not change the caller's map; x-amz-date must
		// be present, or the substring below fails on null.
		final SortedMap<String, String> signed = new TreeMap<>(headers);
		signed.remove("authorization");
		final String amzDate = signed.get("x-amz-date");
		// The scope is DATE/region/service/aws4_request; for example, region eu-west-1 with
		// service sts gives DATE/eu-west-1/sts/aws4_request.
		final String scope = amzDate.substring(0, 8) + "/" + credentials.region + "/" + service + "/aws4_request";
		final String signedHeaders = String.join(";", signed.keySet());
		// The lines, in order, are: method, path, query, one name:value line per header, an empty
		// line, the joined names, and the hex SHA-256 of the body. Header values are stripped only
		// at both ends.
		final String canonicalRequest = method + "\n" + path + "\n" + canonicalQuery + "\n"
				+ signed.entrySet().stream().map(e -> e.getKey() + ":" + e.getValue().strip() + "\n").collect(Collectors.joining()) + "\n"
				+ signedHeaders + "\n" + sha256Hex(body);
		final String stringToSign = "AWS4-HMAC-SHA256\n" + amzDate + "\n" + scope + "\n" + sha256Hex(canonicalRequest);
		// The key starts as AWS4 plus the secret and is then HMACed with date, region, service and
		// aws4_request, in that order.
		byte[] key = ("AWS4" + credentials.aws_secret_access_key).getBytes(StandardCharsets.UTF_8);
		for (String part : scope.split("/"))
			key = hmac(key, part);
		return "AWS4-HMAC-SHA256 Credential=" + credentials.aws_access_key_id + "/" + scope + ", SignedHeaders=" + signedHeaders
				+ ", Signature=" + HexFormat.of().formatHex(hmac(key, stringToSign));
	}

	/**
	 * Names and values URI-encoded, keeping only RFC 3986's unreserved characters, sorted by name.
	 */
	public static String canonicalQuery(Map<String, String> params) {
		// The TreeMap sorts the raw names case-sensitively, so A sorts before a; a null name or
		// value makes the encoder fail.
		return new TreeMap<>(params).entrySet().stream().map(e -> uriEncode(e.getKey()) + "=" + uriEncode(e.getValue()))
				.collect(Collectors.joining("&"));
	}

	private static String uriEncode(String s) {
		// URLEncoder does form encoding, so three fixes follow: a space it wrote as + becomes %20,
		// the * it left alone becomes %2A, and the ~ it escaped is restored. A literal + was
		// already %2B, so the first replace only touches spaces. For example, x y/~* becomes
		// x%20y%2F~%2A.
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	private static String sha256Hex(String s) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			// Every Java platform must provide SHA-256, so this is not expected to be reached.
			throw new IllegalStateException(e);
		}
	}

	private static byte[] hmac(byte[] key, String data) {
		try {
			final Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, "HmacSHA256"));
			return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
		} catch (GeneralSecurityException e) {
			// Every Java platform must provide HmacSHA256, so this is not expected to be reached.
			throw new IllegalStateException(e);
		}
	}
}
