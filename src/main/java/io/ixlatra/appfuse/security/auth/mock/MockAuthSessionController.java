/*
 * Serves a mock refresh-session HTTP API under /api/v1/auth/__mock-session, registered by Spring
 * only when app.msw.enabled is "true". The legacy issue, refresh, replace and revoke routes keep a
 * refresh credential in an HttpOnly cookie and look up sessions in the store by credential hash,
 * falling back to selector hash. Refresh rotates the credential and rewrites the stored payload's
 * iat/exp, while a credential that matches only by selector is treated as a replay and its session
 * is revoked. When access-session options are supplied, the /access-sessions routes delegate to
 * MockAccessSessions over the same store, codec and clock, and legacyGate keeps access-mode
 * credentials out of the legacy routes. Every handler is synchronized on the controller, so one
 * request's store reads and writes never interleave with another's.
 */
package io.ixlatra.appfuse.security.auth.mock;

import io.ixlatra.appfuse.security.auth.RefreshCredentialCodec;
import io.ixlatra.appfuse.security.auth.RefreshSessionStore;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseCookie;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@ConditionalOnProperty(prefix = "app.msw", name = "enabled", havingValue = "true")
@RequestMapping("/api/v1/auth/__mock-session")
public class MockAuthSessionController {

    /**
     * Cookie name used by the no-argument inMemory factory; the constructors accept any non-blank
     * name.
     */
    public static final String DEFAULT_COOKIE_NAME = "APP_SERVER_REFRESH";

    private final RefreshCredentialCodec credentialCodec;
    private final MockRefreshSessionStore sessionStore;
    private final Clock clock;
    private final String cookieName;
    /**
     * Null when the controller is built without options; the access-session routes then answer 404
     * and legacyGate lets every legacy request through.
     */
    private final MockAccessSessions accessSessions;

    /**
     * Builds a controller with access sessions switched off.
     */
    MockAuthSessionController(
            RefreshCredentialCodec credentialCodec,
            MockRefreshSessionStore sessionStore,
            Clock clock,
            String cookieName) {
        this(credentialCodec, sessionStore, clock, cookieName, null);
    }

    /**
     * The cookie name is checked first, so a blank name fails with IllegalArgumentException before
     * any access-session support is built. MockAccessSessions receives this controller's store,
     * codec and clock, so sessions it creates can be found by the cookie lookups below.
     */
    MockAuthSessionController(
            RefreshCredentialCodec credentialCodec,
            MockRefreshSessionStore sessionStore,
            Clock clock,
            String cookieName,
            MockAccessSessionOptions accessSessionOptions) {
        this.credentialCodec = credentialCodec;
        this.sessionStore = sessionStore;
        this.clock = clock;
        this.cookieName = requireCookieName(cookieName);
        this.accessSessions = accessSessionOptions == null ? null : new MockAccessSessions(
                sessionStore,
                credentialCodec,
                clock,
                accessSessionOptions);
    }

    /**
     * Uses DEFAULT_COOKIE_NAME with access sessions off.
     */
    public static MockAuthSessionController inMemory() {
        return inMemory(DEFAULT_COOKIE_NAME);
    }

    /**
     * Each call creates its own codec and store, so two controllers built this way never see each
     * other's sessions.
     */
    public static MockAuthSessionController inMemory(String cookieName) {
        return new MockAuthSessionController(
                new RefreshCredentialCodec(),
                new MockRefreshSessionStore(),
                Clock.systemUTC(),
                cookieName);
    }

    /**
     * The cookie name comes from the options, so both route sets read and write the same cookie.
     */
    public static MockAuthSessionController inMemoryWithAccessSessions(MockAccessSessionOptions options) {
        Objects.requireNonNull(options, "Mock Access Session options must not be null");
        return new MockAuthSessionController(
                new RefreshCredentialCodec(),
                new MockRefreshSessionStore(),
                Clock.systemUTC(),
                options.cookieName(),
                options);
    }

    /**
     * All eight HTTP methods are mapped so the method reaches MockAccessSessions.handle, which
     * decides what to allow; a 405 from it gets an Allow: POST header below.
     */
    @RequestMapping(value = {
            "/access-sessions",
            "/access-sessions/refresh",
            "/access-sessions/inspect",
            "/access-sessions/revoke"
    }, method = {
            RequestMethod.POST,
            RequestMethod.GET,
            RequestMethod.PUT,
            RequestMethod.PATCH,
            RequestMethod.DELETE,
            RequestMethod.HEAD,
            RequestMethod.OPTIONS,
            RequestMethod.TRACE
    })
    public synchronized ResponseEntity<Map<String, Object>> accessSession(
            @RequestBody(required = false) String body,
            HttpServletRequest request) {
        if (accessSessions == null) {
            return json(HttpStatus.NOT_FOUND.value(), Map.of("error", "not-found"));
        }
        String path = request.getRequestURI();
        // The action is the last path segment, except that the bare collection path means issue:
        // for example ".../access-sessions/inspect" gives "inspect" and ".../access-sessions"
        // gives "issue".
        String action = path.endsWith("/access-sessions")
                ? "issue"
                : path.substring(path.lastIndexOf('/') + 1);
        MockAccessSessions.Result result = accessSessions.handle(
                action,
                body,
                currentCredential(request).orElse(null),
                request.getHeader(HttpHeaders.AUTHORIZATION),
                request.getHeader("X-Appfuse-Session-Protocol"),
                request.getMethod());
        // Error statuses (400 and up) are labelled as problem+json; all others as plain JSON.
        ResponseEntity.BodyBuilder response = ResponseEntity.status(result.status())
                .header(HttpHeaders.CACHE_CONTROL, "no-store")
                .header(HttpHeaders.CONTENT_TYPE, result.status() >= 400
                        ? "application/problem+json"
                        : "application/json");
        if (result.status() == HttpStatus.METHOD_NOT_ALLOWED.value()) {
            response.header(HttpHeaders.ALLOW, HttpMethod.POST.name());
        }
        // A clearing cookie and a new session cookie can both be added; the clearing header goes
        // first.
        if (result.clearCookie()) {
            response.header(HttpHeaders.SET_COOKIE, clearCookie(request).toString());
        }
        // The result carries only the raw credential, so the stored session is looked up by its
        // hash to get the remembered flag and idle timeout for the cookie; orElseThrow relies on
        // the handler having stored that session.
        if (result.credential() != null) {
            RefreshSessionStore.Session session = sessionStore.findByCredentialHash(
                            credentialCodec.hash(result.credential()))
                    .orElseThrow();
            response.header(HttpHeaders.SET_COOKIE, sessionCookie(
                            request,
                            new IssuedSession(result.credential(), session))
                    .toString());
        }
        return response.body(result.body());
    }

    @PostMapping("/issue")
    public synchronized ResponseEntity<Map<String, Object>> issue(
            @RequestBody IssueRequest input,
            HttpServletRequest request) {
        // With false, an access-mode credential that sends protocol header "1" still reaches
        // issue.
        ResponseEntity<Map<String, Object>> denied = legacyGate(request, false);
        if (denied != null) {
            return denied;
        }
        // A malformed payload gets 400 and, unlike refresh or replace, leaves the existing cookie
        // alone.
        Optional<ValidatedPayload> payload = validate(input.payload());
        if (payload.isEmpty()) {
            return json(HttpStatus.BAD_REQUEST.value(), Map.of("error", "invalid-session-payload"));
        }
        Instant now = clock.instant();
        // Inactive sessions are purged at the same instant used for every later check in this
        // request.
        sessionStore.deleteInactive(now);
        // Any session behind the current cookie is revoked as session-replaced before the new one
        // is created.
        currentCredential(request)
                .ifPresent(credential -> revokeCredential(credential, now, "session-replaced"));
        // The idle timeout is the payload's exp minus iat.
        IssuedSession issued = createSession(payload.get(), input.remembered(), payload.get().idleTimeout(), now);
        return withCookie(
                HttpStatus.CREATED.value(),
                Map.of("issued", true),
                sessionCookie(request, issued));
    }

    @PostMapping("/refresh")
    public synchronized ResponseEntity<Map<String, Object>> refresh(HttpServletRequest request) {
        // With true, an access-mode credential with protocol "1" gets 401 here without clearing
        // the cookie.
        ResponseEntity<Map<String, Object>> denied = legacyGate(request, true);
        if (denied != null) {
            return denied;
        }
        Instant now = clock.instant();
        sessionStore.deleteInactive(now);
        Optional<String> credential = currentCredential(request);
        if (credential.isEmpty()) {
            return invalidSession(request);
        }
        // Passing true means a superseded credential of a rotated session revokes that session as
        // a replay.
        Optional<RefreshSessionStore.Session> current = findCurrent(credential.get(), now, true);
        if (current.isEmpty()) {
            return invalidSession(request);
        }

        RefreshSessionStore.Session session = current.get();
        RefreshCredentialCodec.IssuedCredential replacement = credentialCodec.rotate(credential.get());
        Instant nextIdleExpiry = now.plus(session.idleTimeout());
        // The rotation names the expected session id, generation and old credential hash, so it
        // applies only to the current credential; for example now=1000s and an idle timeout of
        // 900s give nextIdleExpiry=1900s.
        RefreshSessionStore.RotationResult rotation = sessionStore.rotate(new RefreshSessionStore.Rotation(
                session.sessionId(),
                session.generation(),
                credentialCodec.hash(credential.get()),
                replacement.hash(),
                replacement.selectorHash(),
                now,
                nextIdleExpiry));
        // On success the stored payload is copied and its iat/exp overwritten, e.g. iat=1000 and
        // exp=1900, so the client sees the extended expiry.
        if (rotation instanceof RefreshSessionStore.Rotated rotated) {
            Optional<Map<String, Object>> storedPayload = sessionStore.payload(session.sessionId());
            // A rotated session without a payload cannot be answered, so it is revoked rather than
            // left half-usable.
            if (storedPayload.isEmpty()) {
                sessionStore.revoke(session.sessionId(), now, "session-metadata-missing");
                return invalidSession(request);
            }
            Map<String, Object> payload = new LinkedHashMap<>(storedPayload.get());
            payload.put("iat", now.getEpochSecond());
            payload.put("exp", nextIdleExpiry.getEpochSecond());
            sessionStore.updatePayload(session.sessionId(), payload);
            IssuedSession issued = new IssuedSession(replacement.value(), rotated.session());
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("payload", payload);
            body.put("remembered", rotated.session().remembered());
            return withCookie(HttpStatus.OK.value(), body, sessionCookie(request, issued));
        }
        // Only a CONFLICT rejection revokes the session as a replay; other rejections just return
        // 401 and clear the cookie.
        if (rotation instanceof RefreshSessionStore.RotationRejected rejected
                && rejected.reason() == RefreshSessionStore.RotationRejection.CONFLICT) {
            sessionStore.revoke(session.sessionId(), now, "credential-replay");
        }
        return invalidSession(request);
    }

    @PostMapping("/replace")
    public synchronized ResponseEntity<Map<String, Object>> replace(
            @RequestBody IssueRequest input,
            HttpServletRequest request) {
        ResponseEntity<Map<String, Object>> denied = legacyGate(request, true);
        if (denied != null) {
            return denied;
        }
        // Payload and cookie are read before the purge, but both are checked only after it; either
        // missing gives 401 and clears the cookie.
        Optional<ValidatedPayload> payload = validate(input.payload());
        Optional<String> credential = currentCredential(request);
        Instant now = clock.instant();
        sessionStore.deleteInactive(now);
        if (payload.isEmpty() || credential.isEmpty()) {
            return invalidSession(request);
        }

        Optional<RefreshSessionStore.Session> current = findCurrent(credential.get(), now, true);
        if (current.isEmpty()) {
            return invalidSession(request);
        }
        RefreshSessionStore.Session old = current.get();
        // The old credential is consumed once through use, with a new idle expiry of now plus the
        // old idle timeout, before the session is revoked.
        RefreshSessionStore.CredentialUseResult use = sessionStore.use(new RefreshSessionStore.CredentialUse(
                old.sessionId(),
                credentialCodec.hash(credential.get()),
                now,
                now.plus(old.idleTimeout())));
        // Any result other than CredentialUsed ends with 401 and no new session.
        if (!(use instanceof RefreshSessionStore.CredentialUsed)) {
            return invalidSession(request);
        }
        sessionStore.revoke(old.sessionId(), now, "identity-replaced");
        // The new session keeps the old remembered flag and idle timeout; the exp-minus-iat
        // timeout from the new payload is not used here.
        IssuedSession issued = createSession(payload.get(), old.remembered(), old.idleTimeout(), now);
        return withCookie(HttpStatus.OK.value(), Map.of("replaced", true), sessionCookie(request, issued));
    }

    @PostMapping("/revoke")
    public synchronized ResponseEntity<Map<String, Object>> revoke(
            @RequestBody(required = false) RevokeRequest input,
            HttpServletRequest request) {
        // The request body is optional; without one only the cookie is used.
        ResponseEntity<Map<String, Object>> denied = legacyGate(request, false);
        if (denied != null) {
            return denied;
        }
        Instant now = clock.instant();
        sessionStore.deleteInactive(now);
        Optional<String> credential = currentCredential(request);
        // A cookie-bound session is revoked as logout, even if it is expired or the credential was
        // rotated out, through revokeCredential's selector fallback.
        credential.ifPresent(value -> revokeCredential(value, now, "logout"));
        // Revoking by subject happens only when no cookie credential was sent; it revokes every
        // session the store lists for that subject.
        if (credential.isEmpty() && input != null && input.subject() != null && !input.subject().isBlank()) {
            for (RefreshSessionStore.Session session : sessionStore.findBySubject(input.subject())) {
                sessionStore.revoke(session.sessionId(), now, "subject-logout");
            }
        }
        // Always answers 200 and clears the cookie, whether or not anything was revoked.
        return withRawCookie(HttpStatus.OK.value(), Map.of("revoked", true), clearCookie(request));
    }

    // Credentials owned by access sessions are not served by the legacy endpoints.
    private ResponseEntity<Map<String, Object>> legacyGate(
            HttpServletRequest request,
            boolean rejectsInvalidAccessCredential) {
        // Returning null lets the caller go on: this happens when access sessions are off or the
        // cookie credential is not in access mode.
        if (accessSessions == null || !accessSessions.accessMode(currentCredential(request).orElse(null))) {
            return null;
        }
        // An access-mode credential from a client without protocol header "1" gets 409 with a
        // problem body asking for a client upgrade.
        if (!"1".equals(request.getHeader("X-Appfuse-Session-Protocol"))) {
            return ResponseEntity.status(HttpStatus.CONFLICT)
                    .header(HttpHeaders.CACHE_CONTROL, "no-store")
                    .header(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_PROBLEM_JSON_VALUE)
                    .body(Map.of(
                            "type", "urn:appfuse:error:session-client-upgrade-required",
                            "status", HttpStatus.CONFLICT.value(),
                            "errorCode", "session-client-upgrade-required"));
        }
        // With protocol "1", refresh and replace get 401 and issue and revoke proceed; the cookie
        // is not cleared in either case.
        return rejectsInvalidAccessCredential ? json(
                HttpStatus.UNAUTHORIZED.value(),
                Map.of("error", "refresh-session-invalid")) : null;
    }

    /**
     * Issues a new credential and random session id, stores the session with a copy of the payload
     * whose iat/exp are set from now and the idle timeout, then reads the stored session back by
     * credential hash to pair it with the raw credential.
     */
    private IssuedSession createSession(
            ValidatedPayload input,
            boolean remembered,
            Duration idleTimeout,
            Instant now) {
        RefreshCredentialCodec.IssuedCredential credential = credentialCodec.issue();
        UUID sessionId = UUID.randomUUID();
        Instant idleExpiresAt = now.plus(idleTimeout);
        Map<String, Object> payload = new LinkedHashMap<>(input.payload());
        payload.put("iat", now.getEpochSecond());
        payload.put("exp", idleExpiresAt.getEpochSecond());
        sessionStore.create(new RefreshSessionStore.NewSession(
                sessionId,
                input.subject(),
                input.tenantId(),
                input.actorSubject(),
                credential.hash(),
                credential.selectorHash(),
                remembered,
                idleTimeout,
                idleExpiresAt,
                now), payload);
        RefreshSessionStore.Session session = sessionStore.findByCredentialHash(credential.hash())
                .orElseThrow();
        return new IssuedSession(credential.value(), session);
    }

    /**
     * An exact hash match counts only if the session is neither revoked nor expired at now. With
     * no exact match, a selector match means an older credential of a session; when revokeReplay
     * is set that session is revoked, and the result is empty in every such case.
     */
    private Optional<RefreshSessionStore.Session> findCurrent(
            String credential,
            Instant now,
            boolean revokeReplay) {
        String credentialHash = credentialCodec.hash(credential);
        Optional<RefreshSessionStore.Session> exact = sessionStore.findByCredentialHash(credentialHash);
        if (exact.isPresent()) {
            return exact.filter(session -> !session.revoked() && !session.expiredAt(now));
        }
        Optional<RefreshSessionStore.Session> family = credentialCodec.selectorHash(credential)
                .flatMap(sessionStore::findByCredentialSelectorHash);
        if (revokeReplay) {
            family.ifPresent(session -> sessionStore.revoke(session.sessionId(), now, "credential-replay"));
        }
        return Optional.empty();
    }

    /**
     * Tries the current session first, then any session matched by selector, so stale or
     * superseded credentials still revoke their session; findCurrent is called with false so this
     * path records only the given reason.
     */
    private void revokeCredential(String credential, Instant now, String reason) {
        findCurrent(credential, now, false)
                .or(() -> credentialCodec.selectorHash(credential)
                        .flatMap(sessionStore::findByCredentialSelectorHash))
                .ifPresent(session -> sessionStore.revoke(session.sessionId(), now, reason));
    }

    /**
     * Returns the first cookie with the configured name and a non-blank value; a blank cookie of
     * that name is skipped in favour of a later one.
     */
    private Optional<String> currentCredential(HttpServletRequest request) {
        Cookie[] cookies = request.getCookies();
        if (cookies == null) {
            return Optional.empty();
        }
        for (Cookie cookie : cookies) {
            if (cookieName.equals(cookie.getName()) && !cookie.getValue().isBlank()) {
                return Optional.of(cookie.getValue());
            }
        }
        return Optional.empty();
    }

    /**
     * Requires a non-blank string sub, numeric iat and exp, and tokenType "refresh". The idle
     * timeout is exp minus iat in whole seconds after longValue truncation: iat=1000 and exp=1900
     * give 900s, while exp equal to or before iat is rejected.
     */
    private Optional<ValidatedPayload> validate(Map<String, Object> payload) {
        if (payload == null
                || !(payload.get("sub") instanceof String subject) || subject.isBlank()
                || !(payload.get("iat") instanceof Number issuedAt)
                || !(payload.get("exp") instanceof Number expiresAt)
                || !"refresh".equals(payload.get("tokenType"))) {
            return Optional.empty();
        }
        long idleSeconds = expiresAt.longValue() - issuedAt.longValue();
        if (idleSeconds <= 0) {
            return Optional.empty();
        }
        // Non-string tenantId or actor values are treated as absent rather than rejected.
        String tenantId = payload.get("tenantId") instanceof String value ? value : null;
        String actorSubject = payload.get("actor") instanceof String value ? value : null;
        return Optional.of(new ValidatedPayload(
                new LinkedHashMap<>(payload),
                subject,
                tenantId,
                actorSubject,
                Duration.ofSeconds(idleSeconds)));
    }

    /**
     * Shared 401 response that also tells the browser to drop the refresh cookie.
     */
    private ResponseEntity<Map<String, Object>> invalidSession(HttpServletRequest request) {
        return withRawCookie(
                HttpStatus.UNAUTHORIZED.value(),
                Map.of("error", "refresh-session-invalid"),
                clearCookie(request));
    }

    /**
     * Behaves exactly like withRawCookie.
     */
    private ResponseEntity<Map<String, Object>> withCookie(
            int status,
            Map<String, Object> body,
            ResponseCookie cookie) {
        return withRawCookie(status, body, cookie);
    }

    private ResponseEntity<Map<String, Object>> withRawCookie(
            int status,
            Map<String, Object> body,
            ResponseCookie cookie) {
        return ResponseEntity.status(status)
                .header(HttpHeaders.SET_COOKIE, cookie.toString())
                .header(HttpHeaders.CACHE_CONTROL, "no-store")
                .body(body);
    }

    /**
     * Sets no cookie and no content type; the body is returned as given.
     */
    private ResponseEntity<Map<String, Object>> json(
            int status,
            Map<String, Object> body) {
        return ResponseEntity.status(status)
                .header(HttpHeaders.CACHE_CONTROL, "no-store")
                .body(body);
    }

    /**
     * Secure follows whether this request came over a secure channel. Only remembered sessions get
     * a Max-Age equal to the idle timeout; others are browser-session cookies.
     */
    private ResponseCookie sessionCookie(
            HttpServletRequest request,
            IssuedSession issued) {
        ResponseCookie.ResponseCookieBuilder builder = ResponseCookie.from(cookieName, issued.credential())
                .httpOnly(true)
                .secure(request.isSecure())
                .sameSite("Lax")
                .path(cookiePath(request));
        if (issued.session().remembered()) {
            builder.maxAge(issued.session().idleTimeout());
        }
        return builder.build();
    }

    /**
     * Uses the same name, path and attributes as sessionCookie with Max-Age zero, so the browser
     * overwrites and removes the cookie instead of keeping a second one.
     */
    private ResponseCookie clearCookie(HttpServletRequest request) {
        return ResponseCookie.from(cookieName, "")
                .httpOnly(true)
                .secure(request.isSecure())
                .sameSite("Lax")
                .path(cookiePath(request))
                .maxAge(Duration.ZERO)
                .build();
    }

    /**
     * A context path of "/app" gives "/app/api/v1/auth", which covers these mock routes; a null
     * context path is treated as empty.
     */
    private String cookiePath(HttpServletRequest request) {
        String contextPath = request.getContextPath();
        return (contextPath == null ? "" : contextPath) + "/api/v1/auth";
    }

    /**
     * Rejects null or whitespace-only names at construction.
     */
    private static String requireCookieName(String cookieName) {
        if (cookieName == null || cookieName.isBlank()) {
            throw new IllegalArgumentException("Mock refresh cookie name must not be blank");
        }
        return cookieName;
    }

    /**
     * Request body of issue and replace; replace ignores remembered and keeps the old session's
     * value.
     */
    public record IssueRequest(Map<String, Object> payload, boolean remembered) {
    }

    public record RevokeRequest(String subject) {
    }

    /**
     * Validated copy of the payload plus the fields pulled out of it for the store.
     */
    private record ValidatedPayload(
            Map<String, Object> payload,
            String subject,
            String tenantId,
            String actorSubject,
            Duration idleTimeout) {
    }

    /**
     * Pairs the raw credential written to the cookie with the stored session that supplies its
     * remembered flag and idle timeout.
     */
    private record IssuedSession(String credential, RefreshSessionStore.Session session) {
    }
}
