/*
 * Binds a session to a context value and, optionally, an app, with an activation deadline that
 * marks the binding pending until activated() clears it. The constructor enforces a non-blank
 * value of at most 255 characters, an app that is null or non-blank and at most 100 characters,
 * and an app whenever a deadline is set.
 */
package io.ixlatra.appfuse.security.auth;

import java.time.Instant;
import java.util.Objects;

/** Optional context binding for one server-side Session. */
public record SessionContextBinding(String value, String app, Instant activationExpiresAt) {

  public static final String CLAIM = "credentialContext";
  public static final String PENDING_CLAIM = "credentialActivationRequired";

  public SessionContextBinding(String value, String app, Instant activationExpiresAt) {
    // A null value fails with NullPointerException, not the IllegalArgumentException used for the
    // other checks.
    Objects.requireNonNull(value, "value");
    if (value.isBlank() || value.length() > 255) {
      throw new IllegalArgumentException("Invalid context binding");
    }
    if (app != null && (app.isBlank() || app.length() > 100)) {
      throw new IllegalArgumentException("Invalid app");
    }
    if (activationExpiresAt != null && app == null) {
      throw new IllegalArgumentException("Activation requires an explicit app");
    }
    this.value = value;
    this.app = app;
    this.activationExpiresAt = activationExpiresAt;
  }

  public boolean pending() {
    return activationExpiresAt != null;
  }

  public SessionContextBinding activated() {
    // Rebuilt through the constructor with a null deadline, so pending() turns false while value
    // and app are kept.
    return new SessionContextBinding(value, app, null);
  }
}
