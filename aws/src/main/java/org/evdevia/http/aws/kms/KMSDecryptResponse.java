/*
 * Holds the key id, algorithm and decrypted bytes from a Decrypt reply, with the bytes kept as an
 * AwsSecret. The string form of ofJson parses the reply and passes the map to the map form, which
 * reads each field through JsonHelper.
 */
package org.evdevia.http.aws.kms;

import java.text.ParseException;
import java.util.Map;
import java.util.Set;

import org.evdevia.http.aws.AwsJsonParser;
import org.evdevia.http.aws.AwsSecret;
import org.evdevia.http.aws.JsonHelper;

public class KMSDecryptResponse {
	public final String keyId;
	public final String encryptionAlgorithm;
	public final AwsSecret plaintext;
	
	public KMSDecryptResponse(String keyId, String encryptionAlgorithm, AwsSecret plaintext) {
		super();
		this.keyId = keyId;
		this.encryptionAlgorithm = encryptionAlgorithm;
		this.plaintext = plaintext;
		}

	public static KMSDecryptResponse ofJson(String json) throws ParseException {
		// Plaintext is named to the parser here and read back with secretFromObject below, so a
		// rename must change both.
		final Map<String, ?> o = AwsJsonParser.parseObject(json, Set.of("Plaintext"));
		return ofJson(o);
		}
	
	public static KMSDecryptResponse ofJson(Map<String, ?> o) {
		return new KMSDecryptResponse(JsonHelper.stringFromObject(o, "KeyId"),
				JsonHelper.stringFromObject(o, "EncryptionAlgorithm"),
				JsonHelper.secretFromObject(o, "Plaintext")
				);
		}
	
	@Override
	public String toString() {
		return "KMSDecryptResponse [keyId=" + keyId + ", encryptionAlgorithm=" + encryptionAlgorithm + ", plaintext="
				+ plaintext + "]";
		}
	}
