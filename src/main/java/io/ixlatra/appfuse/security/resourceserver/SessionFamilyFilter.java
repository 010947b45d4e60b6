/*
 * Re-checks an authenticated bearer JWT against its stored refresh session before the request
 * continues. doFilterInternal decides whether the request is a bearer request and hands the token
 * to valid. For interactive sessions, valid looks the session up in RefreshSessionStore and
 * compares its policy, expiry, subject, tenant, actor and credential-context bindings with the
 * token's claims. problem writes every denial as a problem+json body and clears the security
 * context. Store outages map to 503, other runtime failures to 500 and failed checks to 401. The
 * filter reads SecurityContextHolder, so authentication must already have run.
 */
package io.ixlatra.appfuse.security.resourceserver;

import io.ixlatra.appfuse.security.auth.RefreshSessionStore;
import io.ixlatra.appfuse.security.auth.SessionFamilyProfile;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.time.Clock;
import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.dao.RecoverableDataAccessException;
import org.springframework.dao.TransientDataAccessException;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;
import org.springframework.transaction.CannotCreateTransactionException;
import org.springframework.web.filter.OncePerRequestFilter;

import tools.jackson.databind.ObjectMapper;

final class SessionFamilyFilter extends OncePerRequestFilter {
    private final SessionFamilyProfile profile;
    private final RefreshSessionStore store;
    private final Clock clock;
    private final ObjectMapper mapper;

    /**
     * The injected clock supplies "now" for every expiry check, and the mapper serializes denial
     * bodies.
     */
    SessionFamilyFilter(SessionFamilyProfile profile, RefreshSessionStore store, Clock clock, ObjectMapper mapper) {
        this.profile = profile;
        this.store = store;
        this.clock = clock;
        this.mapper = mapper;
    }

    @Override protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws ServletException, IOException {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        String authorization = request.getHeader(HttpHeaders.AUTHORIZATION);
        // Only actual bearer credentials reach this invariant check; everything else
        // passes through unchanged.
        boolean bearer = authentication instanceof JwtAuthenticationToken
                || authorization != null && authorization.regionMatches(true, 0, "Bearer ", 0, 7);
        // Requests that are unauthenticated or carry no bearer credential pass through untouched.
        // A request counts as bearer if its authentication is a JwtAuthenticationToken or its
        // header starts with "Bearer " in any letter case.
        if (authentication == null || !authentication.isAuthenticated() || !bearer) { chain.doFilter(request, response); return; }
        // A bearer authentication whose principal is not a Jwt cannot be checked, so it is treated
        // as a server fault (500) rather than a bad token.
        if (!(authentication.getPrincipal() instanceof Jwt jwt)) { problem(response, 500, "session-validation-failed"); return; }
        // Denials are written directly to the response instead of being thrown.
        try {
            if (!valid(jwt)) { problem(response, 401, "access-token-invalid"); return; }
        } catch (TransientDataAccessException | DataAccessResourceFailureException
                 | RecoverableDataAccessException | CannotCreateTransactionException e) {
            // A persistence/driver outage is infrastructure failure, not an invalid
            // credential and not a programming fault.
            problem(response, 503, "authentication-service-unavailable");
            return;
        } catch (RuntimeException failure) {
            // Any other runtime failure, for example from the store or from claim conversion,
            // becomes 500.
            problem(response, 500, "session-validation-failed");
            return;
        }
        // Reached only when valid returned true.
        chain.doFilter(request, response);
    }

    private boolean valid(Jwt jwt) {
        // A single instant is used for all comparisons so that the checks agree with each other.
        Instant now = clock.instant();
        // Expiry must be strictly after now, so a token expiring exactly at now fails. tokenType
        // must be "access".
        if (jwt.getExpiresAt() == null || !jwt.getExpiresAt().isAfter(now) || !"access".equals(jwt.getClaimAsString("tokenType"))) return false;
        String kind = jwt.getClaimAsString("sessionKind");
        // Client-credentials tokens skip the store lookup but must carry none of the sessionId,
        // actor or grantors claims.
        if ("client-credentials".equals(kind)) return !jwt.hasClaim("sessionId") && !jwt.hasClaim("actor") && !jwt.hasClaim("grantors");
        // Any other sessionKind, including an absent one, fails.
        if (!"interactive".equals(kind)) return false;
        // A missing sessionId gives a null string, which throws NullPointerException, and a
        // malformed one throws IllegalArgumentException; both return false.
        UUID id; try { id = UUID.fromString(jwt.getClaimAsString("sessionId")); } catch (IllegalArgumentException | NullPointerException invalid) { return false; }
        RefreshSessionStore.Session session = store.findBySessionId(id).orElse(null);
        // Token expiry may not pass the binding's validUntil; with validUntil at 10:00, an exp of
        // 10:05 fails. Tenant and actor are compared null-safely, so both being absent matches.
        // With no context binding, the credentialContext claim must also be absent.
        return session != null && !session.revoked() && !session.expiredAt(now) && !session.remembered()
                && session.policyBinding() != null && profile.policyId().equals(session.policyBinding().policy())
                && session.policyBinding().validUntil() != null && session.policyBinding().validUntil().isAfter(now)
                && !session.idleExpiresAt().isBefore(session.policyBinding().validUntil())
                && !jwt.getExpiresAt().isAfter(session.policyBinding().validUntil())
                && jwt.getIssuedAt() != null && !jwt.getIssuedAt().isAfter(now)
                && session.subject().equals(jwt.getSubject())
                && java.util.Objects.equals(session.tenantId(), jwt.getClaimAsString("tenantId"))
                && java.util.Objects.equals(session.actorSubject(), jwt.getClaimAsString("actor"))
                // Every binding must match positively; anything unexpected fails closed.
                && !Boolean.TRUE.equals(jwt.getClaim("credentialActivationRequired"))
                && Objects.equals(session.contextBinding() == null ? null : session.contextBinding().value(),
                        jwt.getClaimAsString("credentialContext"))
                && (session.contextBinding() == null || !session.contextBinding().pending());
    }

    /**
     * Clearing the context ensures nothing later in the request sees the rejected authentication.
     */
    private void problem(HttpServletResponse response, int status, String code) throws IOException {
        SecurityContextHolder.clearContext();
        response.setStatus(status);
        // Only 401 responses get the WWW-Authenticate challenge.
        if (status == 401) response.setHeader(HttpHeaders.WWW_AUTHENTICATE, "Bearer error=\"invalid_token\"");
        response.setContentType(MediaType.APPLICATION_PROBLEM_JSON_VALUE);
        // The denial must not be cached.
        response.setHeader(HttpHeaders.CACHE_CONTROL, "no-store");
        // The code fills type, title and errorCode. Map.of rejects nulls, and every caller passes
        // a literal code.
        mapper.writeValue(response.getOutputStream(), Map.of(
                "type", "urn:appfuse:error:" + code, "title", code, "status", status, "errorCode", code));
    }
}
