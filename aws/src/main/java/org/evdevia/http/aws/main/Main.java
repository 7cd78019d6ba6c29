/*
 * Command-line entry point that checks the argument count for the chosen command, then either
 * prints the default credentials or runs one KMS call and prints the result. Ciphertext is read
 * and printed as Base64, and plaintext as UTF-8 text.
 */
package org.evdevia.http.aws.main;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.evdevia.http.aws.AwsCredentials;
import org.evdevia.http.aws.AwsCredentialsManager;
import org.evdevia.http.aws.kms.AwsKMSService;

/**
 * Command-line example over the default credentials and KMS.
 */
public class Main {
	private static final String USAGE = "Usage: Main credentials | describe-key KEY | get-public-key KEY"
			+ " | encrypt KEY ALGORITHM TEXT | decrypt KEY ALGORITHM BASE64";

	public static void main(String[] args) throws Exception {
		final String command = args.length > 0 ? args[0] : "";
		// The expected args.length, command included; an unknown or missing command maps to -1,
		// which no length equals, so it prints the usage and exits with 2.
		final int arity = switch (command) {
		case "credentials" -> 1;
		case "describe-key", "get-public-key" -> 2;
		case "encrypt", "decrypt" -> 4;
		default -> -1;
		};
		if (args.length != arity) {
			System.err.println(USAGE);
			System.exit(2);
		}
		if ("credentials".equals(command)) {
			final AwsCredentials credentials = AwsCredentialsManager.getDefaultCredentials();
			System.out.println(credentials == null ? "No AWS credentials available." : credentials);
			System.exit(credentials == null ? 1 : 0);
		}
		final AwsKMSService kms = new AwsKMSService();
		// Calls go ahead only after initialize finds credentials; otherwise the program exits with
		// 1.
		if (!kms.initialize()) {
			System.err.println("No AWS credentials available.");
			System.exit(1);
		}
		switch (command) {
		case "describe-key" -> System.out.println(kms.describeKey(args[1]));
		case "get-public-key" -> System.out.println(kms.getPublicKey(args[1]));
		case "encrypt" -> System.out.println(Base64.getEncoder().encodeToString(
				kms.encrypt(args[1], args[2], args[3].getBytes(StandardCharsets.UTF_8)).ciphertext.getSecret()));
		// Only decrypt reaches default, because every other command either failed the count check
		// or exited above.
		default -> System.out.println(new String(kms.decrypt(args[1], args[2], Base64.getDecoder().decode(args[3])).plaintext.getSecret(),
				StandardCharsets.UTF_8));
		}
	}
}
