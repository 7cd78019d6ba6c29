/*
 * Base for AWS service clients: a subclass names its service through getAwsService, and the
 * protected perform methods do the work. Each looks up credentials for the stored identity and
 * resolves the endpoint host. AmazonRequestSignatureV4Utils then builds a signed request,
 * buildRequest applies the per-instance timeout, and the request is sent on a fresh HttpClient;
 * the body of a 200 response is returned. initialize only checks and logs that credentials can be
 * found, since the perform methods look credentials up again on every call. The timeout starts at
 * a process-wide default read once from the environment.
 */
package org.evdevia.http.aws;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;
import java.util.logging.Logger;

import org.evdevia.http.aws.auth.AmazonRequestSignatureV4Utils;

public abstract class AbstrAwsService implements AwsService {

	private static final Logger log = Logger.getLogger(AbstrAwsService.class.getName());

	/**
	 * Read once when the class loads: 15 when AWS_NETWORK_TIMEOUT_SECS is unset, otherwise its
	 * value. A non-numeric value makes Integer.parseInt throw, so class initialization fails.
	 */
	private static final int defaultTimeoutSecs;
	static {
		final String timeout_s = System.getenv("AWS_NETWORK_TIMEOUT_SECS");
		int timeout;
		if (timeout_s == null) {
			timeout = 15;
			log.info("AWS network timeout set to [" + timeout + "] seconds, change it by setting the environment variable [AWS_NETWORK_TIMEOUT_SECS].");
		} else {
			timeout = Integer.parseInt(timeout_s);
			log.info("AWS network timeout set to [" + timeout + "] seconds by the environment variable [AWS_NETWORK_TIMEOUT_SECS].");
		}
		defaultTimeoutSecs = timeout;
	}

	public static int getDefaultTimeoutSecs() {
		return defaultTimeoutSecs;
	}

	/**
	 * Passed to AwsCredentialsManager on every lookup; the no-argument constructor leaves it null.
	 */
	private final String identity;
	/**
	 * Not final, so it can be changed per instance with setTimeoutSecs; zero or negative means
	 * buildRequest sets no request timeout.
	 */
	private int timeoutSecs;

	public AbstrAwsService() {
		this.identity = null;
		this.timeoutSecs = defaultTimeoutSecs;
	}

	public AbstrAwsService(String identity) {
		this.identity = identity;
		this.timeoutSecs = defaultTimeoutSecs;
	}

	/**
	 * Returns false rather than throwing when no credentials are found; a true result does not
	 * keep the credentials for later calls.
	 */
	public boolean initialize() {
		final String svc = getAwsService();
		final AwsCredentials credentials = AwsCredentialsManager.getCredentials(identity);
		if (credentials == null) {
			log.info("AWS [" + svc + "] service could not be fully initialized, because no valid credentials are available.");
			return false;
		}
		final String host = AwsCredentialsManager.getEndpointHost(getAwsService(), credentials);
		log.info("AWS [" + svc + "] service initialized for endpoint [" + host + "] with credentials [" + credentials + "].");
		return true;
	}

	/**
	 * Shared last step of every perform method: timeoutSecs 15 gives a 15-second request timeout,
	 * while 0 leaves the request without one.
	 */
	protected HttpRequest buildRequest(HttpRequest.Builder builder) {
		if (timeoutSecs > 0) {
			builder.timeout(Duration.ofSeconds(timeoutSecs));
		}
		return builder.build();
	}

	/**
	 * Sends the map as a JSON body to path / on the service host, with amzTarget naming the
	 * operation.
	 */
	protected String performAmzCall(final String amzTarget, final Map<String, ?> json) throws IOException, InterruptedException {
		final AwsCredentials credentials = AwsCredentialsManager.getCredentials(identity);
		final String host = AwsCredentialsManager.getEndpointHost(getAwsService(), credentials);
		final String jsonString = JsonHelper.encodeObject(json);
		final HttpRequest.Builder builder = AmazonRequestSignatureV4Utils.amzJsonCall(host, "/", amzTarget, jsonString, credentials,
				getAwsService());
		final HttpRequest request = buildRequest(builder);
		log.info("Performing AMZ call to [" + getAwsService() + "/" + amzTarget + "] with payload:\n" + json);
		// A new HttpClient is created for each call.
		final HttpResponse<String> resp = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
		// Any status other than exactly 200, including other 2xx codes, counts as failure; the
		// response goes into the exception so the caller can inspect it.
		if (resp.statusCode() != HttpURLConnection.HTTP_OK) {
			throw new AwsResponseException("AWS call to " + getAwsService() + "/" + amzTarget + " failed:", resp);
		}
		log.info("AMZ call to [" + getAwsService() + "/" + amzTarget + "] finished sucessfully.");
		return resp.body();
	}

	/**
	 * Same flow as performAmzCall, but the params are sent as the query of a signed GET to path /.
	 */
	protected String performAmzGet(final Map<String, String> params) throws IOException, InterruptedException {
		final AwsCredentials credentials = AwsCredentialsManager.getCredentials(identity);
		final String host = AwsCredentialsManager.getEndpointHost(getAwsService(), credentials);
		final HttpRequest.Builder builder = AmazonRequestSignatureV4Utils.get(host, "/", params, credentials, getAwsService());
		final HttpRequest request = buildRequest(builder);
		log.info("Performing AMZ GET to [" + getAwsService() + "] with query:\n" + params);
		final HttpResponse<String> resp = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
		if (resp.statusCode() != HttpURLConnection.HTTP_OK) {
			throw new AwsResponseException("AWS GET to " + getAwsService() + " failed:", resp);
		}
		log.info("AMZ GET to [" + getAwsService() + "] finished sucessfully.");
		return resp.body();
	}

	/**
	 * Same flow again, with the params sent as a form body of a signed POST to path /.
	 */
	protected String performAmzPostForm(final Map<String, String> params) throws IOException, InterruptedException {
		final AwsCredentials credentials = AwsCredentialsManager.getCredentials(identity);
		final String host = AwsCredentialsManager.getEndpointHost(getAwsService(), credentials);
		final HttpRequest.Builder builder = AmazonRequestSignatureV4Utils.postForm(host, "/", params, credentials, getAwsService());
		final HttpRequest request = buildRequest(builder);
		log.info("Performing AMZ POST to [" + getAwsService() + "] with query:\n" + params);
		final HttpResponse<String> resp = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
		if (resp.statusCode() != HttpURLConnection.HTTP_OK) {
			throw new AwsResponseException("AWS POST to " + getAwsService() + " failed:", resp);
		}
		log.info("AMZ POST to [" + getAwsService() + "] finished sucessfully.");
		return resp.body();
	}

	public String getIdentity() {
		return identity;
	}

	public int getTimeoutSecs() {
		return timeoutSecs;
	}

	public void setTimeoutSecs(int timeoutSecs) {
		this.timeoutSecs = timeoutSecs;
	}

}
