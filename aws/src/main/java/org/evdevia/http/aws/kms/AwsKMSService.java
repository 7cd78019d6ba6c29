/*
 * Issues KMS requests by building a map of request fields, passing it with a TrentService action
 * name to the inherited performAmzCall, and turning the returned JSON string into a typed reply
 * through that reply class's ofJson. Byte payloads go into the map wrapped by AwsSecret.ofBytes.
 * The three-argument encrypt and decrypt delegate to the four-argument forms with a null context,
 * which leaves the EncryptionContext field out of the request.
 */
package org.evdevia.http.aws.kms;

import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import org.evdevia.http.aws.AbstrAwsService;
import org.evdevia.http.aws.AwsSecret;

public class AwsKMSService extends AbstrAwsService implements KMSService {
	
	public AwsKMSService() {
		super();
		}
	
	public AwsKMSService(String identity) {
		super(identity);
		}

	@Override
	public KMSDescribeKeyResponse describeKey(String keyId) throws IOException, InterruptedException, ParseException {
		// Map.of rejects null values with a NullPointerException, so a null keyId fails here
		// before any call is made, and getPublicKey behaves the same way.
		final Map<String, String> req = Map.of("KeyId", keyId);
		final String resp = performAmzCall("TrentService.DescribeKey", req);
		return KMSDescribeKeyResponse.ofJson(resp);
		}
	
	@Override
	public KMSGetPublicKeyResponse getPublicKey(String keyId) throws IOException, InterruptedException, ParseException {
		final Map<String, String> req = Map.of("KeyId", keyId);
		final String resp = performAmzCall("TrentService.GetPublicKey", req);
		return KMSGetPublicKeyResponse.ofJson(resp);
		}

	@Override
	public KMSDecryptResponse decrypt(String keyId, String algorithm, byte[] encrypted) throws IOException,
			InterruptedException, ParseException {
		return decrypt(keyId, algorithm, encrypted, null);
		}
	
	@Override
	public KMSDecryptResponse decrypt(String keyId, String algorithm, byte[] encrypted, Map<String, ?> context) throws IOException,
			InterruptedException, ParseException {
		// Null input or input longer than 6144 bytes, the most that KMS takes as a ciphertext blob,
		// is rejected before any request. An empty array passes.
		if (encrypted == null || encrypted.length > 6144)
			throw new IllegalArgumentException("Can only decrypt up to 6144 bytes.");
		// A mutable HashMap is needed because EncryptionContext is added only when a context is
		// given, and unlike Map.of it also accepts a null keyId or algorithm.
		final Map<String, Object> req = new HashMap<>();
		req.put("KeyId", keyId);
		req.put("EncryptionAlgorithm", algorithm);
		req.put("CiphertextBlob", AwsSecret.ofBytes(encrypted));
		if (context != null)
			req.put("EncryptionContext", context);
		final String resp = performAmzCall("TrentService.Decrypt", req);
		return KMSDecryptResponse.ofJson(resp);
		}
	
	@Override
	public KMSEncryptResponse encrypt(String keyId, String algorithm, byte[] plaintext) throws IOException,
			InterruptedException, ParseException {
		return encrypt(keyId, algorithm, plaintext, null);
		}

	@Override
	public KMSEncryptResponse encrypt(String keyId, String algorithm, byte[] plaintext, Map<String, ?> context) throws IOException,
			InterruptedException, ParseException {
		// Null or more than 1024 bytes throws, and an empty array passes.
		if (plaintext == null || plaintext.length > 1024)
			throw new IllegalArgumentException("Can only encrypt up to 1024 bytes.");

		final Map<String, Object> req = new HashMap<>();
		req.put("KeyId", keyId);
		req.put("EncryptionAlgorithm", algorithm);
		// The length check above runs first, so AwsSecret.ofBytes never receives a null array
		// here.
		req.put("Plaintext", AwsSecret.ofBytes(plaintext));
		if (context != null)
			req.put("EncryptionContext", context);

		final String resp = performAmzCall("TrentService.Encrypt", req);
		return KMSEncryptResponse.ofJson(resp);
		}
	}
