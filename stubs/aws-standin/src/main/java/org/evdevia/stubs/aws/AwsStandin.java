// Stand-in for AWS KMS/STS/instance metadata used for local runs and tests, not the real service.
package org.evdevia.stubs.aws;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * KMS (JSON 1.1 protocol, SigV4-checked), STS AssumeRoleWithWebIdentity (query protocol) and IMDSv2 on one
 * loopback HTTP server.
 */
public final class AwsStandin {
	static final SecureRandom RANDOM = new SecureRandom();
	private static final String KMS_JSON = "application/x-amz-json-1.1", TEXT = "text/plain";
	private static final String USAGE = "usage: java org.evdevia.stubs.aws.AwsStandin PORT CREDENTIALS_FILE REGION ROLE KEY...\n"
			+ "  PORT 0 = any free port; KEY = SYMMETRIC_DEFAULT | RSA_2048 | NAME=SPEC (adds alias/NAME)";

	/** An error answered with an HTTP status and an error code. */
	static final class Fault extends RuntimeException {
		final int status;
		final String code;

		Fault(int status, String code, String message) {
			super(message);
			this.status = status;
			this.code = code;
		}
	}

	/** Someone who may sign KMS calls; {@code token} and {@code expires} are set for issued temporary credentials. */
	record Account(String secret, String token, Instant expires) {
	}

	record Issued(String accessKeyId, String secret, String token, Instant issued, Instant expires) {
	}

	private record Reply(int status, String type, String body) {
	}

	private final String region, role, accountId;
	private final Map<String, Account> accounts = new ConcurrentHashMap<>();
	private final Map<String, Instant> metadataTokens = new ConcurrentHashMap<>();
	private final Kms kms;
	private final HttpServer server;
	private final ExecutorService executor;

	private AwsStandin(int port, Map<String, Account> known, String region, String role, List<String> keys) throws IOException {
		if (port < 0 || port > 65535 || region.isBlank() || role.isBlank() || role.contains("/")) throw new IllegalArgumentException("bad port, region or role");
		this.region = region;
		this.role = role;
		accounts.putAll(known);
		// A stable 12-digit account id: derived from the first access key id.
		byte[] hash = SigV4.sha256(known.keySet().iterator().next().getBytes(UTF_8));
		accountId = String.format("%012d", new BigInteger(1, hash).mod(BigInteger.TEN.pow(12)));
		kms = new Kms(region, accountId, keys);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "aws-standin");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
	}

	public static AwsStandin start(int port, Path credentialsFile, String region, String role, List<String> keys) throws IOException {
		return new AwsStandin(port, readCredentials(credentialsFile), region, role, keys);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public List<String> keyIds() {
		return kms.keys.stream().map(Kms.Key::id).toList();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) {
		AwsStandin s = null;
		try {
			if (args.length < 5 || !Files.isReadable(Path.of(args[1]))) throw new IllegalArgumentException("missing arguments or unreadable credentials file");
			s = start(Integer.parseInt(args[0]), Path.of(args[1]), args[2], args[3], List.of(args).subList(4, args.length));
		} catch (IllegalArgumentException e) {
			System.err.println("aws-standin: " + e.getMessage() + "\n" + USAGE);
			System.exit(2);
		} catch (IOException e) {
			System.err.println("aws-standin: " + e);
			System.exit(1);
		}
		System.out.println("port " + s.port());
		for (Kms.Key k : s.kms.keys) System.out.println("key " + k.id() + " " + k.spec() + (k.alias() == null ? "" : " " + k.alias()));
		System.out.flush();
	}

	/** Reads an INI credentials file; every section must hold an access key id and a secret. */
	static Map<String, Account> readCredentials(Path file) throws IOException {
		Map<String, Map<String, String>> sections = new LinkedHashMap<>();
		Map<String, String> current = null;
		for (String raw : Files.readAllLines(file, UTF_8)) {
			String line = raw.strip();
			if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) continue;
			if (line.startsWith("[") && line.endsWith("]")) {
				sections.put(line.substring(1, line.length() - 1).strip(), current = new HashMap<>());
				continue;
			}
			int eq = line.indexOf('=');
			if (current == null || eq < 0) throw new IllegalArgumentException(file + ": cannot read line: " + raw);
			current.put(line.substring(0, eq).strip().toLowerCase(Locale.ROOT), line.substring(eq + 1).strip());
		}
		Map<String, Account> result = new LinkedHashMap<>();
		sections.forEach((name, values) -> {
			String id = values.get("aws_access_key_id"), secret = values.get("aws_secret_access_key");
			if (id == null || id.isEmpty() || secret == null || secret.isEmpty()) throw new IllegalArgumentException(file + ": [" + name + "] lacks aws_access_key_id or aws_secret_access_key");
			result.put(id, new Account(secret, values.get("aws_session_token"), null));
		});
		if (result.isEmpty()) throw new IllegalArgumentException(file + ": no accounts");
		return result;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			String path = ex.getRequestURI().getRawPath();
			Reply r;
			try {
				if (path.startsWith("/latest/")) r = metadata(ex, path);
				else if (path.isEmpty() || path.equals("/")) r = root(ex, body);
				else r = new Reply(404, TEXT, "Not Found");
			} catch (RuntimeException e) {
				e.printStackTrace();
				r = new Reply(500, TEXT, "Internal error: " + e);
			}
			byte[] out = r.body.getBytes(UTF_8);
			ex.getResponseHeaders().set("Content-Type", r.type);
			ex.sendResponseHeaders(r.status, out.length == 0 ? -1 : out.length);
			if (out.length > 0) ex.getResponseBody().write(out);
		} finally {
			ex.close();
		}
	}

	/** {@code /}: KMS when X-Amz-Target is set (or no Action is given to a POST), otherwise STS. */
	private Reply root(HttpExchange ex, byte[] body) {
		Headers h = ex.getRequestHeaders();
		boolean post = ex.getRequestMethod().equals("POST");
		if (post && h.containsKey("X-Amz-Target")) return kms(ex, body);
		Map<String, String> params = form(ex.getRequestURI().getRawQuery());
		String type = String.valueOf(h.getFirst("Content-Type")).toLowerCase(Locale.ROOT);
		if (post && type.startsWith("application/x-www-form-urlencoded")) params.putAll(form(new String(body, UTF_8)));
		return !post || params.containsKey("Action") ? sts(h, params) : kms(ex, body);
	}

	private static Map<String, String> form(String encoded) {
		Map<String, String> params = new HashMap<>();
		if (encoded == null) return params;
		for (String part : encoded.split("&")) {
			int eq = part.indexOf('=');
			if (!part.isEmpty()) params.put(URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), UTF_8), eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), UTF_8));
		}
		return params;
	}

	// ---- KMS ----

	private Reply kms(HttpExchange ex, byte[] body) {
		ex.getResponseHeaders().set("x-amzn-RequestId", UUID.randomUUID().toString());
		try {
			authenticate(ex, body);
			String target = String.valueOf(ex.getRequestHeaders().getFirst("X-Amz-Target"));
			String operation = target.startsWith("TrentService.") ? target.substring("TrentService.".length()) : "";
			if (!Kms.OPERATIONS.contains(operation)) throw new Fault(400, "UnknownOperationException", "Unknown target " + target);
			Object in;
			try {
				in = Json.parse(new String(body, UTF_8));
			} catch (IllegalArgumentException e) {
				throw new Fault(400, "SerializationException", e.getMessage());
			}
			if (!(in instanceof Map<?, ?>)) throw new Fault(400, "SerializationException", "The body must be a JSON object");
			@SuppressWarnings("unchecked")
			Map<String, Object> request = (Map<String, Object>) in;
			return new Reply(200, KMS_JSON, Json.write(kms.call(operation, request)));
		} catch (Fault f) {
			return new Reply(f.status, KMS_JSON, Json.write(Json.obj("__type", f.code, "message", f.getMessage())));
		}
	}

	/** Checks the SigV4 Authorization header against the known and issued accounts. */
	private void authenticate(HttpExchange ex, byte[] body) {
		Headers h = ex.getRequestHeaders();
		String auth = h.getFirst("Authorization");
		if (auth == null || auth.isBlank()) throw new Fault(400, "MissingAuthenticationTokenException", "Missing Authentication Token");
		Map<String, String> parts = new HashMap<>();
		auth = auth.strip();
		if (auth.startsWith("AWS4-HMAC-SHA256 ")) {
			for (String p : auth.substring(17).split(",")) {
				int eq = p.indexOf('=');
				if (eq > 0) parts.put(p.substring(0, eq).strip(), p.substring(eq + 1).strip());
			}
		}
		String[] scope = parts.getOrDefault("Credential", "").split("/");
		String signedHeaders = parts.get("SignedHeaders"), signature = parts.get("Signature"), amzDate = h.getFirst("X-Amz-Date");
		if (scope.length != 5 || !scope[4].equals("aws4_request") || signedHeaders == null || signature == null || amzDate == null || !amzDate.matches("\\d{8}T\\d{6}Z"))
			throw new Fault(400, "IncompleteSignatureException", "Authorization must be AWS4-HMAC-SHA256 with Credential, SignedHeaders and Signature, and X-Amz-Date is required");
		Account a = accounts.get(scope[0]);
		if (a == null || a.token != null && !a.token.equals(h.getFirst("X-Amz-Security-Token")))
			throw new Fault(400, "UnrecognizedClientException", "The security token included in the request is invalid.");
		if (a.expires != null && a.expires.isBefore(Instant.now())) {
			accounts.remove(scope[0]);
			throw new Fault(400, "ExpiredTokenException", "The security token included in the request is expired");
		}
		if (!scope[1].equals(amzDate.substring(0, 8)) || !scope[2].equals(region) || !scope[3].equals("kms"))
			throw new Fault(400, "InvalidSignatureException", "Credential scope " + String.join("/", scope) + " does not match date " + amzDate + ", region " + region + " and service kms");
		String canonical = SigV4.canonicalRequest(ex.getRequestMethod(), ex.getRequestURI().getRawPath(), ex.getRequestURI().getRawQuery(), signedHeaders, h::get, body);
		String expected = SigV4.signature(a.secret, scope[1], scope[2], scope[3], SigV4.stringToSign(amzDate, String.join("/", scope[1], scope[2], scope[3], scope[4]), canonical));
		if (!MessageDigest.isEqual(expected.getBytes(UTF_8), signature.toLowerCase(Locale.ROOT).getBytes(UTF_8)))
			throw new Fault(400, "InvalidSignatureException", "The request signature we calculated does not match the signature you provided.");
	}

	// ---- STS ----

	private Reply sts(Headers h, Map<String, String> p) {
		boolean json = String.valueOf(h.getFirst("Accept")).contains("application/json");
		String requestId = UUID.randomUUID().toString();
		try {
			String action = p.get("Action");
			if (action == null) throw new Fault(400, "MissingAction", "No Action given");
			if (!action.equals("AssumeRoleWithWebIdentity")) throw new Fault(400, "InvalidAction", "Could not find operation " + action);
			String roleArn = p.get("RoleArn"), session = p.get("RoleSessionName"), token = p.get("WebIdentityToken");
			if (roleArn == null || !roleArn.matches("arn:[^:]+:iam::[^:]*:role/.+")) throw new Fault(400, "ValidationError", "RoleArn must be an IAM role ARN");
			if (session == null || !session.matches("[\\w+=,.@-]{2,64}")) throw new Fault(400, "ValidationError", "RoleSessionName must be 2 to 64 of [\\w+=,.@-]");
			if (token == null || token.isEmpty()) throw new Fault(400, "InvalidIdentityToken", "WebIdentityToken is missing or empty");
			long seconds;
			try {
				seconds = Long.parseLong(p.getOrDefault("DurationSeconds", "3600"));
			} catch (NumberFormatException e) {
				seconds = -1;
			}
			if (seconds < 1 || seconds > 43200) throw new Fault(400, "ValidationError", "DurationSeconds must be 1 to 43200");
			Issued c = issue(Duration.ofSeconds(seconds));
			String arn = "arn:aws:sts::" + accountId + ":assumed-role/" + roleArn.substring(roleArn.lastIndexOf('/') + 1) + "/" + session;
			String roleId = "AROA" + randomAlphanumeric(17) + ":" + session;
			if (json) {
				return new Reply(200, "application/json", Json.write(Json.obj("AssumeRoleWithWebIdentityResponse", Json.obj(
						"AssumeRoleWithWebIdentityResult", Json.obj(
								"Credentials", Json.obj("AccessKeyId", c.accessKeyId, "SecretAccessKey", c.secret, "SessionToken", c.token, "Expiration", c.expires.getEpochSecond()),
								"AssumedRoleUser", Json.obj("Arn", arn, "AssumedRoleId", roleId)),
						"ResponseMetadata", Json.obj("RequestId", requestId)))));
			}
			return new Reply(200, "text/xml", "<AssumeRoleWithWebIdentityResponse xmlns=\"https://sts.amazonaws.com/doc/2011-06-15/\">"
					+ "<AssumeRoleWithWebIdentityResult><Credentials><AccessKeyId>" + c.accessKeyId + "</AccessKeyId><SecretAccessKey>" + xml(c.secret)
					+ "</SecretAccessKey><SessionToken>" + xml(c.token) + "</SessionToken><Expiration>" + c.expires + "</Expiration></Credentials>"
					+ "<AssumedRoleUser><Arn>" + xml(arn) + "</Arn><AssumedRoleId>" + xml(roleId) + "</AssumedRoleId></AssumedRoleUser>"
					+ "</AssumeRoleWithWebIdentityResult><ResponseMetadata><RequestId>" + requestId + "</RequestId></ResponseMetadata></AssumeRoleWithWebIdentityResponse>");
		} catch (Fault f) {
			if (json) return new Reply(f.status, "application/json", Json.write(Json.obj("Error", Json.obj("Code", f.code, "Message", f.getMessage(), "Type", "Sender"), "RequestId", requestId)));
			return new Reply(f.status, "text/xml", "<ErrorResponse xmlns=\"https://sts.amazonaws.com/doc/2011-06-15/\"><Error><Type>Sender</Type><Code>" + f.code
					+ "</Code><Message>" + xml(f.getMessage()) + "</Message></Error><RequestId>" + requestId + "</RequestId></ErrorResponse>");
		}
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** Issues temporary credentials that KMS accepts until they expire. */
	private Issued issue(Duration validity) {
		Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
		accounts.values().removeIf(a -> a.expires != null && a.expires.isBefore(now));
		byte[] secret = new byte[30], token = new byte[120];
		RANDOM.nextBytes(secret);
		RANDOM.nextBytes(token);
		Issued c = new Issued("ASIA" + randomAlphanumeric(16), Base64.getEncoder().encodeToString(secret), Base64.getEncoder().encodeToString(token), now, now.plus(validity));
		accounts.put(c.accessKeyId, new Account(c.secret, c.token, c.expires));
		return c;
	}

	private static String randomAlphanumeric(int n) {
		String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
		return sb.toString();
	}

	// ---- instance metadata (IMDSv2) ----

	private Reply metadata(HttpExchange ex, String path) {
		Headers h = ex.getRequestHeaders();
		String method = ex.getRequestMethod();
		Instant now = Instant.now();
		if (path.equals("/latest/api/token")) {
			if (!method.equals("PUT")) return new Reply(405, TEXT, "Method Not Allowed");
			String ttlHeader = String.valueOf(h.getFirst("X-aws-ec2-metadata-token-ttl-seconds")).strip();
			int ttl = ttlHeader.matches("\\d{1,5}") ? Integer.parseInt(ttlHeader) : 0;
			if (ttl < 1 || ttl > 21600) return new Reply(400, TEXT, "Bad Request");
			metadataTokens.values().removeIf(e -> e.isBefore(now));
			byte[] raw = new byte[40];
			RANDOM.nextBytes(raw);
			String token = Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
			metadataTokens.put(token, now.plusSeconds(ttl));
			ex.getResponseHeaders().set("X-aws-ec2-metadata-token-ttl-seconds", String.valueOf(ttl));
			return new Reply(200, TEXT, token);
		}
		if (!method.equals("GET")) return new Reply(405, TEXT, "Method Not Allowed");
		String token = h.getFirst("X-aws-ec2-metadata-token");
		Instant expires = token == null ? null : metadataTokens.get(token);
		if (expires == null || expires.isBefore(now)) return new Reply(401, TEXT, "Unauthorized");
		String credentials = "/latest/meta-data/iam/security-credentials";
		if (path.equals("/latest/meta-data/placement/region")) return new Reply(200, TEXT, region);
		if (path.equals(credentials) || path.equals(credentials + "/")) return new Reply(200, TEXT, role);
		if (!path.equals(credentials + "/" + role)) return new Reply(404, TEXT, "Not Found");
		Issued c = issue(Duration.ofHours(6));
		return new Reply(200, TEXT, Json.write(Json.obj("Code", "Success", "LastUpdated", c.issued.toString(), "Type", "AWS-HMAC",
				"AccessKeyId", c.accessKeyId, "SecretAccessKey", c.secret, "Token", c.token, "Expiration", c.expires.toString())));
	}
}
