package io.ixlatra.appfuse.security.auth;

import java.util.List;
import java.util.Optional;

import org.springframework.security.core.userdetails.UserDetails;

/**
 * Application extension point for an acting login session. The contributor receives a validated
 * login name and can replace the effective principal and set the grantor chain.
 *
 * <p>Returning empty keeps the login a direct session.
 */
public interface LoginActingContributor {

  /**
   * Establishes the session for a validated login name, or empty for a direct login.
   *
   * @param loginName the validated login name
   */
  Optional<ActingLogin> contribute(String loginName);

  /** The login Session's subject context after delegation is applied. */
  record ActingLogin(
      UserDetails effectivePrincipal,
      List<String> grantors,
      List<String> roles,
      List<String> authorities) {}
}
