/*
 * Drives the mail layer against a GreenMail SMTP server on a free port and, for OAuth2, a local
 * JDK HTTP server that returns a fixed token. The tests check four areas. DirectMailer is checked
 * for subject prefixing, notice headers, the domain firewall, recipient filtering and redirect.
 * RoutingMailer is checked for choosing a provider spec and falling back to a default mailer. The
 * OAuth2 authenticator must return the fetched token as the password, and the diagnostics must
 * report connection probes and send test mail. Tests read received[0] and count received messages,
 * so each relies on the mailbox starting empty.
 */
package io.ixlatra.appfuse.mail;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.sun.net.httpserver.HttpServer;

import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSender;

class MailJobsTest {

    /**
     * A dynamic port avoids clashes with other listeners; the configured login is the one sender()
     * and the routing spec authenticate with.
     */
    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort())
            .withConfiguration(GreenMailConfiguration.aConfig().withUser("mailer@example.test", "mailer", "pw"));

    /**
     * Builds a fresh sender on each call against the port GreenMail holds at that moment, with
     * STARTTLS not required because the test server speaks plain SMTP.
     */
    static JavaMailSender sender() {
        return JavaMailSenderBuilder.create("127.0.0.1", greenMail.getSmtp().getPort())
                .authenticator(new BasicAuthenticator("mailer", "pw"))
                .property("mail.smtp.starttls.required", "false")
                .build();
    }

    /**
     * Shared starting point: every policy here marks mail as configured, and each test layers
     * firewall, notice or redirect options on top.
     */
    static MailOutboundPolicy.Builder policy() {
        return MailOutboundPolicy.builder().mailConfigured(true);
    }

    @Test
    void directMailerSendsThroughThePolicy() throws Exception {
        // The last constructor argument is a subject prefix applied with no space, so Hello
        // arrives as [QA]Hello; the policy's [TEST] notice prefix does not show in the received
        // subject, while its X-Env header does.
        DirectMailer mailer = new DirectMailer(sender(), policy().firewall(true).allowedDomains("example.test")
                .noticeSubjectPrefix("[TEST]").noticeHeader("X-Env", "test").build(), "noreply@example.test", "[QA]");
        mailer.compose().to("ann@example.test").subject("Hello").html("<b>Hi</b>").send();

        MimeMessage received = greenMail.getReceivedMessages()[0];
        assertThat(received.getSubject()).isEqualTo("[QA]Hello");
        assertThat(received.getHeader("X-Env")).containsExactly("test");
        assertThat(received.getFrom()[0].toString()).isEqualTo("noreply@example.test");

        // A raw MimeMessage from the mailer goes through the same policy; its recipient is on the
        // allowed domain, so exactly one message arrives.
        MimeMessage raw = mailer.createMimeMessage();
        raw.setFrom("noreply@example.test");
        raw.setRecipients(MimeMessage.RecipientType.TO, "bob@example.test");
        raw.setSubject("Raw");
        raw.setText("body");
        mailer.send(raw);
        assertThat(greenMail.getReceivedMessagesForDomain("bob@example.test")).hasSize(1);

        SimpleMailMessage simple = new SimpleMailMessage();
        simple.setFrom("noreply@example.test");
        simple.setTo("cat@example.test");
        // The Cc is outside the allowed domain, yet the send succeeds: the To address receives the
        // mail and the Cc receives nothing, so on this path disallowed recipients are dropped
        // rather than failing the send.
        simple.setCc("eve@elsewhere.test");
        simple.setText("body");
        mailer.send(simple);
        assertThat(greenMail.getReceivedMessagesForDomain("cat@example.test")).hasSize(1);
        assertThat(greenMail.getReceivedMessagesForDomain("eve@elsewhere.test")).isEmpty();

        // Through compose(), a recipient outside the allowed domain makes send throw
        // MailBlockedException instead.
        assertThatThrownBy(() -> mailer.compose().to("eve@elsewhere.test").subject("x").text("y").send())
                .isInstanceOf(MailBlockedException.class);

        // Redirect mode reroutes the recipient to the redirect address, and the original domain
        // receives nothing.
        DirectMailer redirecting = new DirectMailer(sender(), policy().redirect(true, "qa@example.test").build(), "noreply@example.test");
        redirecting.compose().to("customer@real.test").subject("Order").text("shipped").send();
        assertThat(greenMail.getReceivedMessagesForDomain("qa@example.test")).hasSize(1);
        assertThat(greenMail.getReceivedMessagesForDomain("customer@real.test")).isEmpty();
    }

    @Test
    void oauth2AuthenticatorHandsTheTokenAsPassword() throws Exception {
        // Port 0 lets the system pick a free port; the handler answers each /token request with
        // the same JSON token carrying a 3600-second lifetime.
        HttpServer tokens = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        tokens.createContext("/token", exchange -> {
            byte[] body = "{\"access_token\":\"xoauth-token\",\"token_type\":\"Bearer\",\"expires_in\":3600}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        tokens.start();
        try {
            // tokenEndpoint replaces the factory's default endpoint, so the authenticator fetches
            // its token from the local server.
            OAuth2MailAuthenticator authenticator = OAuth2MailAuthenticatorBuilder.forOffice365("tenant-1")
                    .clientId("app").clientSecret("secret").username("mailer@example.test")
                    .tokenEndpoint("http://127.0.0.1:" + tokens.getAddress().getPort() + "/token")
                    .build();
            // Asking the Session for credentials calls the authenticator just as JavaMail does
            // before SMTP AUTH. The user name comes back unchanged and the password is the access
            // token from the server.
            PasswordAuthentication credentials = Session.getInstance(new Properties(), authenticator)
                    .requestPasswordAuthentication(InetAddress.getLoopbackAddress(), 587, "smtp", null, "mailer@example.test");
            assertThat(credentials.getUserName()).isEqualTo("mailer@example.test");
            assertThat(credentials.getPassword()).isEqualTo("xoauth-token");
            assertThat(JavaMailSenderBuilder.forOffice365(authenticator).build()).isNotNull();
        } finally {
            // Stopping in finally releases the HTTP server's port even when an assertion fails.
            tokens.stop(0);
        }
    }

    @Test
    void routingMailerPicksTheCurrentSpecAndFallsBack() throws Exception {
        int port = greenMail.getSmtp().getPort();
        // Spec for tenant-a pointing at GreenMail with the same login as sender(), and tenant-a's
        // own from address.
        MailerSpec spec = new MailerSpec("tenant-a", "1", MailerSpec.Transport.SMTP,
                new MailerSpec.Smtp("127.0.0.1", port, "mailer", "pw", false, false), null,
                "tenant-a@example.test", "Tenant A", null);
        // Provider that returns the spec as the current default and resolves only the name a.
        MailerSpecProvider provider = new MailerSpecProvider() {
            @Override
            public Optional<MailerSpec> currentDefault() {
                return Optional.of(spec);
            }

            @Override
            public Optional<MailerSpec> byName(String configName) {
                return "a".equals(configName) ? Optional.of(spec) : Optional.empty();
            }
        };
        DirectMailer fallback = new DirectMailer(sender(), policy().build(), "system@example.test");
        RoutingMailer routing = new RoutingMailer(provider, fallback, policy().build());

        routing.compose().to("ann@example.test").subject("Routed").text("x").send();
        // The routed message carries the spec's from address, not the fallback's, which shows the
        // provider spec won over the fallback.
        assertThat(greenMail.getReceivedMessages()[0].getFrom()[0].toString()).contains("tenant-a@example.test");
        // named gives an empty Optional for an unknown name rather than falling back.
        assertThat(routing.named("a")).isPresent();
        assertThat(routing.named("zzz")).isEmpty();

        // With a null provider, current() returns the fallback instance itself, and send goes
        // through it.
        RoutingMailer defaultOnly = new RoutingMailer(null, fallback, policy().build());
        assertThat(defaultOnly.current()).containsSame(fallback);
        MimeMessage message = fallback.createMimeMessage();
        message.setFrom("system@example.test");
        message.setRecipients(MimeMessage.RecipientType.TO, "bob@example.test");
        message.setSubject("Fallback");
        message.setText("y");
        defaultOnly.send(message);
        assertThat(greenMail.getReceivedMessagesForDomain("bob@example.test")).hasSize(1);
    }

    @Test
    void diagnosticsReportConnectionAndSendTestMail() {
        DirectMailer mailer = new DirectMailer(sender(), policy().build(), "noreply@example.test");
        // Both diagnostics return a result with isSuccess rather than throwing, and the test mail
        // counts as one received message.
        assertThat(mailer.testConnection().isSuccess()).isTrue();
        assertThat(mailer.sendTestEmail("ann@example.test", "Probe").isSuccess()).isTrue();
        assertThat(greenMail.getReceivedMessages()).hasSize(1);
        assertThat(mailer.getMailSenderInfo().getPort()).isEqualTo(greenMail.getSmtp().getPort());

        // Port 1 is expected to refuse the connection, so the probe reports failure instead of
        // throwing.
        DirectMailer broken = new DirectMailer(JavaMailSenderBuilder.create("127.0.0.1", 1)
                .authenticator(new BasicAuthenticator("x", "y")).build(), policy().build(), "noreply@example.test");
        assertThat(broken.testConnection().isSuccess()).isFalse();
    }
}
