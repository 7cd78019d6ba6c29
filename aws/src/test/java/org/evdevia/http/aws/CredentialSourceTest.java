package org.evdevia.http.aws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.evdevia.http.aws.kms.AwsKMSService;
import org.junit.jupiter.api.Test;

/**
 * Runs once in each credential source's JVM (see the pom), whose environment names the source and
 * the access key id it must give.
 */
class CredentialSourceTest {

	@Test
	void defaultCredentialsComeFromThisJvmsSourceAndSignKmsCalls() throws Exception {
		final String keyId = Standin.get().keyIds().get(0);
		final AwsCredentials credentials = AwsCredentialsManager.getDefaultCredentials();
		assertTrue(credentials.aws_access_key_id.startsWith(System.getenv("EXPECTED_ACCESS_KEY_ID")), credentials.toString());
		assertEquals(Standin.REGION, credentials.region);
		assertEquals(keyId, new AwsKMSService().describeKey(keyId).keyId);
	}
}
