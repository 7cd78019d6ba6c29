/*
 * Holds the public key and its attributes from a GetPublicKey reply. The string ofJson parses the
 * reply, naming PublicKey to the parser, and the map ofJson reads the key id, origin, spec, usage,
 * encryption algorithm list and the key itself through JsonHelper, passing them in constructor
 * order.
 */
package org.evdevia.http.aws.kms;

import java.text.ParseException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.evdevia.http.aws.AwsJsonParser;
import org.evdevia.http.aws.AwsSecret;
import org.evdevia.http.aws.JsonHelper;

public class KMSGetPublicKeyResponse {
	public final String keyId;
	public final String keyOrigin;
	public final String keySpec;
	public final String keyUsage;
	public final String customerMasterKeySpec;
	public final List<String> encryptionAlgorithms;
	/**
	 * The key bytes are kept as an AwsSecret, read with secretFromObject, like the payloads of the
	 * encrypt and decrypt replies.
	 */
	public final AwsSecret publicKey;

	public KMSGetPublicKeyResponse(String keyId, String keyOrigin, String keySpec, String keyUsage,
			String customerMasterKeySpec, List<String> encryptionAlgorithms, AwsSecret publicKey) {
		super();
		this.keyId = keyId;
		this.keyOrigin = keyOrigin;
		this.keySpec = keySpec;
		this.keyUsage = keyUsage;
		this.customerMasterKeySpec = customerMasterKeySpec;
		this.encryptionAlgorithms = encryptionAlgorithms;
		this.publicKey = publicKey;
		}

	public static KMSGetPublicKeyResponse ofJson(String json) throws ParseException {
		final Map<String, ?> o = AwsJsonParser.parseObject(json, Set.of("PublicKey"));
		return ofJson(o);
		}
	
	public static KMSGetPublicKeyResponse ofJson(Map<String, ?> o) {
		return new KMSGetPublicKeyResponse(JsonHelper.stringFromObject(o, "KeyId"),
				JsonHelper.stringFromObject(o, "KeyOrigin"),
				JsonHelper.stringFromObject(o, "KeySpec"),
				JsonHelper.stringFromObject(o, "KeyUsage"),
				JsonHelper.stringFromObject(o, "CustomerMasterKeySpec"),
				JsonHelper.stringArray(o, "EncryptionAlgorithms"),
				JsonHelper.secretFromObject(o, "PublicKey")
				);
		}
	
	@Override
	public String toString() {
		return "KMSGetPublicKeyResponse [keyId=" + keyId + ", keyOrigin=" + keyOrigin + ", keySpec=" + keySpec
				+ ", keyUsage=" + keyUsage + ", customerMasterKeySpec=" + customerMasterKeySpec
				+ ", encryptionAlgorithms=" + encryptionAlgorithms + ", publicKey=" + publicKey + "]";
		}
	}
