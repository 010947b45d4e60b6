package io.ixlatra.appfuse.security.auth;

/** Issues and verifies session context bindings. */
public interface SessionContextPolicy {
  SessionContextBinding issue(
      AuthPrincipal principal, String subject, LoginPolicy.Context context);

  /**
   * Returns nothing, so rejecting a binding can only be done by throwing.
   */
  void requireCurrent(SessionContextBinding binding);
}
