package io.ixlatra.appfuse.security.auth;

import java.util.Objects;

/** Decides whether an authentication subject is allowed to log in to a given client application. */
@FunctionalInterface
public interface LoginPolicy {

  /** The login-time operation being authorized. */
  enum Operation {
    LOGIN,
    IMPERSONATION_ENTER,
    IMPERSONATION_EXIT
  }

  /**
   * Immutable request context. A plain login has no source session; an identity switch requires
   * the verified session it starts from.
   */
  record Context(Operation operation, RefreshSessionStore.Session source) {
    public Context {
      Objects.requireNonNull(operation, "operation");
      // LOGIN requires a null source. IMPERSONATION_ENTER and IMPERSONATION_EXIT require a
      // non-null one. Either mismatch throws.
      if ((operation == Operation.LOGIN) != (source == null)) {
        throw new IllegalArgumentException("Identity switch requires a verified source session");
      }
    }

    /** A normal credential login has no switch source. */
    public static Context login() {
      return new Context(Operation.LOGIN, null);
    }
  }

  /**
   * @param subject the authenticated principal attempting to log in
   * @param app the client application the login is targeted at
   * @return true if this subject may log in to {@code app}
   */
  boolean allows(AuthPrincipal subject, String app);

  /**
   * Context-aware decision. The default ignores the context and delegates to {@link
   * #allows(AuthPrincipal, String)}.
   */
  default boolean allows(AuthPrincipal subject, String app, Context context) {
    // The default ignores the operation, so impersonation enter and exit are judged like a plain
    // login unless overridden.
    return allows(subject, app);
  }
}
