/*
 * Gathers host, port, an Authenticator and JavaMail properties through chained calls; build then
 * checks them and returns a JavaMailSenderImpl backed by a new Session. The constructor seeds SMTP
 * with authentication on and STARTTLS required. property, properties and oauth2 add or overwrite
 * keys in one shared Properties object, so later calls win. forGmail and forOffice365 preset the
 * host, the default port and the XOAUTH2 settings, while smtp sets host, port and a
 * BasicAuthenticator in one step.
 */
package io.ixlatra.appfuse.mail;

import jakarta.mail.Authenticator;
import jakarta.mail.Session;

import java.util.Properties;

import lombok.extern.slf4j.Slf4j;

import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.JavaMailSenderImpl;

/**
 * 支援 OAuth2 的郵件發送器構建器，支援 Gmail、Office365 等服務
 *
 * <p>使用範例：</p>
 * <pre>
 * // Gmail OAuth2
 * JavaMailSender mailSender = JavaMailSenderBuilder.forGmail(authenticator)
 *     .build();
 *
 * // Office365 OAuth2
 * JavaMailSender mailSender = JavaMailSenderBuilder.forOffice365(authenticator)
 *     .build();
 *
 * // SMTP 基本認證
 * JavaMailSender mailSender = JavaMailSenderBuilder.create("smtp.gmail.com", 587)
 *     .smtp("smtp.gmail.com", 587, "username", "password")
 *     .build();
 * </pre>
 *
 */
@Slf4j
public class JavaMailSenderBuilder {

  /**
   * The port used whenever the host-only constructor or factory is called.
   */
  private static final int DEFAULT_SMTP_PORT = 587;

  private String host;
  private int port = DEFAULT_SMTP_PORT;
  private Authenticator authenticator;
  /**
   * Shared by every property call and passed to the Session at build time; a key put later
   * replaces the earlier value.
   */
  private final Properties properties = new Properties();

  /** 使用指定主機和默認端口創建構建器 */
  public JavaMailSenderBuilder(String host) {
    this(host, DEFAULT_SMTP_PORT);
  }

  /** 使用指定主機和端口創建構建器 */
  public JavaMailSenderBuilder(String host, int port) {
    this.host = host;
    this.port = port;
    // 設置基本的 JavaMail 屬性
    properties.put("mail.transport.protocol", "smtp");
    properties.put("mail.smtp.auth", "true");
    properties.put("mail.smtp.starttls.enable", "true");
    // With STARTTLS required, the connection fails instead of continuing in plain text when the
    // server offers no STARTTLS.
    properties.put("mail.smtp.starttls.required", "true");
  }

  /** 創建用於構建郵件發送器的新實例 */
  public static JavaMailSenderBuilder create(String host) {
    return new JavaMailSenderBuilder(host);
  }

  /** 創建指定端口的新構建器實例 */
  public static JavaMailSenderBuilder create(String host, int port) {
    return new JavaMailSenderBuilder(host, port);
  }

  /** 為 Gmail 配置 OAuth2 */
  public static JavaMailSenderBuilder forGmail(Authenticator authenticator) {
    // The port stays at 587 because the host-only factory is used.
    return JavaMailSenderBuilder.create("smtp.gmail.com").oauth2().authenticator(authenticator);
  }

  /** 為 Office365 配置 OAuth2 */
  public static JavaMailSenderBuilder forOffice365(Authenticator authenticator) {
    return JavaMailSenderBuilder.create("smtp.office365.com").oauth2().authenticator(authenticator);
  }

  /** 設置 SMTP 主機 */
  public JavaMailSenderBuilder host(String host) {
    this.host = host;
    return this;
  }

  /** 設置 SMTP 端口 */
  public JavaMailSenderBuilder port(int port) {
    this.port = port;
    return this;
  }

  /** 設置 Authenticator */
  public JavaMailSenderBuilder authenticator(Authenticator authenticator) {
    this.authenticator = authenticator;
    return this;
  }

  /** 添加單個郵件屬性 */
  public JavaMailSenderBuilder property(String key, String value) {
    this.properties.put(key, value);
    return this;
  }

  /** 添加多個郵件屬性 */
  public JavaMailSenderBuilder properties(Properties props) {
    // putAll can overwrite the constructor defaults, e.g. passing
    // mail.smtp.starttls.required=false turns that requirement off.
    this.properties.putAll(props);
    return this;
  }

  /** 使用基本認證配置 SMTP */
  public JavaMailSenderBuilder smtp(String host, int port, String username, String password) {
    this.host = host;
    this.port = port;
    // Replaces any authenticator set earlier, including the one passed to forGmail or
    // forOffice365.
    this.authenticator = new BasicAuthenticator(username, password);
    return this;
  }

  /** 配置 OAuth2（XOAUTH2）認證機制 */
  public JavaMailSenderBuilder oauth2() {
    // Limits SMTP authentication to the XOAUTH2 mechanism.
    properties.put("mail.smtp.auth.mechanisms", "XOAUTH2");
    properties.put("mail.smtp.auth.oauth2.disable", "false");
    return this;
  }

  /** 構建配置好的 JavaMailSender */
  public JavaMailSender build() {
    // Both checks run before anything is created, so a failed build leaves no sender behind.
    if (host == null || host.trim().isEmpty()) {
      throw new IllegalArgumentException("Host 不能為空");
    }
    if (authenticator == null) {
      throw new IllegalArgumentException("Authenticator 不能為空");
    }

    JavaMailSenderImpl mailSender = new JavaMailSenderImpl();
    mailSender.setHost(host);
    mailSender.setPort(port);

    // 創建帶有認證和屬性的 JavaMail Session
    Session session = Session.getInstance(properties, authenticator);
    mailSender.setSession(session);

    log.info("已配置郵件發送器: {}:{}", host, port);
    return mailSender;
  }
}
