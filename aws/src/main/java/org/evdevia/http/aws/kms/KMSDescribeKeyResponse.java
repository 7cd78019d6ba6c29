/*
 * Turns a DescribeKey reply into an immutable set of key metadata fields. ofJson parses the reply,
 * takes the nested KeyMetadata object and passes it to ofMetadataJson, which reads each field by
 * its KMS name through JsonHelper and calls the constructor. Dates arrive as numbers and pass
 * through instantFromSeconds, and the algorithm fields are read as string lists.
 */
package org.evdevia.http.aws.kms;

import java.text.ParseException;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.evdevia.http.aws.AwsJsonParser;
import org.evdevia.http.aws.JsonHelper;

/**
 * Key metadata from a DescribeKey reply. The boxed fields can hold null, and instantFromSeconds
 * turns a null number into a null date.
 */
public class KMSDescribeKeyResponse {
	public final String awsAccountId;
	public final String arn;
	/**
	 * Holds at most millisecond precision, since instantFromSeconds rounds the fractional seconds.
	 */
	public final Instant creationDate;
	public final Instant deletionDate;
	public final String description;
	public final Boolean enabled;
	public final Boolean multiRegion;
	public final String origin;
	public final String keyId;
	public final String keySpec;
	public final String keyState;
	public final String keyUsage;
	public final String customerMasterKeySpec;
	public final List<String> encryptionAlgorithms;
	public final List<String> keyAgreementAlgorithms;
	public final List<String> signingAlgorithms;
	
	/**
	 * Parameter order here is the contract ofMetadataJson relies on, and origin comes before keyId
	 * in the argument list.
	 */
	public KMSDescribeKeyResponse(String awsAccountId, String arn, Instant creationDate, Instant deletionDate,
			String description, Boolean enabled, Boolean multiRegion, String origin, String keyId, String keySpec,
			String keyState, String keyUsage, String customerMasterKeySpec, List<String> encryptionAlgorithms,
			List<String> keyAgreementAlgorithms, List<String> signingAlgorithms) {
		super();
		this.awsAccountId = awsAccountId;
		this.arn = arn;
		this.creationDate = creationDate;
		this.deletionDate = deletionDate;
		this.description = description;
		this.enabled = enabled;
		this.multiRegion = multiRegion;
		this.keyId = keyId;
		this.origin = origin;
		this.keySpec = keySpec;
		this.keyState = keyState;
		this.keyUsage = keyUsage;
		this.customerMasterKeySpec = customerMasterKeySpec;
		this.encryptionAlgorithms = encryptionAlgorithms;
		this.keyAgreementAlgorithms = keyAgreementAlgorithms;
		this.signingAlgorithms = signingAlgorithms;
		}

	public static KMSDescribeKeyResponse ofJson(String json) throws ParseException {
		final Map<String, ?> o = AwsJsonParser.parseObject(json);
		// The fields sit one level down under KeyMetadata, not at the top of the reply, which is
		// why ofMetadataJson takes the inner map and can be called on such a map directly.
		return ofMetadataJson(JsonHelper.subObject(o, "KeyMetadata"));
		}
	
	/**
	 * KMS sends dates as epoch seconds with a fraction. A null number gives a null result, so a
	 * missing date does not throw.
	 */
	private static Instant instantFromSeconds(Number secs) {
		if (secs == null)
			return null;
		// Seconds are scaled to milliseconds and rounded to the nearest one: 12.3456 becomes about
		// 12345.6, which rounds to 12346, so anything finer than a millisecond is lost.
		return Instant.ofEpochMilli(Math.round(secs.doubleValue() * 1000));
		}
	
	/**
	 * Arguments are positional and mostly String, so their order must match the constructor
	 * exactly. A swap still compiles.
	 */
	public static KMSDescribeKeyResponse ofMetadataJson(Map<String, ?> o) {
		return new KMSDescribeKeyResponse(JsonHelper.stringFromObject(o, "AWSAccountId"),
				JsonHelper.stringFromObject(o, "Arn"),
				instantFromSeconds(JsonHelper.numberFromObject(o, "CreationDate")),
				instantFromSeconds(JsonHelper.numberFromObject(o, "DeletionDate")),
				JsonHelper.stringFromObject(o, "Description"),
				JsonHelper.booleanFromObject(o, "Enabled"),
				JsonHelper.booleanFromObject(o, "MultiRegion"),
				JsonHelper.stringFromObject(o, "Origin"),
				JsonHelper.stringFromObject(o, "KeyId"),
				JsonHelper.stringFromObject(o, "KeySpec"),
				JsonHelper.stringFromObject(o, "KeyState"),
				JsonHelper.stringFromObject(o, "KeyUsage"),
				JsonHelper.stringFromObject(o, "CustomerMasterKeySpec"),
				JsonHelper.stringArray(o, "EncryptionAlgorithms"),
				JsonHelper.stringArray(o, "KeyAgreementAlgorithms"),
				JsonHelper.stringArray(o, "SigningAlgorithms")
				);
		}

	/**
	 * Prints every field, including both dates as Instant strings and the three lists through
	 * their own toString.
	 */
	@Override
	public String toString() {
		return "KMSDescribeKeyResponse [awsAccountId=" + awsAccountId + ", arn=" + arn + ", creationDate="
				+ creationDate + ", deletionDate=" + deletionDate + ", description=" + description + ", enabled="
				+ enabled + ", multiRegion=" + multiRegion + ", origin=" + origin + ", keyId=" + keyId + ", keySpec="
				+ keySpec + ", keyState=" + keyState + ", keyUsage=" + keyUsage + ", customerMasterKeySpec="
				+ customerMasterKeySpec + ", encryptionAlgorithms=" + encryptionAlgorithms + ", keyAgreementAlgorithms="
				+ keyAgreementAlgorithms + ", signingAlgorithms=" + signingAlgorithms + "]";
		}

	}
