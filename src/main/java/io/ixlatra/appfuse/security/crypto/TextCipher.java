/*
 * Two-way string transformation contract. identity() returns a shared enum singleton whose encrypt
 * and decrypt return their argument unchanged, including null.
 */
package io.ixlatra.appfuse.security.crypto;

public interface TextCipher {

	String encrypt(String plaintext);

	String decrypt(String ciphertext);

	static TextCipher identity() {
		return IdentityTextCipher.INSTANCE;
	}

	enum IdentityTextCipher implements TextCipher {
		INSTANCE;

		@Override
		public String encrypt(String plaintext) {
			return plaintext;
		}

		@Override
		public String decrypt(String ciphertext) {
			return ciphertext;
		}
	}
}
