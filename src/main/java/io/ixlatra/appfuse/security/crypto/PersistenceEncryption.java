package io.ixlatra.appfuse.security.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class PersistenceEncryption {
	public static final int ROOT_KEY_BYTES = 32;

	private static final String ENVELOPE_VERSION = "v1";
	private static final int NONCE_BYTES = 12;
	private static final int TAG_BITS = 128;
	private static final Pattern KEY_ID = Pattern.compile("[A-Za-z0-9._-]{1,64}");
	private static final byte[] HKDF_SALT = "appfuse/persistence-encryption/root/v1".getBytes(StandardCharsets.UTF_8);
	private static final byte[] HKDF_INFO_PREFIX =
			"appfuse/persistence-encryption/subkey\u0000".getBytes(StandardCharsets.UTF_8);

	private final String activeKeyId;
	private final Map<String, byte[]> rootKeys;
	private final SecureRandom secureRandom;

	public static PersistenceEncryption fromBase64(String activeKeyId, Map<String, String> encodedKeys) {
		Map<String, byte[]> decoded = new LinkedHashMap<>();
		if (encodedKeys != null) {
			encodedKeys.forEach((keyId, encodedKey) -> {
				requireKeyId(keyId);
				if (encodedKey == null || encodedKey.isBlank()) {
					throw new IllegalStateException("Persistence encryption root key '" + keyId
							+ "' is blank; provide a Base64-encoded 32-byte key in the deployment configuration");
				}
				decoded.put(keyId, decodeRootKey(keyId, encodedKey));
			});
		}
		return new PersistenceEncryption(activeKeyId, decoded, new SecureRandom());
	}

	PersistenceEncryption(String activeKeyId, Map<String, byte[]> rootKeys, SecureRandom secureRandom) {
		this.activeKeyId = requireKeyId(activeKeyId);
		this.rootKeys = copyAndValidate(rootKeys);
		if (!this.rootKeys.containsKey(this.activeKeyId)) {
			throw new IllegalStateException("No persistence encryption root key is configured for active key id '"
					+ this.activeKeyId + "'; the deployment must provide it before startup");
		}
		this.secureRandom = Objects.requireNonNull(secureRandom, "secureRandom is required");
	}

	public TextCipher scoped(String purpose) {
		String stablePurpose = requirePurpose(purpose);
		return new ScopedTextCipher(stablePurpose);
	}

	private final class ScopedTextCipher implements TextCipher {
		private final String purpose;

		private ScopedTextCipher(String purpose) {
			this.purpose = purpose;
		}

		// Envelope format: <version>:<keyId>:<base64url(nonce || ciphertext+tag)>
		@Override
		public String encrypt(String plaintext) {
			if (plaintext == null) {
				return null;
			}
			byte[] nonce = new byte[NONCE_BYTES];
			secureRandom.nextBytes(nonce);
			byte[] rootKey = requireRootKey(activeKeyId, "encrypt");
			try {
				Cipher cipher = cipher(Cipher.ENCRYPT_MODE, activeKeyId, rootKey, purpose, nonce);
				byte[] encrypted = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
				byte[] payload = new byte[nonce.length + encrypted.length];
				System.arraycopy(nonce, 0, payload, 0, nonce.length);
				System.arraycopy(encrypted, 0, payload, nonce.length, encrypted.length);
				return ENVELOPE_VERSION + ":" + activeKeyId + ":"
						+ Base64.getUrlEncoder().withoutPadding().encodeToString(payload);
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException("Unable to encrypt persisted value", e);
			}
		}

		@Override
		public String decrypt(String ciphertext) {
			if (ciphertext == null) {
				return null;
			}
			String[] envelope = ciphertext.split(":", 3);
			if (envelope.length != 3 || !ENVELOPE_VERSION.equals(envelope[0])) {
				throw new IllegalStateException("Persisted value has an unsupported encryption envelope");
			}
			String keyId = requireKeyId(envelope[1]);
			byte[] rootKey = requireRootKey(keyId, "decrypt");
			try {
				byte[] payload = Base64.getUrlDecoder().decode(envelope[2]);
				if (payload.length <= NONCE_BYTES) {
					throw new IllegalStateException("Persisted value encryption payload is invalid");
				}
				byte[] nonce = Arrays.copyOfRange(payload, 0, NONCE_BYTES);
				byte[] encrypted = Arrays.copyOfRange(payload, NONCE_BYTES, payload.length);
				Cipher cipher = cipher(Cipher.DECRYPT_MODE, keyId, rootKey, purpose, nonce);
				return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
			} catch (GeneralSecurityException | IllegalArgumentException e) {
				throw new IllegalStateException("Unable to decrypt persisted value", e);
			}
		}
	}

	private Cipher cipher(int mode, String keyId, byte[] rootKey, String purpose, byte[] nonce) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(deriveKey(rootKey, purpose), "AES"), new GCMParameterSpec(TAG_BITS, nonce));
		cipher.updateAAD(aad(keyId, purpose));
		return cipher;
	}

	private byte[] requireRootKey(String keyId, String operation) {
		byte[] rootKey = rootKeys.get(keyId);
		if (rootKey == null) {
			throw new IllegalStateException("No persistence encryption root key is configured for key id '"
					+ keyId + "'; cannot " + operation + " persisted value");
		}
		return rootKey;
	}

	// HKDF-SHA256: extract with a fixed salt, then a single expand block bound to the purpose.
	private static byte[] deriveKey(byte[] rootKey, String purpose) throws GeneralSecurityException {
		Mac extract = Mac.getInstance("HmacSHA256");
		extract.init(new SecretKeySpec(HKDF_SALT, "HmacSHA256"));
		byte[] pseudoRandomKey = extract.doFinal(rootKey);
		Mac expand = Mac.getInstance("HmacSHA256");
		expand.init(new SecretKeySpec(pseudoRandomKey, "HmacSHA256"));
		expand.update(HKDF_INFO_PREFIX);
		expand.update(purpose.getBytes(StandardCharsets.UTF_8));
		expand.update((byte) 1);
		return expand.doFinal();
	}

	private static byte[] aad(String keyId, String purpose) {
		return ("appfuse:persistence-encryption:" + ENVELOPE_VERSION + ":" + keyId + ":" + purpose)
				.getBytes(StandardCharsets.UTF_8);
	}

	private static Map<String, byte[]> copyAndValidate(Map<String, byte[]> keys) {
		Map<String, byte[]> copy = new LinkedHashMap<>();
		if (keys != null) {
			keys.forEach((keyId, key) -> {
				requireKeyId(keyId);
				if (key == null || key.length != ROOT_KEY_BYTES) {
					throw new IllegalArgumentException("Persistence encryption root key '" + keyId
							+ "' must contain exactly " + ROOT_KEY_BYTES + " bytes");
				}
				copy.put(keyId, key.clone());
			});
		}
		return Map.copyOf(copy);
	}

	private static byte[] decodeRootKey(String keyId, String encodedKey) {
		byte[] key;
		try {
			key = decodeBase64(encodedKey);
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException("Persistence encryption root key '" + keyId + "' must be valid Base64", e);
		}
		if (key.length != ROOT_KEY_BYTES) {
			throw new IllegalArgumentException("Persistence encryption root key '" + keyId
					+ "' must decode to exactly " + ROOT_KEY_BYTES + " bytes");
		}
		return key;
	}

	// Accepts standard Base64 first, falling back to the URL-safe alphabet.
	private static byte[] decodeBase64(String value) {
		try {
			return Base64.getDecoder().decode(value);
		} catch (IllegalArgumentException standardFailure) {
			try {
				return Base64.getUrlDecoder().decode(value);
			} catch (IllegalArgumentException urlFailure) {
				urlFailure.addSuppressed(standardFailure);
				throw urlFailure;
			}
		}
	}

	private static String requireKeyId(String keyId) {
		if (keyId == null || !KEY_ID.matcher(keyId).matches()) {
			throw new IllegalArgumentException("Persistence encryption key id must match " + KEY_ID.pattern());
		}
		return keyId;
	}

	private static String requirePurpose(String purpose) {
		if (purpose == null || purpose.isBlank()) {
			throw new IllegalArgumentException("Persistence encryption purpose is required");
		}
		return purpose;
	}
}
