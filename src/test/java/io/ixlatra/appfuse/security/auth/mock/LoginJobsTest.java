/*
 * Tests the login and session services against real Spring Security components: password
 * authentication through a DaoAuthenticationProvider, RS256 tokens, stateless refresh, and
 * store-backed refresh with rotation and family revocation. It also covers pending sessions,
 * impersonation and delegation claims, logout blacklisting, lockout, client-credential rate
 * limiting, signed links, scoped field encryption and acting audit events. One RSA key pair, token
 * provider, cache manager and user map are built once for the class and shared by every test. Each
 * test gets freshly named caches, so counters and blacklists do not carry over. The security
 * context is cleared after each test because some tests install a JWT authentication in the
 * thread-bound holder.
 */
package io.ixlatra.appfuse.security.auth.mock;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.ixlatra.appfuse.cache.api.Cache;
import io.ixlatra.appfuse.cache.api.CacheManager;
import io.ixlatra.appfuse.cache.builder.CacheBuilder;
import io.ixlatra.appfuse.cache.builder.CacheManagerBuilder;
import io.ixlatra.appfuse.exception.LockoutException;
import io.ixlatra.appfuse.security.auth.ActingAuditInterceptor;
import io.ixlatra.appfuse.security.auth.ActingContext;
import io.ixlatra.appfuse.security.auth.AuthPrincipal;
import io.ixlatra.appfuse.security.auth.AuthPrincipalLookup;
import io.ixlatra.appfuse.security.auth.LoginPolicy;
import io.ixlatra.appfuse.security.auth.SessionContextBinding;
import io.ixlatra.appfuse.security.auth.SessionContextPolicy;
import io.ixlatra.appfuse.security.auth.CacheClientCredentialsRateLimiter;
import io.ixlatra.appfuse.security.auth.DefaultAuthPrincipal;
import io.ixlatra.appfuse.security.auth.JwtTokenProvider;
import io.ixlatra.appfuse.security.auth.LoginActingContributor;
import io.ixlatra.appfuse.security.auth.LoginService;
import io.ixlatra.appfuse.security.auth.RefreshCredentialCodec;
import io.ixlatra.appfuse.security.auth.RefreshSessionRotationMode;
import io.ixlatra.appfuse.security.auth.RsaKeyPairs;
import io.ixlatra.appfuse.security.auth.SessionFamilyProfile;
import io.ixlatra.appfuse.security.auth.SessionMetadata;
import io.ixlatra.appfuse.security.auth.SessionOptions;
import io.ixlatra.appfuse.security.auth.SessionPolicyBinding;
import io.ixlatra.appfuse.security.auth.SessionPrincipalRegistry;
import io.ixlatra.appfuse.security.blacklist.store.CacheTokenBlacklistStore;
import io.ixlatra.appfuse.security.crypto.PersistenceEncryption;
import io.ixlatra.appfuse.security.crypto.TextCipher;
import io.ixlatra.appfuse.security.link.SignedLinkService;
import io.ixlatra.appfuse.security.link.SignedLinkSpec;
import io.ixlatra.appfuse.security.link.store.CacheSignedLinkStore;
import io.ixlatra.appfuse.security.lockout.AttemptRecord;
import io.ixlatra.appfuse.security.lockout.LoginLockout;

import io.jsonwebtoken.Claims;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.actuate.audit.listener.AuditApplicationEvent;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.DefaultAuthenticationEventPublisher;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.crypto.factory.PasswordEncoderFactories;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;

class LoginJobsTest {

    /**
     * A delegating encoder prefixes each hash with its algorithm id, so this same instance both
     * encodes the fixture passwords and verifies them in the provider.
     */
    static final PasswordEncoder ENCODER = PasswordEncoderFactories.createDelegatingPasswordEncoder();
    static CacheManager caches;
    static KeyPair keys;
    static JwtTokenProvider jwt;
    static Map<String, DefaultAuthPrincipal> users;

    @BeforeAll
    static void setUp() throws Exception {
        caches = CacheManagerBuilder.newCacheManager().ungoverned().build();
        // A 3072-bit key is slow to generate, which is why it is made once per class. The first
        // test also expects a 1024-bit request to be refused.
        keys = RsaKeyPairs.generate(3072);
        jwt = new JwtTokenProvider(keys.getPrivate(), keys.getPublic(), 60_000, 3_600_000);
        // Passwords are encoded once here. The immutable map backs both the lookup and the
        // authentication provider, so both see the same two users.
        users = Map.of(
                "ann", new DefaultAuthPrincipal("ann", ENCODER.encode("secret"), List.of(new SimpleGrantedAuthority("ROLE_USER"))),
                "admin", new DefaultAuthPrincipal("admin", ENCODER.encode("root"), List.of(new SimpleGrantedAuthority("ROLE_ADMIN"))));
    }

    @AfterAll
    static void tearDown() {
        // Closes the shared manager and, with it, every per-test cache created from it.
        caches.close();
    }

    @AfterEach
    void clearContext() {
        // Removes any authentication a test put on this thread so the next test starts with an
        // empty context.
        SecurityContextHolder.clearContext();
    }

    /**
     * Unknown names yield an empty Optional here, unlike provider(), which throws.
     */
    static AuthPrincipalLookup lookup() {
        return username -> Optional.ofNullable(users.get(username));
    }

    static DaoAuthenticationProvider provider() {
        // DaoAuthenticationProvider expects the user service to throw UsernameNotFoundException
        // for unknown names, and by default it reports that case as BadCredentialsException.
        DaoAuthenticationProvider provider = new DaoAuthenticationProvider(username -> {
            DefaultAuthPrincipal user = users.get(username);
            if (user == null) {
                throw new UsernameNotFoundException(username);
            }
            return user;
        });
        provider.setPasswordEncoder(ENCODER);
        return provider;
    }

    static <V> Cache<String, V> cache(String name, Class<V> type) {
        // Appending System.nanoTime to the name gives each call its own cache in the shared
        // manager, so blacklists, attempt counters and rate counters start empty in every test.
        return CacheBuilder.newCache(caches, name + System.nanoTime(), String.class, type).heap(1000).build();
    }

    static CacheTokenBlacklistStore blacklist() {
        return new CacheTokenBlacklistStore(cache("blacklist", Boolean.class));
    }

    /**
     * The six-argument constructor takes no refresh session store. The tests use it for the
     * stateless refresh path and pass in the optional acting contributor for delegation.
     */
    static LoginService stateless(Optional<LoginActingContributor> acting) {
        return new LoginService(new ProviderManager(provider()), jwt, lookup(), blacklist(), acting, Optional.empty());
    }

    /**
     * Adds an in-memory refresh session store, a credential codec, the system clock and a default
     * of one-hour, non-remembered sessions, which the rotation, impersonation and logout tests
     * rely on.
     */
    static LoginService withStore(MockRefreshSessionStore store) {
        return new LoginService(new ProviderManager(provider()), jwt, lookup(), blacklist(), Optional.empty(), Optional.empty(),
                store, new RefreshCredentialCodec(), Clock.systemUTC(), SessionOptions.nonRemembered(Duration.ofHours(1)));
    }

    /**
     * Base64url-decodes the first dot-separated segment of a JWT, which is its JSON header, so a
     * test can look for the alg value.
     */
    static String header(String token) {
        return new String(Base64.getUrlDecoder().decode(token.substring(0, token.indexOf('.'))), StandardCharsets.UTF_8);
    }

    @Test
    void passwordLoginIssuesRs256TokensThatValidate() throws Exception {
        LoginService.LoginResult result = stateless(Optional.empty()).login("ann", "secret", "demo");

        assertThat(header(result.accessToken())).contains("\"RS256\"");
        // validateToken is expected to throw on an invalid token, so reaching the next line is
        // itself the check.
        jwt.validateToken(result.accessToken());
        Claims claims = jwt.getClaimsFromJwt(result.accessToken());
        assertThat(claims.getSubject()).isEqualTo("ann");
        assertThat(jwt.getSessionIdFromJwt(result.accessToken())).isNotBlank();
        assertThat(result.refreshToken()).isNotBlank();
        assertThatThrownBy(() -> stateless(Optional.empty()).login("ann", "wrong", "demo"))
                .isInstanceOf(BadCredentialsException.class);

        // Round trip: both keys, exported as standard base64 of their encoded forms, decode back
        // to a key pair whose public key equals the original.
        KeyPair decoded = RsaKeyPairs.decode(
                Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded()),
                Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
        assertThat(decoded.getPublic()).isEqualTo(keys.getPublic());
        assertThatThrownBy(() -> RsaKeyPairs.generate(1024)).isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void statelessRefreshGivesANewAccessToken() {
        LoginService service = stateless(Optional.empty());
        LoginService.LoginResult result = service.login("ann", "secret", "demo");
        String renewed = service.refresh(result.refreshToken());
        assertThat(jwt.getClaimsFromJwt(renewed).getSubject()).isEqualTo("ann");
        // The access token is refused where a refresh token is expected.
        assertThatThrownBy(() -> service.refresh(result.accessToken())).isInstanceOf(RuntimeException.class);
    }

    @Test
    void refreshSessionsRotateAndReplayRevokesTheFamily() {
        MockRefreshSessionStore store = new MockRefreshSessionStore();
        LoginService service = withStore(store);
        // This login overrides the service default with a remembered two-hour session, and the
        // rotated result must keep that remembered flag.
        LoginService.LoginResult first = service.login("ann", "secret", "demo", SessionOptions.remembered(Duration.ofHours(2)));
        SessionMetadata metadata = service.describe(first);
        assertThat(metadata.sessionId()).isNotNull();

        LoginService.RefreshResult rotated = service.refreshSession(first.refreshToken());
        assertThat(rotated.refreshToken()).isNotEqualTo(first.refreshToken());
        assertThat(rotated.sessionOptions().remembered()).isTrue();

        // Presenting the already rotated first token counts as replay. The test then expects the
        // newer rotated token to fail as well, because replay revokes the whole family, not just
        // the stale token.
        assertThatThrownBy(() -> service.refreshSession(first.refreshToken())).isInstanceOf(AuthenticationException.class);
        assertThatThrownBy(() -> service.refreshSession(rotated.refreshToken())).isInstanceOf(AuthenticationException.class);

        LoginService.LoginResult second = service.login("ann", "secret", "demo");
        // Revoking by principal returns how many sessions it revoked, so a positive count shows
        // that the fresh login was caught.
        assertThat(service.revokeSessionsByPrincipal("ann", "password-changed")).isPositive();
        assertThatThrownBy(() -> service.refreshSession(second.refreshToken())).isInstanceOf(AuthenticationException.class);

        // The policy binding ties this session to the kind kiosk and the key k1. Revoking by that
        // pair matches exactly this one session, and its refresh token then fails.
        LoginService.LoginResult bound = service.login(new UsernamePasswordAuthenticationToken("ann", "secret"), "demo",
                SessionOptions.nonRemembered(Duration.ofHours(1)), new SessionPolicyBinding("kiosk", "k1", null));
        assertThat(service.revokeSessionsByPolicy("kiosk", "k1", "kiosk-reset")).isEqualTo(1);
        assertThatThrownBy(() -> service.refreshSession(bound.refreshToken())).isInstanceOf(AuthenticationException.class);
    }

    @Test
    void pendingSessionsRefreshOnlyAfterActivation() {
        // This policy binds every new session to device-1 and the calling app for five minutes,
        // and its requireCurrent accepts any binding.
        SessionContextPolicy contextPolicy = new SessionContextPolicy() {
            @Override
            public SessionContextBinding issue(AuthPrincipal principal, String app, LoginPolicy.Context context) {
                return new SessionContextBinding("device-1", app, java.time.Instant.now().plusSeconds(300));
            }

            @Override
            public void requireCurrent(SessionContextBinding binding) {
            }
        };
        LoginService service = new LoginService(new ProviderManager(provider()), jwt, lookup(), blacklist(), Optional.empty(),
                Optional.empty(), new MockRefreshSessionStore(), new RefreshCredentialCodec(), Clock.systemUTC(),
                SessionOptions.nonRemembered(Duration.ofHours(1)), RefreshSessionRotationMode.STRICT, Optional.empty(),
                Optional.of(contextPolicy));
        LoginService.LoginResult pending = service.login("ann", "secret", "demo");
        // With a context policy present, login issues a pending session: the access token carries
        // credentialActivationRequired, and plain refresh is refused until activation.
        assertThat(jwt.getClaimsFromJwt(pending.accessToken())).containsEntry("credentialActivationRequired", true);
        assertThatThrownBy(() -> service.refreshSession(pending.refreshToken())).isInstanceOf(AuthenticationException.class);

        // Activating with the bound device id and app turns the session active, and the reissued
        // access token drops the flag.
        LoginService.RefreshResult active = service.activateSession(pending.refreshToken(), "device-1", "demo");
        assertThat(jwt.getClaimsFromJwt(active.accessToken())).doesNotContainKey("credentialActivationRequired");
    }

    @Test
    void boundedProfileStampsAnAbsoluteDeadline() {
        MockRefreshSessionStore store = new MockRefreshSessionStore();
        JwtTokenProvider boundedJwt = new JwtTokenProvider(keys.getPrivate(), keys.getPublic(), 60_000, 3_600_000);
        // With this profile the service stamps an absolute deadline into the session metadata. The
        // registry maps the principal class to a name the service uses for this profile.
        SessionFamilyProfile profile = new SessionFamilyProfile("standard", Duration.ofHours(1));
        LoginService service = new LoginService(new ProviderManager(provider()), boundedJwt, lookup(), blacklist(),
                Optional.empty(), Optional.empty(), store, new RefreshCredentialCodec(), Clock.systemUTC(),
                SessionOptions.nonRemembered(Duration.ofHours(1)), RefreshSessionRotationMode.STRICT, Optional.empty(),
                Optional.empty(), profile, new SessionPrincipalRegistry(Map.of(DefaultAuthPrincipal.class, "default")));
        // The test expects the token subject to come from the first argument, u-42, and not from
        // the name ann.
        DefaultAuthPrincipal explicit = new DefaultAuthPrincipal("u-42", "ann", null, List.of(), true, true, true, true);

        LoginService.LoginResult issued = service.issue(explicit, "demo");
        assertThat(service.describe(issued).absoluteSessionExpiresAt()).isNotNull();
        assertThat(boundedJwt.getClaimsFromJwt(issued.accessToken()).getSubject()).isEqualTo("u-42");
        // The fixture principal from the user map is refused with IllegalStateException under this
        // configuration, while the explicitly built one above is accepted.
        assertThatThrownBy(() -> service.issue(users.get("ann"), "demo")).isInstanceOf(IllegalStateException.class);
    }

    @Test
    void impersonationAndDelegationAreCarriedInClaims() {
        MockRefreshSessionStore store = new MockRefreshSessionStore();
        LoginService service = withStore(store);
        LoginService.LoginResult admin = service.login("admin", "root", "demo");

        // The admin's refresh token starts impersonation. The acting context read from the new
        // access token names the target user as subject and the admin as actor.
        LoginService.LoginResult asAnn = service.switchToImpersonation(admin.refreshToken(), users.get("ann"), "admin", "demo");
        ActingContext acting = ActingContext.ofClaims(jwt.getClaimsFromJwt(asAnn.accessToken()));
        assertThat(acting.getSubject()).isEqualTo("ann");
        assertThat(acting.getActor()).isEqualTo("admin");
        assertThat(acting.isImpersonating()).isTrue();

        // Exiting impersonation from the impersonated family gives the admin back a token without
        // the impersonation marker.
        LoginService.LoginResult back = service.exitImpersonation(asAnn.refreshToken(), users.get("admin"), "demo");
        assertThat(ActingContext.ofClaims(jwt.getClaimsFromJwt(back.accessToken())).isImpersonating()).isFalse();

        // The grantor list holds a padded duplicate. The assertions below show the entries are
        // trimmed and de-duplicated in first-seen order, giving boss then cfo.
        LoginActingContributor contributor = name -> Optional.of(new LoginActingContributor.ActingLogin(
                users.get(name), List.of(" boss ", "boss", "cfo"), List.of(), List.of()));
        LoginService.LoginResult delegated = stateless(Optional.of(contributor)).login("ann", "secret", "demo");
        Claims claims = jwt.getClaimsFromJwt(delegated.accessToken());
        // Rebuilds a Spring Jwt from the parsed claims, leaving out iat, exp and nbf, so
        // ActingContext.of can be checked on the resource-server token type as well as on raw
        // claims.
        Jwt decoded = Jwt.withTokenValue(delegated.accessToken()).header("alg", "RS256").claims(c -> claims.forEach((k, v) -> {
            if (!List.of("iat", "exp", "nbf").contains(k)) {
                c.put(k, v);
            }
        })).build();
        ActingContext fromJwt = ActingContext.of(decoded);
        assertThat(fromJwt.isDelegating()).isTrue();
        assertThat(fromJwt.getGrantors()).containsExactly("boss", "cfo");
        assertThat(fromJwt.getGrantor()).isEqualTo("boss");

        // Once the Jwt is in the thread's security context, ActingContext.current reads the same
        // grantors without being passed a token, and clearContext removes it after the test.
        SecurityContextHolder.getContext().setAuthentication(new JwtAuthenticationToken(decoded));
        assertThat(ActingContext.current().getGrantors()).containsExactly("boss", "cfo");
    }

    @Test
    void logoutRevokesTheFamilyAndBlacklistsTheSession() {
        MockRefreshSessionStore store = new MockRefreshSessionStore();
        CacheTokenBlacklistStore blacklist = blacklist();
        // The blacklist is kept in a local variable so the test can inspect it directly, and the
        // stateless service below shares it.
        LoginService service = new LoginService(new ProviderManager(provider()), jwt, lookup(), blacklist, Optional.empty(),
                Optional.empty(), store, new RefreshCredentialCodec(), Clock.systemUTC(), SessionOptions.nonRemembered(Duration.ofHours(1)));
        LoginService.LoginResult result = service.login("ann", "secret", "demo");
        String sessionId = jwt.getSessionIdFromJwt(result.accessToken());
        assertThat(blacklist.contains(sessionId)).isFalse();

        // Logout with both tokens blacklists the access token's session id and revokes the refresh
        // family, so the later refresh fails.
        service.logout(result.accessToken(), result.refreshToken());
        assertThat(blacklist.contains(sessionId)).isTrue();
        assertThatThrownBy(() -> service.refreshSession(result.refreshToken())).isInstanceOf(AuthenticationException.class);

        // A stateless service over the same blacklist: logging out with only the access token is
        // enough for its refresh token to be refused afterwards.
        LoginService stateless = new LoginService(new ProviderManager(provider()), jwt, lookup(), blacklist, Optional.empty(), Optional.empty());
        LoginService.LoginResult plain = stateless.login("ann", "secret", "demo");
        stateless.logout(plain.accessToken());
        assertThatThrownBy(() -> stateless.refresh(plain.refreshToken())).isInstanceOf(BadCredentialsException.class);
    }

    @Test
    void lockoutLocksAfterThresholdAndClearsOnSuccess() {
        // Locks after 3 failures for five minutes.
        LoginLockout lockout = new LoginLockout(cache("lockout", AttemptRecord.class), 3, Duration.ofMinutes(5));
        // This minimal context only delivers the authentication events, published by
        // DefaultAuthenticationEventPublisher, to the registered lockout bean. The lockout also
        // runs as the pre-authentication check that refuses locked users.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            context.registerBean(LoginLockout.class, () -> lockout);
            context.refresh();
            DaoAuthenticationProvider provider = provider();
            provider.setPreAuthenticationChecks(lockout);
            ProviderManager manager = new ProviderManager(provider);
            manager.setAuthenticationEventPublisher(new DefaultAuthenticationEventPublisher(context));

            // Two failures stay under the threshold, and the success that follows clears the
            // count. Without that reset the next loop would hit the lock on its second attempt and
            // get LockoutException instead of BadCredentialsException.
            manager.authenticate(new UsernamePasswordAuthenticationToken("ann", "secret"));
            for (int i = 0; i < 2; i++) {
                assertThatThrownBy(() -> manager.authenticate(new UsernamePasswordAuthenticationToken("ann", "bad")))
                        .isInstanceOf(BadCredentialsException.class);
            }
            manager.authenticate(new UsernamePasswordAuthenticationToken("ann", "secret"));
            for (int i = 0; i < 3; i++) {
                assertThatThrownBy(() -> manager.authenticate(new UsernamePasswordAuthenticationToken("ann", "bad")))
                        .isInstanceOf(BadCredentialsException.class);
            }
            // After three straight failures even the right password is refused before checking,
            // with a message that mentions the threshold 3.
            assertThatThrownBy(() -> manager.authenticate(new UsernamePasswordAuthenticationToken("ann", "secret")))
                    .isInstanceOf(LockoutException.class).hasMessageContaining("3");
        }
        // Measured 30 seconds before the stored time, the remaining 30 seconds count as one whole
        // minute. At 30 seconds after it, the record no longer reads as locked, so the test treats
        // the stored time as the end of the lock.
        AttemptRecord record = new AttemptRecord(4, java.time.LocalDateTime.of(2024, 1, 1, 10, 0, 30));
        assertThat(record.remainingMinutes(java.time.LocalDateTime.of(2024, 1, 1, 10, 0))).isEqualTo(1);
        assertThat(record.isLocked(java.time.LocalDateTime.of(2024, 1, 1, 10, 1))).isFalse();
    }

    @Test
    void clientCredentialsRateLimitTurnsFalsePastTheLimit() {
        // The limit is 2 calls per client id: the third call for svc is refused, while other still
        // has its own allowance.
        CacheClientCredentialsRateLimiter limiter = new CacheClientCredentialsRateLimiter(cache("rate", Integer.class), 2, "m2m:", "anon");
        assertThat(limiter.allow("svc")).isTrue();
        assertThat(limiter.allow("svc")).isTrue();
        assertThat(limiter.allow("svc")).isFalse();
        assertThat(limiter.allow("other")).isTrue();
    }

    @Test
    void signedLinksAreSingleUsePurposeBoundAndExpire() throws Exception {
        // Links are signed with the shared RSA keys, and the cache-backed store records
        // consumption so that a token works only once.
        SignedLinkService links = new SignedLinkService(keys.getPrivate(), keys.getPublic(), new CacheSignedLinkStore(cache("links", Boolean.class)));
        String token = links.issue(SignedLinkSpec.builder().subject("ann").purpose("reset").target("/reset").ttl(Duration.ofMinutes(5)).build());

        // The wrong purpose is refused without using the token up, since the right purpose still
        // succeeds on the next line. The repeat after that fails because the link is single-use.
        assertThatThrownBy(() -> links.consume(token, "verify")).isInstanceOf(RuntimeException.class);
        assertThat(links.consume(token, "reset").subject()).isEqualTo("ann");
        assertThatThrownBy(() -> links.consume(token, "reset")).isInstanceOf(RuntimeException.class);

        String shortLived = links.issue(SignedLinkSpec.builder().subject("ann").purpose("reset").ttl(Duration.ofSeconds(1)).build());
        // Sleeping 2.1 seconds, more than twice the one-second lifetime, puts the link clearly
        // past its expiry.
        Thread.sleep(2100);
        assertThatThrownBy(() -> links.consume(shortLived, "reset")).isInstanceOf(RuntimeException.class);
    }

    @Test
    void fieldEncryptionIsScopedAndSurvivesRotation() {
        // Two 32-byte keys that differ in their first byte, base64-encoded as fromBase64 expects.
        String k1 = Base64.getEncoder().encodeToString(new byte[32]);
        byte[] second = new byte[32];
        second[0] = 7;
        String k2 = Base64.getEncoder().encodeToString(second);

        // fromBase64 takes the active key id and a map of all known keys. scoped binds the cipher
        // to a field name, so a value written for users.email does not decrypt under users.phone,
        // even with the same key.
        TextCipher oldCipher = PersistenceEncryption.fromBase64("k1", Map.of("k1", k1)).scoped("users.email");
        String stored = oldCipher.encrypt("ann@example.test");
        assertThat(stored).doesNotContain("ann@");
        assertThat(oldCipher.decrypt(stored)).isEqualTo("ann@example.test");
        assertThatThrownBy(() -> PersistenceEncryption.fromBase64("k1", Map.of("k1", k1)).scoped("users.phone").decrypt(stored))
                .isInstanceOf(RuntimeException.class);

        // After rotation k2 is active, but k1 stays in the map, so values stored under k1 still
        // decrypt. The test only checks that new output differs from the old cipher's output.
        TextCipher rotated = PersistenceEncryption.fromBase64("k2", Map.of("k1", k1, "k2", k2)).scoped("users.email");
        assertThat(rotated.decrypt(stored)).isEqualTo("ann@example.test");
        assertThat(rotated.encrypt("x")).isNotEqualTo(oldCipher.encrypt("x"));
    }

    @Test
    void actingAuditInterceptorPublishesTheActingContext() {
        // The actor claim marks this token as one where the admin acts for the subject, and the
        // session id claim is expected to show up in the audit data.
        Jwt token = Jwt.withTokenValue("t").header("alg", "RS256").subject("ann").claim("actor", "admin").claim("sessionId", "s1").build();
        SecurityContextHolder.getContext().setAuthentication(new JwtAuthenticationToken(token));
        List<Object> events = new ArrayList<>();
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/orders");
        MockHttpServletResponse response = new MockHttpServletResponse();

        // With no exception passed to afterCompletion, exactly one audit event goes to the
        // consumer. Its principal is the actor, not the subject, and its data carries the subject,
        // session id and request URI.
        new ActingAuditInterceptor(events::add).afterCompletion(request, response, new Object(), null);

        assertThat(events).singleElement().isInstanceOfSatisfying(AuditApplicationEvent.class, event -> {
            assertThat(event.getAuditEvent().getPrincipal()).isEqualTo("admin");
            assertThat(event.getAuditEvent().getData()).containsEntry("subject", "ann").containsEntry("sessionId", "s1")
                    .containsEntry("uri", "/orders");
        });
    }
}
