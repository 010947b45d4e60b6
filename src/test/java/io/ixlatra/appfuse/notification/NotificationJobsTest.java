/*
 * Runs the notification pipeline in a Spring Boot context with a GreenMail SMTP server, in-memory
 * SMS and LINE gateways and a movable clock. App wires NotificationService to enqueue outbox rows
 * and NotificationOutboxDispatcher to deliver them through four channels, recording each outcome
 * through a delivery-log listener. Templates resolve through a chain of database, message source,
 * subject prefix and banner. Tests call the service directly or publish events, then inspect the
 * outbox, logs, in-app rows, captured gateway lists and received mail. Before each test the
 * repositories, lists and SMS flag are cleared, but CLOCK is never reset and only moves forward.
 */
package io.ixlatra.appfuse.notification;

import static org.assertj.core.api.Assertions.assertThat;

import io.ixlatra.appfuse.mail.BasicAuthenticator;
import io.ixlatra.appfuse.mail.DirectMailer;
import io.ixlatra.appfuse.mail.JavaMailSenderBuilder;
import io.ixlatra.appfuse.mail.MailOutboundPolicy;
import io.ixlatra.appfuse.notification.NotificationEntities.DeliveryLog;
import io.ixlatra.appfuse.notification.NotificationEntities.DeliveryLogRepository;
import io.ixlatra.appfuse.notification.NotificationEntities.InApp;
import io.ixlatra.appfuse.notification.NotificationEntities.InAppRepository;
import io.ixlatra.appfuse.notification.NotificationEntities.Outbox;
import io.ixlatra.appfuse.notification.NotificationEntities.OutboxRepository;
import io.ixlatra.appfuse.notification.NotificationEntities.Preference;
import io.ixlatra.appfuse.notification.NotificationEntities.PreferenceRepository;
import io.ixlatra.appfuse.notification.NotificationEntities.Template;
import io.ixlatra.appfuse.notification.NotificationEntities.TemplateRepository;
import io.ixlatra.appfuse.notification.channel.EmailNotificationChannel;
import io.ixlatra.appfuse.notification.channel.InAppNotificationChannel;
import io.ixlatra.appfuse.notification.channel.LineNotificationChannel;
import io.ixlatra.appfuse.notification.channel.SmsNotificationChannel;
import io.ixlatra.appfuse.notification.outbox.NotificationOutboxDispatcher;
import io.ixlatra.appfuse.notification.outbox.OutboxStatus;
import io.ixlatra.appfuse.notification.outbox.PersistentNotificationDeliveryListener;
import io.ixlatra.appfuse.notification.outbox.RetryPolicy;
import io.ixlatra.appfuse.notification.outbox.RetryPolicyResolver;
import io.ixlatra.appfuse.notification.preference.DbNotificationPreferenceFilter;
import io.ixlatra.appfuse.notification.template.DbNotificationTemplateResolver;
import io.ixlatra.appfuse.notification.template.NlsNotificationTemplateResolver;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.context.support.StaticMessageSource;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.jpa.repository.config.EnableJpaAuditing;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.transaction.support.TransactionTemplate;

@SpringBootTest(classes = NotificationJobsTest.App.class, properties = "spring.main.banner-mode=off")
class NotificationJobsTest {

    /**
     * The SMTP login here matches the credentials the email channel's sender uses.
     */
    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort())
            .withConfiguration(GreenMailConfiguration.aConfig().withUser("mailer", "pw"));

    /** A clock the test moves forward to reach retry times. */
    static final class MovableClock extends Clock {
        /**
         * volatile so a value the test thread sets is seen by any thread that reads the clock.
         */
        volatile Instant now = Instant.parse("2025-01-01T00:00:00Z");

        @Override
        public ZoneId getZone() {
            return ZoneOffset.UTC;
        }

        /**
         * Ignores the zone and returns this same clock, so every derived clock stays tied to the
         * one the test moves.
         */
        @Override
        public Clock withZone(ZoneId zone) {
            return this;
        }

        @Override
        public Instant instant() {
            return now;
        }
    }

    /**
     * The beans capture these static objects, so tests read the captured lists and flip SMS_DOWN
     * to steer delivery inside the running context.
     */
    static final MovableClock CLOCK = new MovableClock();
    /**
     * Copy-on-write lists record each SMS and LINE send as target:body.
     */
    static final List<String> SMS = new CopyOnWriteArrayList<>();
    static final List<String> LINE = new CopyOnWriteArrayList<>();
    static final AtomicBoolean SMS_DOWN = new AtomicBoolean();
    /**
     * Each recipient carries a user id, email, phone, LINE id and locale; ANN's Locale.TAIWAN and
     * BOB's English drive template locale choice.
     */
    static final Recipient ANN = new Recipient("ann", "ann@example.test", "+886900000001", "line-ann", Locale.TAIWAN);
    static final Recipient BOB = new Recipient("bob", "bob@example.test", "+886900000002", "line-bob", Locale.ENGLISH);

    /**
     * considerNestedRepositories makes Spring Data pick up the repository interfaces declared
     * inside NotificationEntities, which its scan otherwise skips.
     */
    @SpringBootConfiguration
    @EnableAutoConfiguration
    @EnableJpaAuditing
    @EnableJpaRepositories(basePackageClasses = NotificationEntities.class, considerNestedRepositories = true)
    static class App {
        @Bean
        NotificationOutboxDispatcher dispatcher(OutboxRepository outbox, InAppRepository inApp, DeliveryLogRepository logs) {
            // The firewall limits email to a single allowed domain; mail to any other domain ends
            // SUPPRESSED, as the retry test checks.
            MailOutboundPolicy policy = MailOutboundPolicy.builder().mailConfigured(true).firewall(true).allowedDomains("example.test").build();
            // A new DirectMailer is built for each email, reading the GreenMail port at send time.
            return new NotificationOutboxDispatcher(outbox, List.of(
                    new EmailNotificationChannel((to, subject, html) -> new DirectMailer(
                            JavaMailSenderBuilder.create("127.0.0.1", greenMail.getSmtp().getPort())
                                    .authenticator(new BasicAuthenticator("mailer", "pw"))
                                    .property("mail.smtp.starttls.required", "false").build(),
                            policy, "noreply@example.test").compose().to(to).subject(subject).html(html).send()),
                    new InAppNotificationChannel<>(inApp, InApp::new),
                    new SmsNotificationChannel((to, body) -> {
                        // SMS_DOWN makes the gateway throw, which the dispatcher records as a
                        // failed attempt and schedules again.
                        if (SMS_DOWN.get()) {
                            throw new IllegalStateException("gateway down");
                        }
                        SMS.add(to + ":" + body);
                    }),
                    new LineNotificationChannel((to, body) -> LINE.add(to + ":" + body))),
                    List.of(new PersistentNotificationDeliveryListener<>(logs, DeliveryLog::new)),
                    10, 60, RetryPolicyResolver.constant(new RetryPolicy(2, 60, 60)), CLOCK);
        }

        @Bean
        NotificationService notificationService(OutboxRepository outbox, NotificationOutboxDispatcher dispatcher,
                TemplateRepository templates, PreferenceRepository preferences) {
            // The message source holds only an English SMS body for order; ${orderNo} is filled
            // from the request variables, so A-1 gives Order A-1 shipped.
            StaticMessageSource messages = new StaticMessageSource();
            messages.addMessage("notification.order.sms.body", Locale.ENGLISH, "Order ${orderNo} shipped");
            // Lookups go to the database templates, with the message-source resolver passed to the
            // Db resolver as its second argument. The UAT subject prefix comes next, then the
            // banner, whose function returns HTML only for EMAIL and null for every other channel.
            NotificationTemplateResolver resolver = new BannerNotificationTemplateResolver(
                    new EnvSubjectPrefixNotificationTemplateResolver(
                            new DbNotificationTemplateResolver<>(templates, new NlsNotificationTemplateResolver(messages)), "UAT"),
                    (channel, locale) -> channel == ChannelType.EMAIL ? "<p>TEST SYSTEM</p>" : null);
            // Ignores its inputs and always returns ANN and BOB; requests that carry their own
            // recipient list produce rows only for that list, as the order tests show.
            RecipientResolver audience = (reference, variables, eventType) -> List.of(ANN, BOB);
            // The service holds the same dispatcher, so each notify in these tests leaves rows
            // already SENT, FAILED or SUPPRESSED without calling the dispatcher.
            return new NotificationService(audience, resolver, outbox, Outbox::new, dispatcher, null,
                    new DbNotificationPreferenceFilter<>(preferences), Set.of(ChannelType.EMAIL),
                    RetryPolicyResolver.constant(new RetryPolicy(2, 60, 60)), CLOCK);
        }

        @Bean
        NotificationEventListener notificationEventListener(NotificationService service) {
            return new NotificationEventListener(service);
        }
    }

    @Autowired
    NotificationService service;
    @Autowired
    NotificationOutboxDispatcher dispatcher;
    @Autowired
    OutboxRepository outbox;
    @Autowired
    InAppRepository inApp;
    @Autowired
    DeliveryLogRepository logs;
    @Autowired
    TemplateRepository templates;
    @Autowired
    PreferenceRepository preferences;
    @Autowired
    ApplicationEventPublisher events;
    @Autowired
    TransactionTemplate transactions;

    @BeforeEach
    void reset() {
        outbox.deleteAll();
        inApp.deleteAll();
        logs.deleteAll();
        templates.deleteAll();
        preferences.deleteAll();
        SMS.clear();
        LINE.clear();
        SMS_DOWN.set(false);
    }

    /**
     * Saves one template row; locale is a language tag or * for any locale.
     */
    private Template template(String type, ChannelType channel, String locale, String subject, String body) {
        Template template = new Template();
        template.setType(type);
        template.setChannel(channel);
        template.setLocale(locale);
        template.setSubject(subject);
        template.setBody(body);
        return templates.save(template);
    }

    @Test
    void enqueuesOneRowPerRecipientAndChannelWithDedupeAndOptOut() {
        // Only an email template exists for welcome, yet the IN_APP rows are still created and
        // sent without one.
        template("welcome", ChannelType.EMAIL, "*", "Welcome ${name}", "<p>Hi ${name}</p>");
        // BOB opts out of in-app welcome messages, which removes BOB's IN_APP row.
        Preference optOut = new Preference();
        optOut.setUserId("bob");
        optOut.setType("welcome");
        optOut.setChannel(ChannelType.IN_APP);
        optOut.setEnabled(false);
        preferences.save(optOut);

        // The same request, including welcome-1, is sent twice and the second call adds nothing,
        // so 2 recipients × 2 channels − 1 opted out = 3 rows.
        service.notify(new NotificationRequest("welcome", Map.of("name", "friend"), null,
                Set.of(ChannelType.EMAIL, ChannelType.IN_APP), null, "welcome-1", null));
        service.notify(new NotificationRequest("welcome", Map.of("name", "friend"), null,
                Set.of(ChannelType.EMAIL, ChannelType.IN_APP), null, "welcome-1", null));

        List<Outbox> rows = outbox.findAll();
        assertThat(rows).hasSize(3);
        assertThat(rows).extracting(Outbox::getRecipientUserId, Outbox::getChannel).containsExactlyInAnyOrder(
                org.assertj.core.groups.Tuple.tuple("ann", ChannelType.EMAIL), org.assertj.core.groups.Tuple.tuple("ann", ChannelType.IN_APP),
                org.assertj.core.groups.Tuple.tuple("bob", ChannelType.EMAIL));
        assertThat(rows).allMatch(row -> row.getStatus() == OutboxStatus.SENT);
        // Two emails, one for each of ANN and BOB, confirm the repeated request sent nothing.
        assertThat(greenMail.getReceivedMessages()).hasSize(2);
    }

    @Test
    void eventsEnqueueOnlyAfterTheCommit() {
        // Inside the transaction the event is published but the outbox stays empty; the row and
        // the SMS appear only after executeWithoutResult commits.
        transactions.executeWithoutResult(status -> {
            events.publishEvent(new NotificationEvent(new NotificationRequest("order", Map.of("orderNo", "A-1"),
                    List.of(BOB), Set.of(ChannelType.SMS), null, null, "en")));
            assertThat(outbox.count()).isZero();
        });
        assertThat(outbox.count()).isEqualTo(1);
        assertThat(SMS).containsExactly("+886900000002:Order A-1 shipped");
    }

    @Test
    void deliveryRetriesDeadLettersRequeuesAndSuppresses() {
        SMS_DOWN.set(true);
        // With the gateway down, the immediate attempt fails and a retry is scheduled after the
        // current clock time.
        service.notify(new NotificationRequest("order", Map.of("orderNo", "B-2"), List.of(BOB), Set.of(ChannelType.SMS), null, null, "en"));
        Outbox row = outbox.findAll().getFirst();
        assertThat(row.getStatus()).isEqualTo(OutboxStatus.FAILED);
        assertThat(row.getNextAttemptAt()).isAfter(CLOCK.instant());

        // Moving the clock two minutes makes the row due; dispatchPending returns the number
        // processed, 1, and this second failure leaves the row DEAD.
        CLOCK.now = CLOCK.now.plus(Duration.ofMinutes(2));
        assertThat(dispatcher.dispatchPending()).isEqualTo(1);
        assertThat(outbox.findById(row.getId()).orElseThrow().getStatus()).isEqualTo(OutboxStatus.DEAD);

        SMS_DOWN.set(false);
        Outbox dead = outbox.findById(row.getId()).orElseThrow();
        // requeue with the current time makes the dead row eligible again; by the time
        // dispatchAsync returns here, the row is already SENT.
        dead.requeue(CLOCK.instant());
        outbox.save(dead);
        dispatcher.dispatchAsync(row.getId());
        assertThat(outbox.findById(row.getId()).orElseThrow().getStatus()).isEqualTo(OutboxStatus.SENT);
        // Three attempts give three log rows: two failures, then one success.
        assertThat(logs.findAll()).extracting(DeliveryLog::isSuccess).containsExactlyInAnyOrder(false, false, true);

        // An email recipient outside the allowed domain ends with a SUPPRESSED row.
        service.notify(new NotificationRequest("welcome", Map.of(), List.of(Recipient.ofEmail("eve@blocked.test")),
                Set.of(ChannelType.EMAIL), null, null, null));
        assertThat(outbox.findAll()).extracting(Outbox::getStatus).contains(OutboxStatus.SUPPRESSED);
    }

    @Test
    void channelsDeliverEmailInAppSmsAndLine() throws Exception {
        // One request over all four channels for ANN; the URL argument is the deep link stored on
        // the in-app row.
        service.notify(new NotificationRequest("order", Map.of("orderNo", "C-3"), List.of(ANN),
                Set.of(ChannelType.EMAIL, ChannelType.IN_APP, ChannelType.SMS, ChannelType.LINE), "https://app.example.test/o/C-3", null, null));

        assertThat(greenMail.getReceivedMessages()).hasSize(1);
        // The email body carries the banner's TEST SYSTEM text.
        assertThat(GreenMailUtil.getBody(greenMail.getReceivedMessages()[0])).contains("TEST SYSTEM");
        // The new in-app row starts unread and keeps the deep link.
        assertThat(inApp.countByUserIdAndReadFalse("ann")).isEqualTo(1);
        assertThat(inApp.findByUserIdOrderByCreatedDateDesc("ann", PageRequest.of(0, 10)).getContent())
                .singleElement().satisfies(n -> assertThat(n.getDeepLink()).isEqualTo("https://app.example.test/o/C-3"));
        // The SMS goes to ANN's phone and the LINE message to ANN's LINE id, each captured as
        // target:body.
        assertThat(SMS).singleElement().satisfies(text -> assertThat(text).startsWith("+886900000001:"));
        assertThat(LINE).singleElement().satisfies(text -> assertThat(text).startsWith("line-ann:"));
    }

    @Test
    void templatesResolveByLocaleThenWildcardThenFallbackWithPrefixAndBanner() throws Exception {
        // The zh-TW row serves ANN's Locale.TAIWAN and the * row serves BOB's English; unknown has
        // no row, and its subject falls back to the type name.
        template("invoice", ChannelType.EMAIL, "zh-TW", "發票 ${no}", "<p>TW ${no}</p>");
        template("invoice", ChannelType.EMAIL, "*", "Invoice ${no}", "<p>ANY ${no}</p>");
        service.notify(new NotificationRequest("invoice", Map.of("no", "9"), List.of(ANN, BOB), Set.of(ChannelType.EMAIL), null, null, null));
        service.notify(new NotificationRequest("unknown", Map.of(), List.of(BOB), Set.of(ChannelType.EMAIL), null, null, null));

        // Every subject gets the [UAT] prefix followed by a space, including the fallback.
        assertThat(greenMail.getReceivedMessages()).extracting(m -> m.getSubject())
                .containsExactlyInAnyOrder("[UAT] 發票 9", "[UAT] Invoice 9", "[UAT] unknown");
        // BOB's body is the wildcard template with 9 filled in, plus the banner.
        assertThat(GreenMailUtil.getBody(greenMail.getReceivedMessagesForDomain("bob@example.test")[0])).contains("ANY 9", "TEST SYSTEM");
    }
}
