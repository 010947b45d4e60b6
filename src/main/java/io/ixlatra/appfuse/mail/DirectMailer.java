/*
 * Wraps another JavaMailSender and applies an outbound policy to each message that goes through
 * the send methods: first a subject prefix and headers, then either a redirect of every recipient
 * to one test address or a domain firewall that drops disallowed recipients. The constructor fixes
 * the policy state through applyPolicy, and each send reads it; delivery itself is always left to
 * the delegate. MimeMessages are edited in place, while SimpleMailMessages get the prefix in place
 * but are copied before their recipients change. Redirect takes precedence over the firewall, and
 * a message left with no recipients raises MailBlockedException. The diagnostic helpers test the
 * connection, send a test email outside the policy and report sender details.
 */
package io.ixlatra.appfuse.mail;

import jakarta.mail.Address;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.io.InputStream;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.lang.NonNull;
import org.springframework.mail.MailException;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.mail.javamail.MimeMessagePreparator;

@Slf4j
public class DirectMailer implements Mailer, JavaMailSender {

  /**
   * Does the actual delivery, and createMimeMessage and the diagnostics go through it too, so its
   * type decides whether debug mode and connection details are reachable.
   */
  private final JavaMailSender delegate;

  // mail firewall config
  private boolean firewallEnabled = false;
  /**
   * Holds lowercased domains and is filled only by applyPolicy; with the firewall on, an empty set
   * blocks every recipient.
   */
  private Set<String> allowedDomains = new HashSet<>();

  // test/demo mode: reroute all recipients to a single address
  private boolean redirectEnabled = false;
  private String redirectAddress;

  // subject prefix and headers stamped onto outgoing mail
  private String noticeSubjectPrefix;
  /**
   * Written onto each MimeMessage in insertion order; SimpleMailMessage cannot carry them.
   */
  private Map<String, String> noticeHeaders = new LinkedHashMap<>();

  // policy-resolved default From mailbox for compose(); may be null
  private final String defaultFrom;

  /**
   * Same as the four-argument form with no override, so the policy's own subject prefix applies.
   */
  public DirectMailer(JavaMailSender delegate, MailOutboundPolicy policy, String defaultFrom) {
    this(delegate, policy, defaultFrom, null);
  }

  public DirectMailer(
      JavaMailSender delegate,
      MailOutboundPolicy policy,
      String defaultFrom,
      String subjectPrefixOverride) {
    this.delegate = delegate;
    this.defaultFrom = defaultFrom;
    // policy must be non-null, since applyPolicy reads it at once and keeps only the values it
    // takes from it.
    applyPolicy(policy, subjectPrefixOverride);
  }

  /** Constructor without an outbound policy; no default From is set. */
  DirectMailer(JavaMailSender delegate) {
    // Firewall, redirect, prefix and headers all keep their field defaults, so every send goes
    // straight to the delegate.
    this.delegate = delegate;
    this.defaultFrom = null;
  }

  /**
   * Each feature is only switched on, never off, so fields keep their defaults when the policy
   * leaves a feature inactive. Example: an override of "[TEST] " with a policy prefix of "[UAT] "
   * gives "[TEST] ", while a blank override such as " " falls back to "[UAT] ".
   */
  private void applyPolicy(MailOutboundPolicy policy, String subjectPrefixOverride) {
    if (policy.isFirewallActive()) {
      this.firewallEnabled = true;
      // Lowercasing here pairs with the lowercase lookup in isEmailAllowed, so a configured
      // Example.COM matches mail sent to example.com.
      policy.getAllowedDomains().forEach(domain -> this.allowedDomains.add(domain.toLowerCase()));
    }
    if (policy.isDebugEnabled()) {
      enableDebug();
    }
    if (policy.isRedirectActive()) {
      this.redirectEnabled = true;
      // Stored even when blank; in that case isRedirectEnabled reports false and the firewall path
      // runs instead.
      this.redirectAddress = policy.getRedirectTo();
    }
    // A non-blank subject prefix override wins over the policy prefix.
    String prefix =
        (subjectPrefixOverride != null && !subjectPrefixOverride.isBlank())
            ? subjectPrefixOverride
            : policy.getNoticeSubjectPrefix();
    if (prefix != null && !prefix.isBlank()) {
      this.noticeSubjectPrefix = prefix;
    }
    if (!policy.getNoticeHeaders().isEmpty()) {
      // The copy separates this mailer from whatever map the policy returned.
      this.noticeHeaders = new LinkedHashMap<>(policy.getNoticeHeaders());
    }
  }

  @Override
  public MimeMessageBuilder compose() {
    MimeMessageBuilder builder = MimeMessageBuilder.create(this);
    // A null or blank default leaves From unset on the builder.
    if (defaultFrom != null && !defaultFrom.isBlank()) {
      builder.from(defaultFrom);
    }
    return builder;
  }

  public String getDefaultFrom() {
    return defaultFrom;
  }

  public boolean isFirewallEnabled() {
    return firewallEnabled;
  }

  public Set<String> getAllowedDomains() {
    // Returns a copy, so changing it has no effect on filtering.
    return new HashSet<>(allowedDomains);
  }

  public boolean isRedirectEnabled() {
    // Redirect counts as on only when there is a non-blank target. Example: the flag is true but
    // the address is " ", so this returns false and send takes the firewall path.
    return redirectEnabled && redirectAddress != null && !redirectAddress.isBlank();
  }

  public String getRedirectAddress() {
    return redirectAddress;
  }

  public String getNoticeSubjectPrefix() {
    return noticeSubjectPrefix;
  }

  public Map<String, String> getNoticeHeaders() {
    // Returns a copy, so changing it does not alter the headers that get stamped.
    return new LinkedHashMap<>(noticeHeaders);
  }

  /**
   * Debug can only be set on a JavaMailSenderImpl's session; any other delegate only gets a
   * warning logged.
   */
  private void enableDebug() {
    if (delegate instanceof JavaMailSenderImpl) {
      JavaMailSenderImpl senderImpl = (JavaMailSenderImpl) delegate;
      senderImpl.getSession().setDebug(true);
      log.info("JavaMail debug mode enabled");
    } else {
      log.warn("Cannot enable debug mode - delegate is not JavaMailSenderImpl");
    }
  }

  public boolean isDebugEnabled() {
    // Reads the live session flag rather than a stored field, so it also shows changes made to the
    // session elsewhere.
    if (delegate instanceof JavaMailSenderImpl) {
      return ((JavaMailSenderImpl) delegate).getSession().getDebug();
    }
    return false;
  }

  private boolean isEmailAllowed(String email) {
    if (email == null) {
      return false;
    }

    if (allowedDomains.isEmpty()) {
      return false;
    }

    String domain = extractDomain(email);
    boolean allowed = allowedDomains.contains(domain.toLowerCase());

    if (!allowed) {
      log.warn(
          "Email blocked by domain filter - Email: {}, Domain: {}, Allowed domains: {}",
          email,
          domain,
          allowedDomains);
    }

    return allowed;
  }

  private String extractDomain(String email) {
    int atIndex = email.lastIndexOf('@');
    if (atIndex > 0 && atIndex < email.length() - 1) {
      return email.substring(atIndex + 1);
    }
    return "";
  }

  private Address[] filterAllowedRecipients(Address[] recipients) {
    // Returns an empty array when the firewall is off, so callers use it only after checking
    // firewallEnabled. Recipients that are not InternetAddress are dropped because there is no
    // address text to check.
    if (!firewallEnabled || recipients == null || recipients.length == 0) {
      return new Address[0];
    }

    return Arrays.stream(recipients)
        .filter(
            addr -> {
              if (addr instanceof InternetAddress) {
                InternetAddress inetAddr = (InternetAddress) addr;
                return isEmailAllowed(inetAddr.getAddress());
              } else {
                log.warn(
                    "Email blocked by firewall - Unknown recipient type: {}", addr.getClass().getName());
                return false;
              }
            })
        .toArray(Address[]::new);
  }

  private String[] filterAllowedRecipients(String[] recipients) {
    // Same contract as the Address version: an empty result when the firewall is off or the input
    // is null or empty.
    if (!firewallEnabled || recipients == null || recipients.length == 0) {
      return new String[0];
    }

    return Arrays.stream(recipients).filter(this::isEmailAllowed).toArray(String[]::new);
  }

  private boolean shouldBlockEmail(String... recipients) {
    if (!firewallEnabled) {
      return false;
    }

    if (allowedDomains.isEmpty()) {
      log.info("Email blocked by firewall - No allowed domains configured");
      return true;
    }

    String[] allowedRecipients = filterAllowedRecipients(recipients);

    if (allowedRecipients.length == 0) {
      log.info(
          "Email blocked by firewall - No recipients in allowed domains. Original recipients: {}, Allowed domains: {}",
          recipients,
          allowedDomains);
      return true;
    }

    if (allowedRecipients.length != recipients.length) {
      log.info(
          "Some recipients filtered by firewall. Original count: {}, Allowed count: {}, Allowed domains: {}",
          recipients.length,
          allowedRecipients.length,
          allowedDomains);
    }

    return false;
  }

  /**
   * Rewrites the message so every address (To/Cc/Bcc) becomes the configured redirect target,
   * remembering the original recipients in an {@code X-Original-To} header and the subject. In
   * this test/demo mode the firewall filter is skipped.
   */
  private void applyRedirect(MimeMessage mimeMessage) throws MessagingException {
    // Read before the headers are cleared, otherwise the original list would be lost.
    Address[] original = mimeMessage.getAllRecipients();
    String originalDesc = describeRecipients(original);

    // Setting null removes each header, so Cc and Bcc copies disappear and only the redirect
    // target receives the message.
    mimeMessage.setRecipients(Message.RecipientType.TO, (Address[]) null);
    mimeMessage.setRecipients(Message.RecipientType.CC, (Address[]) null);
    mimeMessage.setRecipients(Message.RecipientType.BCC, (Address[]) null);
    // An unparseable redirect address throws here, and send wraps that in a MailException before
    // anything is delivered.
    mimeMessage.setRecipient(Message.RecipientType.TO, new InternetAddress(redirectAddress));
    mimeMessage.setHeader("X-Original-To", originalDesc);
    // The subject read here already carries the notice prefix, because send applies the notice
    // before the redirect.
    mimeMessage.setSubject(redirectedSubject(mimeMessage.getSubject(), originalDesc), "UTF-8");

    log.warn("Mail redirected (test/demo mode) - original recipients [{}] -> {}", originalDesc, redirectAddress);
  }

  /** Redirect variant for {@link SimpleMailMessage}; returns a copy with all recipients pointed at the redirect target. */
  private SimpleMailMessage applyRedirect(SimpleMailMessage simpleMessage) {
    String originalDesc = describeRecipients(simpleMessage.getTo(), simpleMessage.getCc(), simpleMessage.getBcc());
    // Works on a copy so the caller's lists stay unchanged; To is replaced by the single target,
    // and Cc and Bcc are cleared.
    SimpleMailMessage redirected = new SimpleMailMessage(simpleMessage);
    redirected.setTo(redirectAddress);
    redirected.setCc((String[]) null);
    redirected.setBcc((String[]) null);
    redirected.setSubject(redirectedSubject(simpleMessage.getSubject(), originalDesc));

    log.warn("Mail redirected (test/demo mode) - original recipients [{}] -> {}", originalDesc, redirectAddress);
    return redirected;
  }

  private String redirectedSubject(String original, String originalDesc) {
    String prefix = "[REDIRECTED→" + originalDesc + "] ";
    return original == null ? prefix.trim() : prefix + original;
  }

  private boolean hasNoticePrefix() {
    return noticeSubjectPrefix != null && !noticeSubjectPrefix.isBlank();
  }

  /** Stamps the configured subject prefix / headers onto an outgoing MimeMessage. */
  private void applyNotice(MimeMessage mimeMessage) throws MessagingException {
    // Prepends to whatever subject the message has at this moment, e.g. "[UAT] " and "Report" give
    // "[UAT] Report", and a null subject gives the prefix alone.
    if (hasNoticePrefix()) {
      String subject = mimeMessage.getSubject();
      mimeMessage.setSubject(noticeSubjectPrefix + (subject == null ? "" : subject), "UTF-8");
    }
    for (Map.Entry<String, String> e : noticeHeaders.entrySet()) {
      // setHeader replaces any existing value of the same name rather than adding a second one.
      mimeMessage.setHeader(e.getKey(), e.getValue());
    }
  }

  /** Subject-prefix stamping for {@link SimpleMailMessage} (headers are not possible here). */
  private void applyNoticeSubject(SimpleMailMessage simpleMessage) {
    // Changes the caller's message itself, unlike the redirect and filter steps, which work on a
    // copy.
    if (hasNoticePrefix()) {
      String subject = simpleMessage.getSubject();
      simpleMessage.setSubject(noticeSubjectPrefix + (subject == null ? "" : subject));
    }
  }

  private String describeRecipients(Address[] recipients) {
    // Null or empty input gives "(none)", so log lines and exception text always have a value.
    if (recipients == null || recipients.length == 0) {
      return "(none)";
    }
    return Arrays.stream(recipients).map(Address::toString).collect(Collectors.joining(", "));
  }

  private String describeRecipients(String[]... recipientGroups) {
    // Joins all non-null groups in order, e.g. To [a], Cc null, Bcc [b] gives "a, b"; if every
    // group is null or empty the result is "(none)".
    List<String> all = new ArrayList<>();
    for (String[] group : recipientGroups) {
      if (group != null) {
        Collections.addAll(all, group);
      }
    }
    return all.isEmpty() ? "(none)" : String.join(", ", all);
  }

  @NonNull
  @Override
  public MimeMessage createMimeMessage() {
    // Delegated so new messages are created from the delegate's session and settings.
    return delegate.createMimeMessage();
  }

  @NonNull
  @Override
  public MimeMessage createMimeMessage(@NonNull InputStream contentStream) throws MailException {
    return delegate.createMimeMessage(contentStream);
  }

  @Override
  public void send(@NonNull MimeMessage mimeMessage) throws MailException {
    try {
      applyNotice(mimeMessage);

      if (isRedirectEnabled()) {
        applyRedirect(mimeMessage);
        delegate.send(mimeMessage);
        log.debug("MimeMessage redirected and sent to: {}", redirectAddress);
        return;
      }

      if (firewallEnabled) {
        // Captured before filtering so the exception can name the recipients that were removed.
        String originalDesc = describeRecipients(mimeMessage.getAllRecipients());
        for (Message.RecipientType type :
            new Message.RecipientType[] {
              Message.RecipientType.TO, Message.RecipientType.CC, Message.RecipientType.BCC
            }) {
          Address[] recipients = mimeMessage.getRecipients(type);
          if (recipients == null || recipients.length == 0) {
            continue;
          }
          Address[] allowedRecipients = filterAllowedRecipients(recipients);

          if (allowedRecipients.length != recipients.length) {
            mimeMessage.setRecipients(type, (Address[]) null);
            for (Address recipient : allowedRecipients) {
              mimeMessage.addRecipient(type, recipient);
            }
          }
        }

        Address[] remaining = mimeMessage.getAllRecipients();
        // Blocks only when To, Cc and Bcc are all empty after filtering; one surviving Bcc is
        // enough for the message to be sent.
        if (remaining == null || remaining.length == 0) {
          throw new MailBlockedException(
              "All recipients blocked by mail firewall (allowed domains: "
                  + allowedDomains
                  + ", original recipients: "
                  + originalDesc
                  + ")");
        }
      }

      delegate.send(mimeMessage);
      log.debug("MimeMessage sent successfully to: {}", (Object) mimeMessage.getAllRecipients());

    } catch (MailBlockedException e) {
      // Rethrown unchanged so callers can tell a firewall block from a delivery failure; every
      // other exception, including a MailException from the delegate, is wrapped in a new
      // anonymous MailException.
      throw e;
    } catch (Exception e) {
      log.error("Failed to send MimeMessage", e);
      throw new MailException("Failed to send email", e) {};
    }
  }

  @Override
  public void send(@NonNull MimeMessage... mimeMessages) throws MailException {
    // Messages go out one at a time; the first failure ends the loop, so earlier messages are
    // already delivered and later ones are not sent.
    for (MimeMessage mimeMessage : mimeMessages) {
      send(mimeMessage);
    }
  }

  @Override
  public void send(@NonNull MimeMessagePreparator mimeMessagePreparator) throws MailException {
    MimeMessage mimeMessage = createMimeMessage();

    try {
      // Any failure here, including a MailBlockedException from send, is caught below and wrapped,
      // so preparator callers get a generic MailException with the block as its cause.
      mimeMessagePreparator.prepare(mimeMessage);
      send(mimeMessage);
    } catch (Exception e) {
      log.error("Failed to prepare and send MimeMessage", e);
      throw new MailException("Failed to prepare and send email", e) {};
    }
  }

  @Override
  public void send(@NonNull MimeMessagePreparator... mimeMessagePreparators) throws MailException {
    // Stops at the first failure, like the MimeMessage array version.
    for (MimeMessagePreparator preparator : mimeMessagePreparators) {
      send(preparator);
    }
  }

  @Override
  public void send(@NonNull SimpleMailMessage simpleMessage) throws MailException {
    // Runs before the redirect so that the redirected subject wraps the prefixed one.
    applyNoticeSubject(simpleMessage);

    if (isRedirectEnabled()) {
      // The redirected copy goes straight to the delegate and skips the firewall entirely.
      delegate.send(applyRedirect(simpleMessage));
      log.debug("SimpleMailMessage redirected and sent to: {}", redirectAddress);
      return;
    }

    // For SimpleMailMessage only To decides whether the message is blocked; Cc and Bcc are
    // filtered but never block it.
    String[] originalRecipients = simpleMessage.getTo();

    // With the firewall on, a null To counts as having no allowed recipient and blocks, even if Cc
    // holds allowed addresses.
    if (shouldBlockEmail(originalRecipients)) {
      throw new MailBlockedException(
          "All recipients blocked by mail firewall (allowed domains: "
              + allowedDomains
              + ", original recipients: "
              + describeRecipients(originalRecipients)
              + ")");
    }

    if (firewallEnabled && originalRecipients != null) {
      String[] allowedRecipients = filterAllowedRecipients(originalRecipients);
      String[] cc = simpleMessage.getCc();
      String[] bcc = simpleMessage.getBcc();
      String[] allowedCc = cc == null ? null : filterAllowedRecipients(cc);
      String[] allowedBcc = bcc == null ? null : filterAllowedRecipients(bcc);

      if (allowedRecipients.length != originalRecipients.length
          || (cc != null && allowedCc.length != cc.length)
          || (bcc != null && allowedBcc.length != bcc.length)) {
        // Copied so the caller's recipient lists stay as they were.
        SimpleMailMessage filteredMessage = new SimpleMailMessage(simpleMessage);
        filteredMessage.setTo(allowedRecipients);
        filteredMessage.setCc(allowedCc);
        filteredMessage.setBcc(allowedBcc);

        delegate.send(filteredMessage);
        log.debug("SimpleMailMessage sent to filtered recipients: {}", (Object) allowedRecipients);
        return;
      }
    }

    // Unlike the MimeMessage path, exceptions from the delegate propagate here unwrapped.
    delegate.send(simpleMessage);
    log.debug("SimpleMailMessage sent successfully to: {}", (Object) originalRecipients);
  }

  @Override
  public void send(@NonNull SimpleMailMessage... simpleMessages) throws MailException {
    for (SimpleMailMessage simpleMessage : simpleMessages) {
      send(simpleMessage);
    }
  }

  @Override
  public Mailer.MailConnectionTestResult testConnection() {
    log.info("開始測試郵件發送器連接...");

    try {
      if (delegate instanceof JavaMailSenderImpl) {
        JavaMailSenderImpl senderImpl = (JavaMailSenderImpl) delegate;

        // getTransport picks the protocol from the session's mail.transport.protocol, which
        // sessions from JavaMailSenderBuilder set to smtp.
        Transport transport = senderImpl.getSession().getTransport();
        transport.connect(
            senderImpl.getHost(),
            senderImpl.getPort(),
            senderImpl.getUsername(),
            senderImpl.getPassword());
        transport.close();

        log.info("郵件發送器連接測試成功");
        return new Mailer.MailConnectionTestResult(
            true,
            "連接成功",
            senderImpl.getHost(),
            senderImpl.getPort(),
            senderImpl.getUsername());
      }

      delegate.createMimeMessage();
      log.info("郵件發送器基本功能測試成功");
      return new Mailer.MailConnectionTestResult(true, "基本功能測試成功", null, -1, null);

    } catch (MessagingException e) {
      log.error("郵件發送器連接測試失敗", e);
      return new Mailer.MailConnectionTestResult(false, "連接失敗: " + e.getMessage(), null, -1, null);
    } catch (Exception e) {
      log.error("郵件發送器測試過程中發生未預期錯誤", e);
      return new Mailer.MailConnectionTestResult(false, "測試失敗: " + e.getMessage(), null, -1, null);
    }
  }

  /**
   * Sends through the delegate directly, so the prefix, redirect and firewall are all bypassed and
   * the mail goes to the given address. The result records the subject argument as passed, so a
   * null stays null even though a default subject was sent.
   */
  public MailSendTestResult sendTestEmail(String testRecipient, String testSubject) {
    log.info("開始發送測試郵件到: {}", testRecipient);

    try {
      SimpleMailMessage testMessage = new SimpleMailMessage();
      testMessage.setTo(testRecipient);
      testMessage.setSubject(testSubject != null ? testSubject : "郵件發送器測試");
      testMessage.setText(
          "這是一封測試郵件，用於驗證郵件發送器是否正常運作。\n\n發送時間: " + LocalDateTime.now());

      delegate.send(testMessage);

      log.info("測試郵件發送成功到: {}", testRecipient);
      return new MailSendTestResult(true, "測試郵件發送成功", testRecipient, testSubject);

    } catch (Exception e) {
      log.error("測試郵件發送失敗到: {}", testRecipient, e);
      return new MailSendTestResult(
          false, "測試郵件發送失敗: " + e.getMessage(), testRecipient, testSubject);
    }
  }

  public MailSenderInfo getMailSenderInfo() {
    // Host, port, username and protocol are available only for a JavaMailSenderImpl; other
    // delegates get placeholder text and port -1, while the firewall flag and the domain count are
    // reported in both cases.
    if (delegate instanceof JavaMailSenderImpl) {
      JavaMailSenderImpl senderImpl = (JavaMailSenderImpl) delegate;
      return new MailSenderInfo(
          senderImpl.getHost(),
          senderImpl.getPort(),
          senderImpl.getUsername(),
          senderImpl.getProtocol(),
          delegate.getClass().getSimpleName(),
          firewallEnabled,
          allowedDomains.size());
    }

    return new MailSenderInfo(
        "未知", -1, "未知", "未知", delegate.getClass().getSimpleName(), firewallEnabled, allowedDomains.size());
  }

  /**
   * Immutable outcome of sendTestEmail; on failure, message holds the exception message after a
   * fixed lead text.
   */
  public static class MailSendTestResult {
    private final boolean success;
    private final String message;
    private final String recipient;
    private final String subject;

    public MailSendTestResult(boolean success, String message, String recipient, String subject) {
      this.success = success;
      this.message = message;
      this.recipient = recipient;
      this.subject = subject;
    }

    public boolean isSuccess() {
      return success;
    }

    public String getMessage() {
      return message;
    }

    public String getRecipient() {
      return recipient;
    }

    public String getSubject() {
      return subject;
    }

    @Override
    public String toString() {
      return String.format(
          "MailSendTestResult{success=%s, message='%s', recipient='%s', subject='%s'}",
          success, message, recipient, subject);
    }
  }

  /**
   * Immutable snapshot taken by getMailSenderInfo; it does not follow later changes to the sender.
   */
  public static class MailSenderInfo {
    private final String host;
    private final int port;
    private final String username;
    private final String protocol;
    private final String implementationClass;
    private final boolean firewallEnabled;
    private final int allowedDomainsCount;

    public MailSenderInfo(
        String host,
        int port,
        String username,
        String protocol,
        String implementationClass,
        boolean firewallEnabled,
        int allowedDomainsCount) {
      this.host = host;
      this.port = port;
      this.username = username;
      this.protocol = protocol;
      this.implementationClass = implementationClass;
      this.firewallEnabled = firewallEnabled;
      this.allowedDomainsCount = allowedDomainsCount;
    }

    public String getHost() {
      return host;
    }

    public int getPort() {
      return port;
    }

    public String getUsername() {
      return username;
    }

    public String getProtocol() {
      return protocol;
    }

    public String getImplementationClass() {
      return implementationClass;
    }

    public boolean isFirewallEnabled() {
      return firewallEnabled;
    }

    public int getAllowedDomainsCount() {
      return allowedDomainsCount;
    }

    @Override
    public String toString() {
      return String.format(
          "MailSenderInfo{host='%s', port=%d, username='%s', protocol='%s', implementationClass='%s', firewallEnabled=%s, allowedDomainsCount=%d}",
          host,
          port,
          username,
          protocol,
          implementationClass,
          firewallEnabled,
          allowedDomainsCount);
    }
  }
}
