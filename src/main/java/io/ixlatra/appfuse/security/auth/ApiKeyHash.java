package io.ixlatra.appfuse.security.auth;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * The stored form of an API key: its SHA-256 digest in lowercase hex. The same key always gives
 * the same hash, so an application keeps only hashes and looks principals up by them.
 */
public final class ApiKeyHash {

	private ApiKeyHash() {
	}

	public static String of(String rawKey) {
		if (rawKey == null) {
			throw new IllegalArgumentException("rawKey is required.");
		}
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(rawKey.getBytes(StandardCharsets.UTF_8));
			return HexFormat.of().formatHex(digest);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("SHA-256 is not available", e);
		}
	}
}
