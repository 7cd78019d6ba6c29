/*
 * Integration tests of AwsKMSService against the service that Standin starts, which holds one
 * symmetric key and one RSA key whose ids are fetched once before all tests. They check FIPS host
 * choice, describeKey, getPublicKey, and encrypt/decrypt round trips with and without an
 * encryption context. They also check that failed calls raise AwsResponseException with status and
 * body, and that a bare AbstrAwsService subclass can send signed GETs and form POSTs.
 */
package org.evdevia.http.aws;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.evdevia.http.aws.kms.AwsKMSService;
import org.evdevia.http.aws.kms.KMSDescribeKeyResponse;
import org.evdevia.http.aws.kms.KMSService;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Service calls against the stand-in, with credentials from the file; this JVM sets
 * AWS_USE_FIPS_ENDPOINT=true.
 */
class KmsTest {
	/**
	 * Contains non-ASCII letters, so the round trips must carry the UTF-8 bytes exactly.
	 */
	private static final byte[] TEXT = "Grüße, KMS".getBytes(StandardCharsets.UTF_8);
	private static String symmetricKey;
	private static String rsaKey;
	/**
	 * JUnit's default lifecycle makes one test instance per method, so each test gets a fresh
	 * service.
	 */
	private final AwsKMSService kms = new AwsKMSService();

	@BeforeAll
	static void startStandin() throws Exception {
		// Indexes follow the key list given to Standin: the symmetric key first, then the RSA key.
		symmetricKey = Standin.get().keyIds().get(0);
		rsaKey = Standin.get().keyIds().get(1);
	}

	@Test
	void initializeFindsCredentialsAndKmsUsesFipsHosts() {
		assertTrue(kms.initialize());
		// With FIPS endpoints on, kms gets a -fips host, while sts keeps its plain regional host.
		assertEquals("kms-fips.eu-central-1.amazonaws.com", AwsCredentialsManager.getEndpointHost("kms", "eu-central-1"));
		assertEquals("sts.eu-central-1.amazonaws.com", AwsCredentialsManager.getEndpointHost("sts", "eu-central-1"));
	}

	@Test
	void describeKeyReadsTheCreationDateAsEpochSeconds() throws Exception {
		final KMSDescribeKeyResponse key = kms.describeKey(symmetricKey);
		// The key was created when Standin started, so a creation date read correctly as epoch
		// seconds lies within minutes of now.
		assertTrue(Duration.between(key.creationDate, Instant.now()).abs().toMinutes() < 5, String.valueOf(key.creationDate));
		assertEquals(List.of(KMSService.ALGO_SYMMETRIC_DEFAULT), key.encryptionAlgorithms);
		assertTrue(key.arn.endsWith(":key/" + symmetricKey) && key.enabled, key.toString());
	}

	@Test
	void getPublicKeyGivesTheRsaKeyInDer() throws Exception {
		// The key is fetched by alias; its bytes must parse as an X.509 SubjectPublicKeyInfo with
		// a 2048-bit modulus.
		final byte[] der = kms.getPublicKey("alias/rsa").publicKey.getSecret();
		final RSAPublicKey publicKey = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
		assertEquals(2048, publicKey.getModulus().bitLength());
	}

	@Test
	void encryptThenDecryptGivesTheTextBack() throws Exception {
		final Map<String, String> context = Map.of("purpose", "test");
		final String sym = KMSService.ALGO_SYMMETRIC_DEFAULT;
		assertArrayEquals(TEXT, kms.decrypt(symmetricKey, sym, kms.encrypt(symmetricKey, sym, TEXT).ciphertext.getSecret()).plaintext.getSecret());
		// decrypt must be given the same context that encrypt used.
		assertArrayEquals(TEXT, kms.decrypt(symmetricKey, sym, kms.encrypt(symmetricKey, sym, TEXT, context).ciphertext.getSecret(), context)
				.plaintext.getSecret());
		// A round trip of a 1024-byte plaintext.
		final byte[] longest = "x".repeat(1024).getBytes(StandardCharsets.UTF_8);
		assertArrayEquals(longest, kms.decrypt(symmetricKey, sym, kms.encrypt(symmetricKey, sym, longest).ciphertext.getSecret()).plaintext.getSecret());
		final String oaep = KMSService.ALGO_RSAES_OAEP_SHA_256;
		// Asymmetric round trip with the RSA key and OAEP over SHA-256.
		assertArrayEquals(TEXT, kms.decrypt(rsaKey, oaep, kms.encrypt(rsaKey, oaep, TEXT).ciphertext.getSecret()).plaintext.getSecret());
	}

	@Test
	void failedCallsGiveAwsResponseExceptionWithStatusAndBody() throws Exception {
		final String sym = KMSService.ALGO_SYMMETRIC_DEFAULT;
		final byte[] blob = kms.encrypt(symmetricKey, sym, TEXT, Map.of("purpose", "test")).ciphertext.getSecret();
		// Decrypting with a different context value fails with 400 and an
		// InvalidCiphertextException body.
		AwsResponseException e = assertThrows(AwsResponseException.class, () -> kms.decrypt(symmetricKey, sym, blob, Map.of("purpose", "other")));
		assertEquals(400, e.getStatusCode());
		assertTrue(e.getBody().contains("InvalidCiphertextException"), e.getBody());
		// An unknown alias gives 400 with NotFoundException.
		e = assertThrows(AwsResponseException.class, () -> kms.describeKey("alias/none"));
		assertEquals(400, e.getStatusCode());
		assertTrue(e.getBody().contains("NotFoundException"), e.getBody());
	}

	@Test
	void anyServiceSubclassSendsSignedQueryGetsAndFormPosts() throws Exception {
		// An anonymous subclass that names only the service, so performAmzGet and
		// performAmzPostForm run with the base class's signing and default credentials.
		final AbstrAwsService sts = new AbstrAwsService() {
			@Override
			public String getAwsService() {
				return "sts";
			}
		};
		final Map<String, String> params = new HashMap<>(Map.of("Action", "AssumeRoleWithWebIdentity", "Version", "2011-06-15",
				"RoleArn", "arn:aws:iam::123456789012:role/test-role", "RoleSessionName", "get", "WebIdentityToken", "a token/with ~*+"));
		// The reply contains the assumed-role ARN built from the role and session names, which
		// shows the parameters arrived.
		assertTrue(sts.performAmzGet(params).contains("assumed-role/test-role/get"));
		params.put("RoleSessionName", "post");
		assertTrue(sts.performAmzPostForm(params).contains("assumed-role/test-role/post"));
		// An empty WebIdentityToken is rejected with 400.
		params.put("WebIdentityToken", "");
		assertEquals(400, assertThrows(AwsResponseException.class, () -> sts.performAmzPostForm(params)).getStatusCode());
	}
}
