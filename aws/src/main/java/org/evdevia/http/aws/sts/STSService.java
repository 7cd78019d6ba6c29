package org.evdevia.http.aws.sts;

import java.io.IOException;
import java.text.ParseException;
import java.util.Map;

import org.evdevia.http.aws.AwsService;

/**
 * STS operations. getAwsService returns "sts" for every implementation that does not override it.
 */
public interface STSService extends AwsService {

	public static final String AWS_SERVICE = "sts";

	@Override
	public default String getAwsService() {
		return AWS_SERVICE;
	}

	/**
	 * The parsed JSON reply, whose AssumeRoleWithWebIdentityResponse.AssumeRoleWithWebIdentityResult
	 * holds the Credentials and the AssumedRoleUser.
	 */
	public Map<String, ?> assumeRoleWithWebIdentity(String region, String roleArn, String roleSessionName, int durationSeconds,
			String webIdentityToken) throws IOException, InterruptedException, ParseException;
}
