/*
 * Creates refresh credentials of three dot-joined parts: a version tag, a random selector and a
 * random verifier. Each issue returns the plain value with two SHA-256 hashes, one of the whole
 * credential and one of the selector alone. rotate keeps the selector of a well-formed current
 * credential, so its selector hash stays the same while the verifier and full hash change.
 * selectorHash and rotate both parse through selector, which accepts only the exact version and
 * part lengths.
 */
package io.ixlatra.appfuse.security.auth;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Objects;
import java.util.Optional;

/**
 * Issues refresh credentials of the form {@code version.selector.verifier} and hashes them for
 * storage.
 */
public final class RefreshCredentialCodec {

  private static final String VERSION = "rs1";
  private static final int SELECTOR_BYTES = 16;
  private static final int VERIFIER_BYTES = 32;
  /**
   * Unpadded base64url of 16 bytes is 22 characters and of 32 bytes is 43, so these lengths must
   * track the byte counts above.
   */
  private static final int SELECTOR_LENGTH = 22;
  private static final int VERIFIER_LENGTH = 43;
  private static final Base64.Encoder BASE64_URL = Base64.getUrlEncoder().withoutPadding();

  private final SecureRandom secureRandom;

  public RefreshCredentialCodec() {
    this(new SecureRandom());
  }

  public RefreshCredentialCodec(SecureRandom secureRandom) {
    this.secureRandom = Objects.requireNonNull(secureRandom, "secureRandom must not be null");
  }

  public IssuedCredential issue() {
    String selector = randomBase64Url(SELECTOR_BYTES);
    return issueWithSelector(selector);
  }

  public IssuedCredential rotate(String currentCredential) {
    // A null, blank or malformed current credential gets a fresh selector rather than an error.
    String selector = selector(currentCredential).orElseGet(() -> randomBase64Url(SELECTOR_BYTES));
    return issueWithSelector(selector);
  }

  private IssuedCredential issueWithSelector(String selector) {
    String verifier = randomBase64Url(VERIFIER_BYTES);
    String credential = String.join(".", VERSION, selector, verifier);
    // The two hashes differ in scope: one covers the full credential, the other only the selector.
    return new IssuedCredential(credential, hash(credential), hash(selector));
  }

  public Optional<String> selectorHash(String credential) {
    return selector(credential).map(this::hash);
  }

  private Optional<String> selector(String credential) {
    if (credential == null || credential.isBlank()) {
      return Optional.empty();
    }
    // The -1 limit keeps trailing empty parts, so "rs1.abc." counts as three parts and then fails
    // the length check.
    String[] parts = credential.split("\\.", -1);
    if (parts.length != 3
        || !VERSION.equals(parts[0])
        || parts[1].length() != SELECTOR_LENGTH
        || parts[2].length() != VERIFIER_LENGTH) {
      return Optional.empty();
    }
    return Optional.of(parts[1]);
  }

  public String hash(String credential) {
    if (credential == null || credential.isBlank()) {
      throw new IllegalArgumentException("credential must not be blank");
    }
    try {
      byte[] digest =
          MessageDigest.getInstance("SHA-256").digest(credential.getBytes(StandardCharsets.UTF_8));
      // A 32-byte SHA-256 digest encodes to 43 unpadded base64url characters.
      return BASE64_URL.encodeToString(digest);
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException("SHA-256 is not available", e);
    }
  }

  private String randomBase64Url(int byteCount) {
    byte[] entropy = new byte[byteCount];
    secureRandom.nextBytes(entropy);
    return BASE64_URL.encodeToString(entropy);
  }

  public record IssuedCredential(String value, String hash, String selectorHash) {}
}
