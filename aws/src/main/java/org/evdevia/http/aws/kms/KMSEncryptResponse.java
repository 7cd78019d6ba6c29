/*
 * Holds the key id, algorithm and ciphertext from an Encrypt reply, with the ciphertext kept as an
 * AwsSecret. The string ofJson parses the reply and hands the map to the map ofJson, which reads
 * the three fields through JsonHelper.
 */
package org.evdevia.http.aws.kms;

import java.text.ParseException;
import java.util.Map;
import java.util.Set;

import org.evdevia.http.aws.AwsJsonParser;
import org.evdevia.http.aws.AwsSecret;
import org.evdevia.http.aws.JsonHelper;

public class KMSEncryptResponse {
	public final String keyId;
	public final String encryptionAlgorithm;
	public final AwsSecret ciphertext;
	
	public KMSEncryptResponse(String keyId, String encryptionAlgorithm, AwsSecret ciphertext) {
		super();
		this.keyId = keyId;
		this.encryptionAlgorithm = encryptionAlgorithm;
		this.ciphertext = ciphertext;
		}

	public static KMSEncryptResponse ofJson(String json) throws ParseException {
		// CiphertextBlob is named to the parser and read again by secretFromObject below, so both
		// uses must keep the same key.
		final Map<String, ?> o = AwsJsonParser.parseObject(json, Set.of("CiphertextBlob"));
		return ofJson(o);
		}
	
	public static KMSEncryptResponse ofJson(Map<String, ?> o) {
		return new KMSEncryptResponse(JsonHelper.stringFromObject(o, "KeyId"),
				JsonHelper.stringFromObject(o, "EncryptionAlgorithm"),
				JsonHelper.secretFromObject(o, "CiphertextBlob")
				);
		}

	@Override
	public String toString() {
		return "KMSEncryptResponse [keyId=" + keyId + ", encryptionAlgorithm=" + encryptionAlgorithm + ", ciphertext="
				+ ciphertext + "]";
		}
	}
