/*
 * Supplies AWS credentials to the process from one of three sources, chosen from environment
 * variables: a web identity token exchanged through STS, a shared credentials file, or the
 * instance metadata service. Each loader replaces the shared static credentials map and default
 * section, then returns the instant of the next reload. getCredentials stores that instant in
 * nextScan, and a null nextScan marks a reload in progress, so other callers wait on the class
 * monitor until notifyAll. The endpoint helpers build service host names, with FIPS variants for
 * the listed security services, and base URLs that honour AWS_ENDPOINT_URL.
 */
package org.evdevia.http.aws;

import java.io.FileNotFoundException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.evdevia.http.aws.sts.AwsSTSService;
import org.evdevia.http.aws.sts.STSService;

public class AwsCredentialsManager {
	private static final Logger log = Logger.getLogger(AwsCredentialsManager.class.getName());
	
	// This is quite lenient, but it is a pretty short regex.
	private static final Pattern PROFILE_RX = Pattern.compile("^[\\p{Alpha}][\\p{Alnum}_-]*$");

	/**
	 * Resolved once at class load, but the file at this path is reread on every reload, and its
	 * existence is checked again each time a source is chosen.
	 */
	private static final Path credentialsLocation;
	private static final String defaultKey;
	private static final boolean useFipsEndpoint;
	private static final Set<String> securityServices = Set.of("kms"); // TODO: What services must be covered?
	private static final String awsRegion;
	private static final String awsRoleArn;
	private static final String awsRoleSessionName;
	private static final String awsWebIdentityTokenFile;
	private static final String endpointUrl;
	private static final String metaDataEndpoint;
	
	/**
	 * Replaced as a whole by each successful load and set to null by a failed one; while it is
	 * null every lookup returns null until a later reload succeeds.
	 */
	private static Map<String,AwsCredentials> credentials;
	/**
	 * Stays null when the file has no section named defaultKey and more than one section, so
	 * default lookups then find nothing.
	 */
	private static String defaultSection;
	/**
	 * Holds the instant after which the next caller reloads; null means some thread is reloading
	 * right now. Read and written under the class monitor, apart from the first assignment in the
	 * static initializer.
	 */
	private static Instant nextScan;
	
	static {
		// An explicit AWS_SHARED_CREDENTIALS_FILE wins over the home-directory default.
		String loc = System.getenv("AWS_SHARED_CREDENTIALS_FILE");
		Path path;
		if (loc == null) {
			path = Paths.get(System.getProperty("user.home"), ".aws", "credentials");
			log.info("AWS credentials path [" + path + "] set from [~/.aws/credentials]");
		} else {
			path = Paths.get(loc);
			log.info("AWS credentials path [" + path + "] set by AWS_SHARED_CREDENTIALS_FILE");
		}
		credentialsLocation = path;

		String url = System.getenv("AWS_ENDPOINT_URL");
		// Trailing slashes are trimmed so that callers can append paths; a value ending in "//"
		// loses both slashes.
		endpointUrl = (url == null) ? null : url.replaceAll("/+$", "");
		log.info((url == null) ? "AWS service calls go to https://<endpoint host>, change it by setting [AWS_ENDPOINT_URL]."
				: "AWS service calls go to [" + endpointUrl + "] set by AWS_ENDPOINT_URL.");
		url = System.getenv("AWS_EC2_METADATA_SERVICE_ENDPOINT");
		// The metadata endpoint is trimmed the same way, because the loader appends "/latest/" to
		// it directly.
		metaDataEndpoint = (url == null) ? "http://169.254.169.254" : url.replaceAll("/+$", "");
		log.info("AWS meta-data endpoint [" + metaDataEndpoint + "]" + ((url == null) ? ", change it by setting"
				: " set by") + " [AWS_EC2_METADATA_SERVICE_ENDPOINT].");
		
		awsRegion = System.getenv("AWS_REGION");
		awsWebIdentityTokenFile = System.getenv("AWS_WEB_IDENTITY_TOKEN_FILE");
		awsRoleArn = System.getenv("AWS_ROLE_ARN");
		awsRoleSessionName = System.getenv("AWS_ROLE_SESSION_NAME");
		
		if (awsWebIdentityTokenFile == null) {
			log.info("Will not use Web Identity, because [AWS_WEB_IDENTITY_TOKEN_FILE] not set.");
		} else {
			if (awsRegion == null) {
				log.info("[AWS_WEB_IDENTITY_TOKEN_FILE] is set, but [AWS_REGION] is missing, Web Identities is not enabled.");
			}
			if (awsRoleArn == null) {
				log.info("[AWS_WEB_IDENTITY_TOKEN_FILE] is set, but [AWS_ROLE_ARN] is missing, Web Identity is not enabled.");
			}
			if (awsRoleSessionName == null) {
				log.info("[AWS_WEB_IDENTITY_TOKEN_FILE] is set, please configure [AWS_ROLE_SESSION_NAME] in order to enable Web Identity.");
			}
			
			// This is the same four-way test that loadCredentials uses to pick the web identity
			// source.
			if (awsRegion != null && awsRoleArn != null && awsRoleSessionName != null) {
				log.info("[AWS_WEB_IDENTITY_TOKEN_FILE], [AWS_REGION], [AWS_ROLE_ARN] and [AWS_ROLE_SESSION_NAME] are set, will use Web Indentity.");
			}
		}

		String profile = System.getenv("AWS_PROFILE");
		// Names the preferred section; loadCredentialsFromFile falls back to the only section when
		// this name is absent.
		defaultKey = (profile == null) ? "default" : profile;
		log.info("Using default AWS identity [" + defaultKey + "].");
		
		// parseBoolean yields true only for "true" in any case, so an unset or misspelled value
		// turns FIPS endpoints off.
		useFipsEndpoint = Boolean.parseBoolean(System.getenv("AWS_USE_FIPS_ENDPOINT"));
		if (useFipsEndpoint) {
			log.info("Will use FIPS endpoints for AWS security services " + securityServices + ".");
		} else {
			log.info("Will use non-FIPS endpoints for AWS security services " + securityServices + ".");
		}
		
		// The first load runs during class initialization, so the first use of the class blocks on
		// file, STS or network I/O.
		nextScan = loadCredentials(Instant.now());
	}
	
	private static Instant loadCredentialsFromFile(Instant now) {
		Instant nowp1m = now.plus(1, ChronoUnit.MINUTES);
		Instant next;

		try {
			log.info("Loading AWS credentials [" + credentialsLocation + "]...");
			credentials = AwsCredentials.readFromStream(Files.newInputStream(credentialsLocation, StandardOpenOption.READ));
			// A section named defaultKey wins; otherwise a file with exactly one section uses that
			// section as the default.
			defaultSection = credentials.containsKey(defaultKey) ? defaultKey : null;
			if (defaultSection == null) {
				if (credentials.size() == 1) {
					String key = credentials.keySet().iterator().next();
					log.warning("AWS credentials from [" + credentialsLocation + "] contain no [" + defaultKey
							+ "] section, using the only section [" + key + "] as default.");
					defaultSection = key;
				} else {
					log.warning("AWS credentials from [" + credentialsLocation + "] contain no [" + defaultKey
							+ "] section and multiple sections, no default section available.");
				}
			}
			
			// Starts one day ahead and keeps the earliest deadline. For example, at 10:00 a token
			// expiring at 12:00 moves next to 11:59, while a token expiring at 10:00:30 or earlier
			// sets 10:01. A later entry cannot raise it again, because the third branch needs an
			// expiry before next.
			next = now.plus(1, ChronoUnit.DAYS);
			for (var e : credentials.entrySet()) {
				AwsCredentials cred = e.getValue();
				if (cred.x_security_token_expires != null) {
					if (cred.x_security_token_expires.isBefore(now)) {
						log.warning("Credentials for [" + e.getKey() + "] have expired on [" + cred.x_security_token_expires + "], will retry in a minute.");
						next = nowp1m;
					} else if (cred.x_security_token_expires.isBefore(nowp1m)) {
						log.warning("Credentials for [" + e.getKey() + "] will expired within the next minute at [" + cred.x_security_token_expires + "], will retry in a minute.");
						next = nowp1m;
					} else if (cred.x_security_token_expires.isBefore(next)) {
						next = cred.x_security_token_expires.minus(1, ChronoUnit.MINUTES);
					}
				}
			}
			log.info("Loaded [" + credentials.size() + "] AWS credentials from [" + credentialsLocation
					+ "], next scan will be at [" + next + "].");
		} catch (Exception e) {
			log.log(Level.SEVERE, "Error loading AWS credentials from [" + credentialsLocation
					+ "], will retry in a minute.", e);
			credentials = null;
			next = nowp1m;
		}

		return next;		
	}
	
	private static Instant loadCredentialsFromAwsMetaData(Instant now) {
		Instant nowp1m = now.plus(1, ChronoUnit.MINUTES);
		Instant next;

		try {
			// The same timeout covers connecting and each of the four requests.
			Duration timeout = Duration.ofSeconds(AbstrAwsService.getDefaultTimeoutSecs());
			// The trailing slash matters: URI.resolve keeps "latest" only when the base ends in
			// "/", and the relative paths below are appended to it.
			URI baseUri = new URI(metaDataEndpoint + "/latest/");
	
			HttpClient client = HttpClient.newBuilder().connectTimeout(timeout).build();
			
			URI tokenUri = baseUri.resolve("api/token");
			log.info("Fetching meta-data API token using [PUT " + tokenUri + "]");
			// The first step obtains a session token with a PUT; each later GET sends it in the
			// X-aws-ec2-metadata-token header and fails without it.
			HttpRequest req = HttpRequest.newBuilder(tokenUri).PUT(HttpRequest.BodyPublishers.noBody()).timeout(timeout).header("X-aws-ec2-metadata-token-ttl-seconds", "21600").build();
			HttpResponse<String> resp = client.send(req, HttpResponse.BodyHandlers.ofString());
			if (resp.statusCode() != HttpURLConnection.HTTP_OK) {
				throw new AwsResponseException("Error fetching API token using [PUT " + tokenUri + "]", resp);
			}
			String token = resp.body();

			// Only the token length is logged, never the token itself.
			if (log.isLoggable(Level.FINE)) {
				log.fine("API token using [PUT " + tokenUri + "] returned a token of length [" + token.length() + "].");
			} else {
				log.info("Successfully fetched API token using [PUT " + tokenUri + "]");
			}

			URI regionUri = baseUri.resolve("meta-data/placement/region");
			log.info("Fetching region using [GET " + regionUri + "]");
			req = HttpRequest.newBuilder(regionUri).timeout(timeout).header("X-aws-ec2-metadata-token", token).build();
			resp = client.send(req, HttpResponse.BodyHandlers.ofString());
			if (resp.statusCode() != HttpURLConnection.HTTP_OK) {
				throw new AwsResponseException("Error fetching region using [GET " + regionUri + "]", resp);
			}
			String region = resp.body();
			log.info("[GET " + regionUri + "] returned [" + region + "].");
			
			URI profileUri = baseUri.resolve("meta-data/iam/security-credentials/");
			log.info("Fetching profile name from [GET " + profileUri + "]");
			req = HttpRequest.newBuilder(profileUri).timeout(timeout).header("X-aws-ec2-metadata-token", token).build();
			resp = client.send(req, HttpResponse.BodyHandlers.ofString());
			if (resp.statusCode() != HttpURLConnection.HTTP_OK) {
				throw new AwsResponseException("Error fetching profile name using [GET " + profileUri + "]", resp);
			}
			String profile = resp.body();
			// The profile name becomes a path segment in the next URI, so names containing "/",
			// "?", whitespace or a newline are rejected before it is built.
			if (!PROFILE_RX.matcher(profile).matches()) {
				throw new IllegalArgumentException("Invalid profile [" + profile + "] specified.");
			}
			log.info("[GET " + profileUri + "] returned [" + profile + "].");
			
			URI credUri = baseUri.resolve("meta-data/iam/security-credentials/" + profile);
			log.info("Fetching credential from [GET " + credUri + "]");
			req = HttpRequest.newBuilder(credUri).timeout(timeout).header("X-aws-ec2-metadata-token", token).build();
			resp = client.send(req, HttpResponse.BodyHandlers.ofString());
			if (resp.statusCode() != HttpURLConnection.HTTP_OK) {
				throw new AwsResponseException("Error fetching credentials name using [GET " + credUri + "]", resp);
			}
			Map<String,?> credsObject = AwsJsonParser.parseObject(resp.body());
			
			next = now.plus(1, ChronoUnit.DAYS);
			// The region read above is stored with the credentials, so getEndpointHost can later
			// build region-specific hosts from them.
			AwsCredentials cred = AwsCredentials.ofMetaData(region, credsObject);
			log.info("[GET " + credUri + "] returned [" + cred + "].");
			// The metadata profile becomes both the only map key and the default section, so a
			// lookup by any other section name returns null.
			defaultSection = profile;
			credentials = Map.of(profile, cred);

			// Uses the same expiry scheduling as the file loader; credentials without an expiry
			// are reloaded after one day.
			if (cred.x_security_token_expires != null) {
				if (cred.x_security_token_expires.isBefore(now)) {
					log.warning("Credentials for [" + profile + "] have expired on [" + cred.x_security_token_expires + "], will retry in a minute.");
					next = nowp1m;
				} else if (cred.x_security_token_expires.isBefore(nowp1m)) {
					log.warning("Credentials for [" + profile + "] will expired within the next minute at [" + cred.x_security_token_expires + "], will retry in a minute.");
					next = nowp1m;
				} else if (cred.x_security_token_expires.isBefore(next)) {
					next = cred.x_security_token_expires.minus(1, ChronoUnit.MINUTES);
				}
				log.info("Loaded profile [" + profile + "] crendentials from AWS meta-data, next scan will be at [" + next + "].");
			}
		} catch (Exception e) {
			log.log(Level.SEVERE, "Error loading AWS credentials from " + metaDataEndpoint + ", will retry in a minute.", e);
			credentials = null;
			next = nowp1m;
		}

		return next;		
	}
	
	private static Instant loadCredentialsFromWebIdentity(Instant now) {
		Instant nowp1m = now.plus(1, ChronoUnit.MINUTES);
		Instant next;

		try {
			STSService sts = new AwsSTSService();
			// The token file is reread on each reload, so a token replaced on disk is picked up at
			// the next scan.
			Path path = Paths.get(awsWebIdentityTokenFile);
			if (!Files.isReadable(path)) {
				throw new FileNotFoundException("Web Identity token file [" + awsWebIdentityTokenFile + "] could not be read.");
			}
			String token = Files.readString(path, StandardCharsets.UTF_8);
			Map<String,?> resp = sts.assumeRoleWithWebIdentity(awsRegion, awsRoleArn, awsRoleSessionName, 3600, token);
			AwsCredentials cred = AwsCredentials.ofAssumeRoleWithWebIdentityResponse(awsRegion, resp);
			next = now.plus(1, ChronoUnit.DAYS);
			log.info("Web credentials from STS returned as [" + cred + "].");
			// The role session name is the only key and the default section for these credentials.
			defaultSection = awsRoleSessionName;
			credentials = Map.of(awsRoleSessionName, cred);
			if (cred.x_security_token_expires != null) {
				if (cred.x_security_token_expires.isBefore(now)) {
					log.warning("Web Credentials for [" + awsRoleArn + "] have expired on [" + cred.x_security_token_expires + "], will retry in a minute.");
					next = nowp1m;
				} else if (cred.x_security_token_expires.isBefore(nowp1m)) {
					log.warning("Web Credentials for [" + awsRoleArn + "] will expired within the next minute at [" + cred.x_security_token_expires + "], will retry in a minute.");
					next = nowp1m;
				} else if (cred.x_security_token_expires.isBefore(next)) {
					next = cred.x_security_token_expires.minus(1, ChronoUnit.MINUTES);
				}
				log.info("Loaded [" + awsRoleSessionName + "] crendentials from AWS sts.AssumeRoleWithWebIdentity, next scan will be at [" + next + "].");
			}
		} catch (Exception e) {
			log.log(Level.SEVERE, "Error loading AWS web credentials, will retry in a minute.", e);
			credentials = null;
			next = nowp1m;
		}

		return next;		
	}
	
	/**
	 * Precedence is web identity, then the credentials file if it exists, then instance metadata.
	 * The last two are checked on every reload, so creating or deleting the file switches sources
	 * at the next scan.
	 */
	private static Instant loadCredentials(Instant now) {
		if (awsRegion != null && awsRoleArn != null && awsRoleSessionName != null && awsWebIdentityTokenFile != null) {
			return loadCredentialsFromWebIdentity(now);
		} else if (Files.exists(credentialsLocation)) {
			return loadCredentialsFromFile(now);
		} else {
			return loadCredentialsFromAwsMetaData(now);
		}
	}
	
	/**
	 * A null section makes getCredentialsUnlocked use defaultSection.
	 */
	public static AwsCredentials getDefaultCredentials() {
		return getCredentials(null);
	}
	
	/**
	 * Called here only while the class monitor is held, so it sees the map and default section
	 * from the same load.
	 */
	protected static AwsCredentials getCredentialsUnlocked(String section) {
		if (credentials == null) return null;
		return credentials.get((section == null) ?
				defaultSection :
				section);
	}
	
	/**
	 * Serves cached credentials until nextScan has passed. The first caller after that reloads
	 * outside the lock, while concurrent callers wait for the result. All loaders catch Exception
	 * and return a retry instant, so a failed load still restores nextScan and wakes the waiters.
	 */
	public static AwsCredentials getCredentials(String section) {
		Instant now = Instant.now();
		
		// Whether it is time to scan the file for new credentials.
		synchronized (AwsCredentialsManager.class) {
			if (nextScan == null) {
				// Someone else is already scanning the credentials file,
				// wait for the result, but not more than a minute.
				try {
					// wait releases the monitor, so the loading thread can take it, publish
					// nextScan and call notifyAll. A null nextScan after the wait means the wait
					// ended without a published result.
					AwsCredentialsManager.class.wait(60000);
					if (nextScan == null) {
						log.warning("Wait for concurrently loading credentials timed out after a minute.");
						return null;
					}
					return getCredentialsUnlocked(section);
				} catch (InterruptedException e) {
					log.warning("Wait for concurrently loading credentials has been interrupted.");
					return null;
				}
			}
			if (nextScan.isBefore(now)) {
				// Setting null claims the reload for this thread; callers that arrive later take
				// the waiting branch instead of loading again.
				nextScan = null;
			} else {
				return getCredentialsUnlocked(section);
			}
		}
		
		// OK, scan the credentials file and reestablish the default section.
		Instant next = loadCredentials(now);
		
		// Now give feedback to waiting threads and return a result.
		synchronized (AwsCredentialsManager.class) {
			nextScan = next;
			// Wakes every thread blocked in the waiting branch above, which then reads the freshly
			// loaded map.
			AwsCredentialsManager.class.notifyAll();
			return getCredentialsUnlocked(section);
		}
	}
	
	/**
	 * With FIPS on, ("kms", "eu-west-1") gives "kms-fips.eu-west-1.amazonaws.com" and ("kms",
	 * null) gives "kms-fips.amazonaws.com"; a service outside securityServices, such as "s3" with
	 * no region, gives "s3.amazonaws.com".
	 */
	public static String getEndpointHost(String awsService, String region) {
		if (securityServices.contains(awsService) && useFipsEndpoint) {
			if (region == null) {
				return awsService + "-fips.amazonaws.com";
			}
			return awsService + "-fips." + region + ".amazonaws.com";
		}
		if (region == null) {
			return awsService + ".amazonaws.com";
		}
		return awsService + "." + region + ".amazonaws.com";
	}
	
	/**
	 * The base URL of calls to host: AWS_ENDPOINT_URL when set, else https:// and the host.
	 */
	public static String getEndpointUrl(String host) {
		// When AWS_ENDPOINT_URL is set, the host argument is ignored and every service shares that
		// one base URL.
		return (endpointUrl == null) ? "https://" + host : endpointUrl;
	}

	public static String getEndpointHost(String awsService, AwsCredentials credentials) {
		// Failing here names the cause, rather than leaving a null-dereference later;
		// getCredentials returns null whenever loading failed or the section is unknown.
		if (credentials == null) {
			throw new IllegalStateException("No AWS credentials found.");
		}
		// A null region in the credentials yields the region-less global host form.
		return getEndpointHost(awsService, credentials.region);
	}
}
