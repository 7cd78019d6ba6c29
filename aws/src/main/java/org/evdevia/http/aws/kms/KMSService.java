/*
 * Declares the KMS operations that AwsKMSService implements, plus the service name and the
 * algorithm names callers pass in. Each of encrypt and decrypt comes in a form without context and
 * a form taking an encryption context map.
 */
package org.evdevia.http.aws.kms;

import java.io.IOException;
import java.text.ParseException;
import java.util.Map;

import org.evdevia.http.aws.AwsService;

public interface KMSService extends AwsService {
	
	public static final String AWS_SERVICE = "kms";
	
	/**
	 * Values for the algorithm argument of encrypt and decrypt, which AwsKMSService sends as
	 * EncryptionAlgorithm.
	 */
	public static final String ALGO_RSAES_OAEP_SHA_1 = "RSAES_OAEP_SHA_1";
	public static final String ALGO_RSAES_OAEP_SHA_256 = "RSAES_OAEP_SHA_256";
	public static final String ALGO_SYMMETRIC_DEFAULT = "SYMMETRIC_DEFAULT";

	/**
	 * Every implementing class reports kms through this default without overriding it.
	 */
	@Override
	public default String getAwsService() {
		return AWS_SERVICE;
		}

	public KMSDescribeKeyResponse describeKey(String keyId) throws IOException, InterruptedException, ParseException;
	
	public KMSGetPublicKeyResponse getPublicKey(String keyId) throws IOException, InterruptedException, ParseException;

	public KMSDecryptResponse decrypt(String keyId, String algorithm, byte[] encrypted) throws IOException,
			InterruptedException, ParseException;
	
	KMSDecryptResponse decrypt(String keyId, String algorithm, byte[] encrypted, Map<String, ?> context)
			throws IOException, InterruptedException, ParseException;

	public KMSEncryptResponse encrypt(String keyId, String algorithm, byte[] plaintext) throws IOException,
			InterruptedException, ParseException;
	
	KMSEncryptResponse encrypt(String keyId, String algorithm, byte[] plaintext, Map<String, ?> context)
			throws IOException, InterruptedException, ParseException;
	}
