/*
 * Builds the audit context for the current thread from the Spring Security authentication and
 * whatever servlet request is bound to RequestContextHolder. Missing, unauthenticated or anonymous
 * authentications are recorded under the fixed "system" subject with kind SYSTEM. Any other
 * authentication takes its subject, actor and grantors from ActingContext.current(). The source is
 * HTTP whenever a request is bound; otherwise it is SYSTEM for the unauthenticated path and
 * APPLICATION for the authenticated one. The tenant supplier is queried on every call, so its
 * value can change between revisions.
 */
package io.ixlatra.appfuse.audit.entity;

import io.ixlatra.appfuse.security.auth.ActingContext;
import io.ixlatra.appfuse.security.auth.AuthPrincipal;

import jakarta.servlet.http.HttpServletRequest;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Default context provider composed from Spring Security, {@link ActingContext}, and the in-flight
 * HTTP request.
 */
public class SecurityAuditChangeContextProvider implements AuditChangeContextProvider {

    public static final String REQUEST_ID_HEADER = "X-Request-ID";

    public static final String CORRELATION_ID_HEADER = "X-Correlation-ID";

    /**
     * Header-supplied ids longer than this are replaced by a digest form: a 101-character value
     * becomes "sha256:" plus 64 hex characters, 71 in total.
     */
    public static final int MAX_REQUEST_ID_LENGTH = 100;

    /**
     * Request attribute that caches a generated id, so every context built while one request is in
     * flight reuses the same UUID.
     */
    private static final String GENERATED_REQUEST_ID_ATTRIBUTE =
            SecurityAuditChangeContextProvider.class.getName() + ".requestId";

    private static final String SYSTEM_SUBJECT = "system";

    private final Supplier<String> tenantIdSupplier;

    public SecurityAuditChangeContextProvider() {
        // The default supplier yields a null tenant, which the record keeps as null.
        this(() -> null);
    }

    public SecurityAuditChangeContextProvider(Supplier<String> tenantIdSupplier) {
        this.tenantIdSupplier = Objects.requireNonNull(tenantIdSupplier, "tenantIdSupplier must not be null");
    }

    @Override
    public AuditChangeContext currentContext() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // Null on threads with no servlet request bound, which selects the non-HTTP sources below.
        HttpServletRequest request = currentRequest();

        if (isUnauthenticated(authentication)) {
            return new AuditChangeContext(SYSTEM_SUBJECT, SYSTEM_SUBJECT, List.of(),
                    AuditPrincipalKind.SYSTEM, tenantIdSupplier.get(), requestId(request), null,
                    request != null ? AuditSource.HTTP : AuditSource.SYSTEM);
        }

        ActingContext acting = ActingContext.current();
        return new AuditChangeContext(acting.getSubject(), acting.getActor(), acting.getGrantors(),
                principalKind(authentication), tenantIdSupplier.get(), requestId(request),
                sessionId(authentication), request != null ? AuditSource.HTTP : AuditSource.APPLICATION);
    }

    private static boolean isUnauthenticated(Authentication authentication) {
        return authentication == null
                || !authentication.isAuthenticated()
                || authentication instanceof AnonymousAuthenticationToken;
    }

    private static AuditPrincipalKind principalKind(Authentication authentication) {
        // Checked before the JWT branch, so an AuthPrincipal is classified only by whether
        // interactive login is allowed.
        if (authentication.getPrincipal() instanceof AuthPrincipal principal) {
            return principal.interactiveLoginAllowed()
                    ? AuditPrincipalKind.USER
                    : AuditPrincipalKind.SERVICE_ACCOUNT;
        }
        if (authentication instanceof JwtAuthenticationToken jwtAuthentication) {
            // A JWT carrying a sessionId claim counts as a user; without one the kind stays
            // UNKNOWN.
            return sessionId(jwtAuthentication) != null
                    ? AuditPrincipalKind.USER
                    : AuditPrincipalKind.UNKNOWN;
        }
        return AuditPrincipalKind.UNKNOWN;
    }

    private static String sessionId(Authentication authentication) {
        if (authentication instanceof JwtAuthenticationToken jwtAuthentication) {
            Jwt jwt = jwtAuthentication.getToken();
            // Any claim type is stringified; a blank result later becomes null through the
            // record's normalization.
            Object value = jwt.getClaim("sessionId");
            return value == null ? null : value.toString();
        }
        return null;
    }

    private static HttpServletRequest currentRequest() {
        if (RequestContextHolder.getRequestAttributes() instanceof ServletRequestAttributes attributes) {
            return attributes.getRequest();
        }
        return null;
    }

    private static String requestId(HttpServletRequest request) {
        if (request == null) {
            return null;
        }

        // X-Request-ID takes precedence over X-Correlation-ID, and the chosen value is trimmed
        // before the length check.
        String supplied = firstNonBlank(request.getHeader(REQUEST_ID_HEADER),
                request.getHeader(CORRELATION_ID_HEADER));
        if (supplied != null) {
            return boundedRequestId(supplied);
        }

        Object existing = request.getAttribute(GENERATED_REQUEST_ID_ATTRIBUTE);
        // A blank cached value is ignored, and a fresh id is generated and stored over it.
        if (existing != null && !existing.toString().isBlank()) {
            return existing.toString();
        }

        String generated = UUID.randomUUID().toString();
        // Stored on the request so later revisions in the same request get this id instead of a
        // new UUID.
        request.setAttribute(GENERATED_REQUEST_ID_ATTRIBUTE, generated);
        return generated;
    }

    private static String firstNonBlank(String... values) {
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                return value.trim();
            }
        }
        return null;
    }

    private static String boundedRequestId(String value) {
        // The limit counts UTF-16 chars, while the digest is taken over the UTF-8 bytes.
        if (value.length() <= MAX_REQUEST_ID_LENGTH) {
            return value;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            return "sha256:" + HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must support SHA-256, so this path is reached only on a
            // nonconforming runtime.
            throw new IllegalStateException("SHA-256 is unavailable", e);
        }
    }
}
