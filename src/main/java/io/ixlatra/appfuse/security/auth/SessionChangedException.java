package io.ixlatra.appfuse.security.auth;

/** The session family changed unexpectedly. */
public class SessionChangedException extends RuntimeException {
  /**
   * Unchecked, so callers along the store path need not declare it.
   */
  public SessionChangedException() {
    super("Session family changed");
  }
}
