/*
 * Holds raw secret bytes whose JSON form is Base64; toString shows only the byte count, and
 * getSecret returns the stored array itself.
 */
package org.evdevia.http.aws;

import java.util.Base64;

public class AwsSecret implements JsonStringEncodable {
	private final byte[] secret;

	protected AwsSecret(byte[] secret) {
		this.secret = secret;
	}

	public static AwsSecret ofBytes(byte[] secret) {
		return new AwsSecret(secret);
	}

	public static AwsSecret ofJsonString(String b64) {
		return new AwsSecret(Base64.getDecoder().decode(b64));
	}

	@Override
	public String toString() {
		return "AwsSecret[" + secret.length + " bytes]";
	}

	public byte[] getSecret() {
		return secret;
	}

	@Override
	public String toJsonString() {
		return Base64.getEncoder().encodeToString(secret);
	}
}
