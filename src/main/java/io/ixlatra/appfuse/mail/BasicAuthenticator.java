/*
 * Supplies one fixed username and password to JavaMail whenever the session asks for SMTP
 * credentials, logging only the username at debug level.
 */
package io.ixlatra.appfuse.mail;

import jakarta.mail.Authenticator;
import jakarta.mail.PasswordAuthentication;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@RequiredArgsConstructor
public class BasicAuthenticator extends Authenticator {

  private final String username;
  private final String password;

  @Override
  protected PasswordAuthentication getPasswordAuthentication() {
    log.debug("提供 SMTP 基本認證：用戶 {}", username);
    return new PasswordAuthentication(username, password);
  }
}
