package org.evdevia.http.aws;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.List;

import org.evdevia.stubs.aws.AwsStandin;

/**
 * Starts the AWS stand-in once per test JVM, on the port of AWS_ENDPOINT_URL, with a symmetric key
 * and an RSA key; call it before AwsCredentialsManager loads credentials.
 */
final class Standin {
	static final String REGION = "eu-central-1";
	private static AwsStandin standin;

	static synchronized AwsStandin get() throws IOException {
		if (standin == null)
			standin = AwsStandin.start(URI.create(System.getenv("AWS_ENDPOINT_URL")).getPort(), Path.of("src/test/resources/credentials"),
					REGION, "test-role", List.of("SYMMETRIC_DEFAULT", "rsa=RSA_2048"));
		return standin;
	}
}
