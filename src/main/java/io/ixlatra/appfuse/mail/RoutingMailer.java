package io.ixlatra.appfuse.mail;

import io.ixlatra.appfuse.oauth2.OAuth2Authenticator;

import jakarta.mail.internet.MimeMessage;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.mail.MailException;
import org.springframework.mail.javamail.JavaMailSender;

/**
 * Mailer that delegates to a Mailer instance selected at send-time.
 *
 * <p>Maintains an internal cache of {@link DirectMailer} instances, keyed by
 * spec ID; a cached instance is rebuilt when the spec revision changes.
 * The cache is transparent to consumers.
 *
 * <p>Falls back to the system default mailer (if configured) when no spec
 * is available from the provider.
 */
@Slf4j
public class RoutingMailer implements Mailer {

    private final Optional<MailerSpecProvider> specProvider;
    private final Optional<DirectMailer> systemDefault;
    private final MailOutboundPolicy outboundPolicy;

    private record CachedMailer(String revision, DirectMailer mailer) {}
    private final Map<String, CachedMailer> mailerCache = new ConcurrentHashMap<>();

    public RoutingMailer(MailerSpecProvider specProvider, DirectMailer systemDefault, MailOutboundPolicy outboundPolicy) {
        this.specProvider = Optional.ofNullable(specProvider);
        this.systemDefault = Optional.ofNullable(systemDefault);
        this.outboundPolicy = outboundPolicy;

        if (this.specProvider.isEmpty()) {
            log.info("未提供 MailerSpecProvider——僅使用系統預設 Mailer");
        }
        if (this.systemDefault.isPresent()) {
            log.info("系統預設 Mailer 已載入，可作為 fallback");
        } else {
            log.info("未配置系統預設 Mailer，須由 MailerSpecProvider 提供設定才能發送郵件");
        }
    }

    /**
     * Returns the currently selected mailer, or empty if no configuration is available.
     *
     * <p>Resolution order:
     * <ol>
     *   <li>Spec from provider (if available)</li>
     *   <li>System default mailer (fallback)</li>
     *   <li>Empty</li>
     * </ol>
     */
    public Optional<Mailer> current() {
        // A provider with no current default falls through to the system default. The system
        // default is never cached, so evict and evictAll leave it untouched.
        return specProvider
                .flatMap(MailerSpecProvider::currentDefault)
                .<Mailer>map(this::getOrCreate)
                .or(() -> systemDefault.map(Mailer.class::cast));
    }

    /**
     * Returns a specific mailer by configuration name, or empty if not found.
     */
    public Optional<Mailer> named(String configName) {
        // There is no fallback here. An absent provider or an unknown name yields empty even when
        // a system default exists.
        return specProvider
                .flatMap(p -> p.byName(configName))
                .map(this::getOrCreate);
    }

    public boolean isAvailable() {
        return current().isPresent();
    }

    /**
     * Returns true if a system default mailer is configured.
     */
    public boolean hasSystemDefault() {
        return systemDefault.isPresent();
    }

    @Override
    public MimeMessageBuilder compose() {
        return required().compose();
    }

    @Override
    public void send(MimeMessage mimeMessage) throws MailException {
        required().send(mimeMessage);
    }

    @Override
    public Mailer.MailConnectionTestResult testConnection() {
        return required().testConnection();
    }

    /**
     * compose, send and testConnection each resolve the mailer anew. A message composed before a
     * spec change may be sent through the rebuilt mailer. If neither a provider spec nor a system
     * default exists, every call throws MailUnavailableException.
     */
    private Mailer required() {
        return current()
                .orElseThrow(() -> new MailUnavailableException(
                        "No mail configuration available (no provider spec and no system default mailer)"));
    }

    /**
     * Returns the number of cached mailer instances.
     */
    public int cacheSize() {
        return mailerCache.size();
    }

    /**
     * Evicts a specific mailer from cache by spec ID.
     */
    public void evict(String specId) {
        if (mailerCache.remove(specId) != null) {
            log.info("丟棄 Mailer 快取 - spec: {}", specId);
        }
    }

    /**
     * Evicts all cached mailers.
     */
    public void evictAll() {
        mailerCache.clear();
        log.info("丟棄全部 Mailer 快取");
    }

    private DirectMailer getOrCreate(MailerSpec spec) {
        // compute runs atomically per spec ID, so concurrent sends for one spec build at most one
        // DirectMailer. If create throws, the previous entry stays in place and the exception
        // reaches the caller.
        var cached = mailerCache.compute(spec.id(), (key, existing) -> {
            // Objects.equals treats two null revisions as equal, so a spec without a revision is
            // built once and reused until evicted.
            if (existing != null && Objects.equals(existing.revision(), spec.revision())) {
                return existing;
            }
            if (existing != null) {
                log.info("郵件設定已變更，重建 Mailer - spec: {}", spec.id());
            }
            return new CachedMailer(spec.revision(), create(spec));
        });
        return cached.mailer();
    }

    private DirectMailer create(MailerSpec spec) {
        // The switch over the transport is exhaustive, so a new transport constant must get a
        // builder here.
        JavaMailSender sender = switch (spec.transport()) {
            case SMTP -> smtpSender(spec);
            case OAUTH2 -> oauth2Sender(spec);
        };
        DirectMailer mailer = new DirectMailer(sender, outboundPolicy, spec.from(), spec.noticeSubjectPrefix());
        log.info("Mailer 建立成功 - spec: {}, 傳輸: {}", spec.id(), spec.transport());
        return mailer;
    }

    private JavaMailSender smtpSender(MailerSpec spec) {
        MailerSpec.Smtp smtp = spec.smtp();
        JavaMailSenderBuilder builder = JavaMailSenderBuilder.create(smtp.host(), smtp.port())
                .authenticator(new BasicAuthenticator(smtp.username(), smtp.password()));

        if (smtp.ssl()) {
            builder.property("mail.smtp.ssl.enable", "true");
        }
        // The spec's value is applied both ways, since the builder turns STARTTLS on by default.
        // With starttls.required the connection fails when the server does not offer STARTTLS,
        // rather than continuing unencrypted.
        String starttls = String.valueOf(smtp.starttls());
        builder.property("mail.smtp.starttls.enable", starttls)
                .property("mail.smtp.starttls.required", starttls);
        return builder.build();
    }

    private JavaMailSender oauth2Sender(MailerSpec spec) {
        MailerSpec.OAuth2 oauth2 = spec.oauth2();
        OAuth2Authenticator.OAuth2Config config = new OAuth2Authenticator.OAuth2Config();
        config.setClientId(oauth2.clientId());
        config.setClientSecret(oauth2.clientSecret());
        config.setTokenEndpoint(oauth2.tokenEndpoint());
        config.setScope(oauth2.scope());
        config.setGrantType("client_credentials");
        config.setUsername(oauth2.account());
        // Without a tenant ID the config keeps whatever value it already holds.
        if (oauth2.tenantId() != null) {
            config.setTenantId(oauth2.tenantId());
        }

        // OAuth2 specs still take host and port from the SMTP section, so spec.smtp() must be
        // present for this transport too.
        MailerSpec.Smtp smtp = spec.smtp();
        return JavaMailSenderBuilder.create(smtp.host(), smtp.port())
                .oauth2()
                .authenticator(new OAuth2MailAuthenticator(config))
                .build();
    }
}
