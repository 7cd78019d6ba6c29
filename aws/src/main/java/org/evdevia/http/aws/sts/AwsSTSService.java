/*
 * Calls the STS AssumeRoleWithWebIdentity action as an unsigned form POST and returns the JSON
 * reply parsed into a map. The host comes from AwsCredentialsManager for the given region, and
 * AmazonRequestSignatureV4Utils.postForm builds the body with null credentials. Any status other
 * than 200 becomes an AwsResponseException.
 */
package org.evdevia.http.aws.sts;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import org.evdevia.http.aws.AbstrAwsService;
import org.evdevia.http.aws.AwsCredentialsManager;
import org.evdevia.http.aws.AwsJsonParser;
import org.evdevia.http.aws.AwsResponseException;
import org.evdevia.http.aws.auth.AmazonRequestSignatureV4Utils;

/**
 * STS client for the query API, answered as JSON.
 */
public class AwsSTSService extends AbstrAwsService implements STSService {

	public AwsSTSService() {
		super();
	}

	public AwsSTSService(String identity) {
		super(identity);
	}

	/**
	 * Sent unsigned to the STS host of the given region: AwsCredentialsManager calls this while it
	 * loads credentials, so it must not ask for any.
	 */
	@Override
	public Map<String, ?> assumeRoleWithWebIdentity(String region, String roleArn, String roleSessionName, int durationSeconds,
			String webIdentityToken) throws IOException, InterruptedException, ParseException {
		final Map<String, String> params = new HashMap<>();
		params.put("Action", "AssumeRoleWithWebIdentity");
		params.put("Version", "2011-06-15");
		params.put("RoleArn", roleArn);
		params.put("RoleSessionName", roleSessionName);
		params.put("WebIdentityToken", webIdentityToken);
		// Like every form value, it is sent as a decimal string.
		params.put("DurationSeconds", Integer.toString(durationSeconds));
		final String host = AwsCredentialsManager.getEndpointHost(getAwsService(), region);
		final HttpRequest.Builder builder = AmazonRequestSignatureV4Utils.postForm(host, "/", params, null, getAwsService());
		// Asks for JSON, which AwsJsonParser.parseObject reads below.
		builder.header("Accept", "application/json");
		// A new HttpClient is made for each call, and the builder is finished by the base class's
		// buildRequest.
		final HttpResponse<String> resp = HttpClient.newHttpClient().send(buildRequest(builder), HttpResponse.BodyHandlers.ofString());
		// Only 200 counts as success; the exception carries the whole response.
		if (resp.statusCode() != HttpURLConnection.HTTP_OK) {
			throw new AwsResponseException("AWS call to " + getAwsService() + "/AssumeRoleWithWebIdentity failed:", resp);
		}
		return AwsJsonParser.parseObject(resp.body());
	}
}
