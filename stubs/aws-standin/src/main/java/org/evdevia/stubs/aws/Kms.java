// Stand-in for AWS KMS/STS/instance metadata used for local runs and tests, not the real service.
package org.evdevia.stubs.aws;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.MGF1ParameterSpec;
import java.time.Instant;
import java.util.*;
import javax.crypto.*;
import javax.crypto.spec.*;
import org.evdevia.stubs.aws.AwsStandin.Fault;

/** The key store and the KMS operations; every key is made fresh at start. */
final class Kms {
	static final Set<String> OPERATIONS = Set.of("DescribeKey", "GetPublicKey", "Encrypt", "Decrypt");
	static final String SYMMETRIC = "SYMMETRIC_DEFAULT", RSA = "RSA_2048", OAEP_SHA_1 = "RSAES_OAEP_SHA_1",
			OAEP_SHA_256 = "RSAES_OAEP_SHA_256";
	private static final int IV_BYTES = 12;

	/** One key: AES-256 ({@code secret}) or RSA 2048 ({@code pair}); {@code alias} is alias/NAME or null. */
	record Key(String id, String spec, String alias, Instant created, SecretKey secret, KeyPair pair) {
		List<String> algorithms() {
			return secret != null ? List.of(SYMMETRIC) : List.of(OAEP_SHA_1, OAEP_SHA_256);
		}
	}

	private final String account, arnPrefix;
	final List<Key> keys = new ArrayList<>();

	/** {@code specs}: SYMMETRIC_DEFAULT or RSA_2048, each optionally as NAME=SPEC to add the alias alias/NAME. */
	Kms(String region, String account, List<String> specs) {
		this.account = account;
		this.arnPrefix = "arn:aws:kms:" + region + ":" + account + ":";
		for (String s : specs) {
			int eq = s.indexOf('=');
			String spec = s.substring(eq + 1), alias = eq < 0 ? null : "alias/" + s.substring(0, eq);
			// Only SYMMETRIC_DEFAULT and RSA_2048 keys can be made here, while the real service
			// has further key specs such as RSA_4096 and the ECC curves.
			if (!spec.equals(SYMMETRIC) && !spec.equals(RSA)) throw new IllegalArgumentException("unknown key spec: " + s);
			if (alias != null && !alias.matches("alias/[A-Za-z0-9/_-]+")) throw new IllegalArgumentException("bad alias: " + s);
			if (alias != null && keys.stream().anyMatch(k -> alias.equals(k.alias()))) throw new IllegalArgumentException("alias given twice: " + alias);
			try {
				SecretKey secret = null;
				KeyPair pair = null;
				if (spec.equals(SYMMETRIC)) {
					KeyGenerator g = KeyGenerator.getInstance("AES");
					g.init(256, AwsStandin.RANDOM);
					secret = g.generateKey();
				} else {
					KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
					g.initialize(2048, AwsStandin.RANDOM);
					pair = g.generateKeyPair();
				}
				keys.add(new Key(UUID.randomUUID().toString(), spec, alias, Instant.now(), secret, pair));
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * Only these four operations exist here, and no key policy or IAM permission is checked,
	 * whereas the real KMS offers many more operations, such as GenerateDataKey, and authorizes
	 * each call.
	 */
	Map<String, Object> call(String operation, Map<String, Object> in) {
		return switch (operation) {
			case "DescribeKey" -> describe(find(text(in, "KeyId", true)));
			case "GetPublicKey" -> publicKey(find(text(in, "KeyId", true)));
			case "Encrypt" -> encrypt(in);
			case "Decrypt" -> decrypt(in);
			default -> throw new Fault(400, "UnknownOperationException", "Unknown operation " + operation);
		};
	}

	String arn(Key k) {
		return arnPrefix + "key/" + k.id();
	}

	/** Finds a key by id, key ARN, alias/NAME or alias ARN. */
	Key find(String name) {
		for (Key k : keys) {
			if (name.equals(k.id()) || name.equals(arn(k))) return k;
			if (k.alias() != null && (name.equals(k.alias()) || name.equals(arnPrefix + k.alias()))) return k;
		}
		throw new Fault(400, "NotFoundException", (name.contains("alias/") ? "Alias " : "Key ") + "'" + name + "' does not exist");
	}

	private Map<String, Object> describe(Key k) {
		// Description, Enabled, KeyState, KeyManager, KeyUsage, Origin and MultiRegion are fixed
		// values here, whereas the real service reports each key's own settings, such as a
		// disabled or AWS managed key.
		return Json.obj("KeyMetadata", Json.obj("AWSAccountId", account, "Arn", arn(k),
				"CreationDate", BigDecimal.valueOf(k.created().toEpochMilli(), 3), "Description", "", "Enabled", true,
				"KeyId", k.id(), "KeyManager", "CUSTOMER", "KeySpec", k.spec(), "KeyState", "Enabled",
				"KeyUsage", "ENCRYPT_DECRYPT", "CustomerMasterKeySpec", k.spec(), "EncryptionAlgorithms", k.algorithms(),
				"MultiRegion", false, "Origin", "AWS_KMS"));
	}

	private Map<String, Object> publicKey(Key k) {
		if (k.pair() == null) throw new Fault(400, "UnsupportedOperationException", arn(k) + " is not an asymmetric key");
		return Json.obj("KeyId", arn(k), "PublicKey", Base64.getEncoder().encodeToString(k.pair().getPublic().getEncoded()),
				"KeySpec", k.spec(), "KeyUsage", "ENCRYPT_DECRYPT", "CustomerMasterKeySpec", k.spec(),
				"EncryptionAlgorithms", k.algorithms());
	}

	/**
	 * Only KeyId, Plaintext, EncryptionAlgorithm and EncryptionContext are read from the request,
	 * so GrantTokens has no effect here, unlike the real service.
	 */
	private Map<String, Object> encrypt(Map<String, Object> in) {
		Key k = find(text(in, "KeyId", true));
		byte[] plain = bytes(in, "Plaintext");
		if (plain.length < 1 || plain.length > 4096) throw validation("Plaintext must be 1 to 4096 bytes long");
		String algorithm = algorithm(in, k);
		Map<String, String> context = context(in);
		byte[] blob;
		try {
			if (k.secret() != null) {
				byte[] iv = new byte[IV_BYTES], id = k.id().getBytes(UTF_8);
				AwsStandin.RANDOM.nextBytes(iv);
				byte[] sealed = aes(Cipher.ENCRYPT_MODE, k, iv, context, plain);
				// The blob uses this stub's own layout: one byte of key-id length, the key id, the
				// 12-byte IV, then the GCM output with its 16-byte tag. Only this stub can decrypt
				// it.
				blob = ByteBuffer.allocate(1 + id.length + IV_BYTES + sealed.length).put((byte) id.length).put(id).put(iv).put(sealed).array();
			} else {
				if (in.get("EncryptionContext") != null) throw validation("EncryptionContext is not allowed with asymmetric keys");
				blob = rsa(Cipher.ENCRYPT_MODE, k, algorithm, plain);
			}
		} catch (GeneralSecurityException e) {
			throw validation("Plaintext cannot be encrypted with " + algorithm + ": " + e.getMessage());
		}
		return Json.obj("KeyId", arn(k), "CiphertextBlob", Base64.getEncoder().encodeToString(blob), "EncryptionAlgorithm", algorithm);
	}

	private Map<String, Object> decrypt(Map<String, Object> in) {
		byte[] blob = bytes(in, "CiphertextBlob");
		String keyName = text(in, "KeyId", false);
		Key named = keyName == null ? null : find(keyName);
		String algorithm = algorithm(in, named);
		Map<String, String> context = context(in);
		byte[] plain;
		Key k = named;
		try {
			if (named != null && named.pair() != null) {
				if (in.get("EncryptionContext") != null) throw validation("EncryptionContext is not allowed with asymmetric keys");
				plain = rsa(Cipher.DECRYPT_MODE, named, algorithm, blob);
			} else {
				ByteBuffer b = ByteBuffer.wrap(blob);
				byte[] id = new byte[b.get() & 0xff], iv = new byte[IV_BYTES];
				b.get(id).get(iv);
				String keyId = new String(id, UTF_8);
				k = keys.stream().filter(x -> x.id().equals(keyId) && x.secret() != null).findFirst()
						.orElseThrow(() -> invalidCiphertext());
				if (named != null && named != k) throw new Fault(400, "IncorrectKeyException", "The ciphertext was not encrypted under " + keyName);
				byte[] sealed = new byte[b.remaining()];
				b.get(sealed);
				plain = aes(Cipher.DECRYPT_MODE, k, iv, context, sealed);
			}
		} catch (GeneralSecurityException | BufferUnderflowException e) {
			throw invalidCiphertext();
		}
		return Json.obj("KeyId", arn(k), "Plaintext", Base64.getEncoder().encodeToString(plain), "EncryptionAlgorithm", algorithm);
	}

	private static byte[] aes(int mode, Key k, byte[] iv, Map<String, String> context, byte[] data) throws GeneralSecurityException {
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
		c.init(mode, k.secret(), new GCMParameterSpec(128, iv));
		c.updateAAD(aad(context));
		return c.doFinal(data);
	}

	private static byte[] rsa(int mode, Key k, String algorithm, byte[] data) throws GeneralSecurityException {
		java.security.Key key = mode == Cipher.ENCRYPT_MODE ? k.pair().getPublic() : k.pair().getPrivate();
		Cipher c;
		if (algorithm.equals(OAEP_SHA_1)) {
			c = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
			c.init(mode, key);
		} else {
			c = Cipher.getInstance("RSA/ECB/OAEPPadding");
			c.init(mode, key, new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
		}
		return c.doFinal(data);
	}

	/** Canonical encoding of the encryption context: entries sorted by key, each string length-prefixed. */
	private static byte[] aad(Map<String, String> context) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Map.Entry<String, String> e : new TreeMap<>(context).entrySet()) {
			for (String s : new String[] {e.getKey(), e.getValue()}) {
				byte[] b = s.getBytes(UTF_8);
				out.writeBytes(ByteBuffer.allocate(4).putInt(b.length).array());
				out.writeBytes(b);
			}
		}
		return out.toByteArray();
	}

	/** The requested algorithm (SYMMETRIC_DEFAULT when absent), which the key, if one is named, must support. */
	private String algorithm(Map<String, Object> in, Key k) {
		String a = text(in, "EncryptionAlgorithm", false);
		if (a == null) a = SYMMETRIC;
		if (!a.equals(SYMMETRIC) && !a.equals(OAEP_SHA_1) && !a.equals(OAEP_SHA_256)) throw validation("Unknown EncryptionAlgorithm " + a);
		if (k == null && !a.equals(SYMMETRIC)) throw validation("KeyId is required with " + a);
		if (k != null && !k.algorithms().contains(a)) throw new Fault(400, "InvalidKeyUsageException", arn(k) + " does not support " + a);
		return a;
	}

	private static Map<String, String> context(Map<String, Object> in) {
		Object o = in.get("EncryptionContext");
		Map<String, String> context = new TreeMap<>();
		if (o == null) return context;
		if (!(o instanceof Map<?, ?> m)) throw validation("EncryptionContext must be an object");
		for (Map.Entry<?, ?> e : m.entrySet()) {
			if (!(e.getValue() instanceof String v)) throw validation("EncryptionContext values must be strings");
			context.put((String) e.getKey(), v);
		}
		return context;
	}

	private static String text(Map<String, Object> in, String name, boolean required) {
		Object o = in.get(name);
		if (o == null && !required) return null;
		if (!(o instanceof String s) || s.isEmpty()) throw validation(name + " must be a non-empty string");
		return s;
	}

	private static byte[] bytes(Map<String, Object> in, String name) {
		try {
			return Base64.getDecoder().decode(text(in, name, true));
		} catch (IllegalArgumentException e) {
			throw validation(name + " is not valid Base64");
		}
	}

	private static Fault validation(String message) {
		return new Fault(400, "ValidationException", message);
	}

	private static Fault invalidCiphertext() {
		return new Fault(400, "InvalidCiphertextException", "The ciphertext is invalid, damaged or does not match the encryption context");
	}
}
