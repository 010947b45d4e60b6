/*
 * Supplies RSA key pairs either by generating fresh ones or by decoding configured base64 key
 * material, the private key as PKCS#8 and the public key as X.509. Both methods are static and
 * keep no state.
 */
package io.ixlatra.appfuse.security.auth;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/** Generates RSA key pairs and decodes configured RSA PKCS#8 and X.509 keys. */
public final class RsaKeyPairs {

  private RsaKeyPairs() {}

  /** Generates a fresh RSA key pair of at least 2048 bits. */
  public static KeyPair generate(int keySize) throws GeneralSecurityException {
    // Sizes below 2048 are rejected before any provider lookup; larger sizes go to the provider,
    // which may still reject values it does not support.
    if (keySize < 2048) {
      throw new IllegalArgumentException("RSA key size must be at least 2048 bits");
    }
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(keySize);
    return generator.generateKeyPair();
  }

  public static KeyPair decode(String privateKey, String publicKey)
      throws GeneralSecurityException {
    if (privateKey == null || privateKey.isBlank()) {
      throw new IllegalArgumentException("RSA private key must not be blank");
    }
    if (publicKey == null || publicKey.isBlank()) {
      throw new IllegalArgumentException("RSA public key must not be blank");
    }
    KeyFactory keyFactory = KeyFactory.getInstance("RSA");
    // Base64.getDecoder() is the basic decoder, so PEM header lines or line breaks raise
    // IllegalArgumentException; the input must be bare base64 of the DER bytes.
    PrivateKey decodedPrivateKey =
        keyFactory.generatePrivate(
            new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey)));
    PublicKey decodedPublicKey =
        keyFactory.generatePublic(
            new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
    // KeyPair takes the public key first, then the private key.
    return new KeyPair(decodedPublicKey, decodedPrivateKey);
  }
}
