/*
 * Answers unauthenticated requests with a 401 problem+json body and a WWW-Authenticate challenge.
 * commence first checks whether the request carried a Bearer Authorization header and builds a
 * detailed and a minimal problem of the matching kind. The disclosure policy then picks one of the
 * two. The challenge's error_description is taken from the chosen problem's detail after
 * BearerChallengeSupport sanitizes it. The one-argument constructor falls back to
 * MinimalErrorDisclosurePolicy.
 */
package io.ixlatra.appfuse.security.resourceserver;

import io.ixlatra.appfuse.error.ErrorDisclosurePolicy;
import io.ixlatra.appfuse.error.MinimalErrorDisclosurePolicy;
import io.ixlatra.appfuse.error.ProblemDetailFactory;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URI;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ProblemDetail;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.util.StringUtils;

import tools.jackson.databind.ObjectMapper;

public class ProblemDetailBearerTokenAuthenticationEntryPoint implements AuthenticationEntryPoint {

    /**
     * The match is case-sensitive and needs the trailing space, so "bearer abc" or a bare "Bearer"
     * counts as no token and gets the plain "Bearer" challenge.
     */
    private static final String BEARER_PREFIX = "Bearer ";

    private final ObjectMapper objectMapper;
    private final ErrorDisclosurePolicy disclosurePolicy;

    public ProblemDetailBearerTokenAuthenticationEntryPoint(ObjectMapper objectMapper) {
        this(objectMapper, new MinimalErrorDisclosurePolicy());
    }

    public ProblemDetailBearerTokenAuthenticationEntryPoint(
            ObjectMapper objectMapper, ErrorDisclosurePolicy disclosurePolicy) {
        this.objectMapper = objectMapper;
        this.disclosurePolicy = disclosurePolicy;
    }

    @Override
    public void commence(
            HttpServletRequest request,
            HttpServletResponse response,
            AuthenticationException authException) throws IOException {
        boolean tokenPresent = hasBearerToken(request);
        response.setStatus(HttpStatus.UNAUTHORIZED.value());
        response.setContentType(MediaType.APPLICATION_PROBLEM_JSON_VALUE);
        // The detailed variants pass the exception message through, while the minimal ones use
        // fixed text; the policy decides which the client sees.
        ProblemDetail detailed = tokenPresent
                ? ProblemDetailFactory.accessTokenInvalid(authException.getMessage())
                : ProblemDetailFactory.authenticationRequired(authException.getMessage());
        ProblemDetail minimal = tokenPresent
                ? ProblemDetailFactory.accessTokenInvalid("Invalid or expired access token")
                : ProblemDetailFactory.authenticationRequired("Authentication required");
        ProblemDetail problem = disclosurePolicy.disclose(detailed, minimal, authException);

        // The description is read from the problem the policy chose, so header and body carry the
        // same detail text, with the header copy cut to 256 chars and any quote, backslash or
        // non-ASCII char turned into '?'.
        String challenge = tokenPresent
                ? "Bearer error=\"invalid_token\", "
                        + "error_description=\"" + BearerChallengeSupport.sanitizeDescription(problem.getDetail()) + "\""
                : "Bearer";
        response.setHeader(HttpHeaders.WWW_AUTHENTICATE, challenge);
        problem.setInstance(URI.create(request.getRequestURI()));

        // Status, content type and headers are all set before the writer is obtained and the body
        // written.
        response.getWriter().write(objectMapper.writeValueAsString(problem));
    }

    private boolean hasBearerToken(HttpServletRequest request) {
        String authorization = request.getHeader(HttpHeaders.AUTHORIZATION);
        return StringUtils.hasText(authorization)
                && authorization.startsWith(BEARER_PREFIX);
    }
}
