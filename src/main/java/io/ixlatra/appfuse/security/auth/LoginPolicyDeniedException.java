package io.ixlatra.appfuse.security.auth;

import org.springframework.security.core.AuthenticationException;

/**
 * Authentication failure raised when the {@link LoginPolicy} disallows a subject for the requested
 * client application.
 */
public class LoginPolicyDeniedException extends AuthenticationException {

  /**
   * Being an AuthenticationException, it travels Spring Security's authentication-failure path.
   */
  public LoginPolicyDeniedException(String msg) {
    super(msg);
  }
}
