/*
 * Captures an endpoint's identity as entry id, optional scope and server base URL, and reduces it
 * to a fixed-length fingerprint string.
 */
package io.ixlatra.appfuse.web.url;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Objects;

public record PublicEndpointBinding(String entryId, String scopeId, String serverBaseUrl)
  implements Serializable {
  public PublicEndpointBinding { Objects.requireNonNull(entryId, "entryId"); Objects.requireNonNull(serverBaseUrl, "serverBaseUrl"); }

  public String credentialContext() {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream data = new DataOutputStream(bytes);
      data.writeUTF(entryId);
      // The presence flag keeps a null scope distinct in the hashed bytes from any scope string
      // that is written.
      data.writeBoolean(scopeId != null);
      if (scopeId != null) data.writeUTF(scopeId);
      data.writeUTF(serverBaseUrl);
      // SHA-256 yields 32 bytes, which unpadded URL-safe Base64 renders as 43 characters.
      return Base64.getUrlEncoder().withoutPadding().encodeToString(
        MessageDigest.getInstance("SHA-256").digest(bytes.toByteArray()));
    } catch (IOException | NoSuchAlgorithmException exception) {
      throw new IllegalStateException("Cannot fingerprint public endpoint", exception);
    }
  }

  /**
   * Record equality compares all three components with the binding derived from the endpoint.
   */
  public boolean matches(PublicEndpoint endpoint) { return equals(endpoint.binding()); }
}
