/*
 * Signals a refused refresh credential as a BadCredentialsException subtype, so handlers for bad
 * credentials also catch it.
 */
package io.ixlatra.appfuse.security.auth;

import org.springframework.security.authentication.BadCredentialsException;

/** Authentication failure for a rejected refresh credential. */
public class RefreshSessionRejectedException extends BadCredentialsException {

  public RefreshSessionRejectedException(String message) {
    super(message);
  }

  public RefreshSessionRejectedException(String message, Throwable cause) {
    super(message, cause);
  }
}
