/*
 * Checks each request's bearer token against the blacklist store before the rest of the chain
 * runs. doFilterInternal extracts the token and asks revoked, which first looks up the whole token
 * text and then, if the provider can parse it, its session id. A hit ends the request with a 401
 * problem body; anything else goes on down the chain.
 */
package io.ixlatra.appfuse.security.blacklist.spring;

import io.ixlatra.appfuse.security.auth.JwtTokenProvider;
import io.ixlatra.appfuse.security.blacklist.store.TokenBlacklistStore;

import io.jsonwebtoken.JwtException;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Map;

import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.lang.NonNull;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.OncePerRequestFilter;


import tools.jackson.databind.ObjectMapper;

/**
 * Refuses a bearer token whose session id, or whole text, is in the blacklist (after logout) with
 * 401 problem+json. A token this provider cannot parse, such as an identity provider's token in
 * federated mode, passes on untouched for the resource server to judge.
 */
public class TokenBlacklistFilter extends OncePerRequestFilter {

    private static final String BEARER_PREFIX = "Bearer ";
    private static final String CODE = "access-token-revoked";

    private final TokenBlacklistStore tokenBlacklistStore;
    private final ObjectMapper objectMapper;
    private final JwtTokenProvider jwtProvider;

    public TokenBlacklistFilter(TokenBlacklistStore tokenBlacklistStore, ObjectMapper objectMapper, JwtTokenProvider jwtProvider) {
        this.tokenBlacklistStore = tokenBlacklistStore;
        this.objectMapper = objectMapper;
        this.jwtProvider = jwtProvider;
    }

    @Override
    protected void doFilterInternal(@NonNull HttpServletRequest request, @NonNull HttpServletResponse response,
            @NonNull FilterChain chain) throws ServletException, IOException {
        String header = request.getHeader(HttpHeaders.AUTHORIZATION);
        // The scheme match ignores case, so "bearer abc" is accepted, and the token is trimmed; an
        // empty token skips the check.
        if (header != null && header.regionMatches(true, 0, BEARER_PREFIX, 0, BEARER_PREFIX.length())) {
            String token = header.substring(BEARER_PREFIX.length()).trim();
            if (!token.isEmpty() && revoked(token)) {
                // Drops any authentication already placed on this thread by earlier filters.
                SecurityContextHolder.clearContext();
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                response.setHeader(HttpHeaders.WWW_AUTHENTICATE, "Bearer error=\"invalid_token\"");
                response.setContentType(MediaType.APPLICATION_PROBLEM_JSON_VALUE);
                response.setHeader(HttpHeaders.CACHE_CONTROL, "no-store");
                objectMapper.writeValue(response.getOutputStream(), Map.of(
                        "type", "urn:appfuse:error:" + CODE, "title", CODE, "status", 401, "errorCode", CODE));
                // Returning without calling the chain is what stops the request; the body's type,
                // title and errorCode all use CODE.
                return;
            }
        }
        chain.doFilter(request, response);
    }

    private boolean revoked(String token) {
        if (tokenBlacklistStore.contains(token)) {
            return true;
        }
        String sessionId;
        try {
            // A parsing failure means this provider did not issue the token, so the token is
            // neither refused here nor reported as an error.
            sessionId = jwtProvider.getSessionIdFromJwt(token);
        } catch (JwtException | IllegalArgumentException notOurs) {
            return false;
        }
        // A token without a session id can only be revoked by its full text, matched above.
        return sessionId != null && tokenBlacklistStore.contains(sessionId);
    }
}
