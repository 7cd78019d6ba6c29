package org.evdevia.http.aws;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.evdevia.http.aws.kms.AwsKMSService;
import org.junit.jupiter.api.Test;

/**
 * Runs in a JVM with no credentials file and no metadata service answering (see the pom).
 */
class NoCredentialsTest {

	@Test
	void initializeIsFalseWithoutCredentials() {
		assertFalse(new AwsKMSService().initialize());
		assertNull(AwsCredentialsManager.getDefaultCredentials());
	}
}
