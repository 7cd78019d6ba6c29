/*
 * Checks authorization against a known signing vector, a bare GET of / that signs only host and
 * x-amz-date. Also checks how canonicalQuery sorts and encodes.
 */
package org.evdevia.http.aws.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.TreeMap;

import org.evdevia.http.aws.AwsCredentials;
import org.junit.jupiter.api.Test;

class AmazonRequestSignatureV4UtilsTest {

	@Test
	void signsPublishedGetVanillaVector() {
		final TreeMap<String, String> headers = new TreeMap<>(Map.of("host", "example.amazonaws.com", "x-amz-date", "20150830T123600Z"));
		final AwsCredentials credentials = new AwsCredentials("AKIDEXAMPLE", "wJalrXUtnFEMI/K7MDENG+bPxRfiCYEXAMPLEKEY", null, null, null, null,
				"us-east-1");
		assertEquals("AWS4-HMAC-SHA256 Credential=AKIDEXAMPLE/20150830/us-east-1/service/aws4_request, SignedHeaders=host;x-amz-date, "
				+ "Signature=5fa00fa31553b73ebf1942676e86291e8372ff2a2260956d9b8aae1d763fbf31",
				AmazonRequestSignatureV4Utils.authorization("GET", "/", "", headers, "", credentials, "service"));
	}

	@Test
	void canonicalQueryEncodesUnreservedOnlyAndSortsByName() {
		// Upper-case A sorts before a, the space in a name becomes %20, ü becomes its two UTF-8
		// bytes, and among the value's symbols only ~, -, _ and . stay literal.
		assertEquals("A=1&a=%C3%BC&b%20c=x%20y%2F~%2A%2B-_.",
				AmazonRequestSignatureV4Utils.canonicalQuery(Map.of("b c", "x y/~*+-_.", "a", "\u00fc", "A", "1")));
	}
}
