/*
 * Wires a stateless bearer-token chain onto a caller's HttpSecurity. builder takes the required
 * collaborators, and the constructor null-checks every one of them. Optional apiKey, basicAuth and
 * sessionFamilies calls only record settings on the Builder; configure is the only method that
 * reads them, so these calls must come before it. configure disables CSRF, form login and session
 * creation, places the blacklist filter, and sets the decoder and converter on the JWT resource
 * server. It then adds each optional filter relative to the blacklist filter or the bearer filter.
 * One entry point and one access-denied handler serve both the resource server and general
 * exception handling.
 */
package io.ixlatra.appfuse.security.resourceserver;

import io.ixlatra.appfuse.security.auth.ApiKeyAuthenticationFilter;
import io.ixlatra.appfuse.security.auth.ApiKeyPrincipalLookup;
import io.ixlatra.appfuse.security.auth.JwtTokenProvider;
import io.ixlatra.appfuse.security.auth.RefreshSessionStore;
import io.ixlatra.appfuse.security.auth.SessionFamilyProfile;
import io.ixlatra.appfuse.security.blacklist.spring.TokenBlacklistFilter;
import io.ixlatra.appfuse.security.blacklist.store.TokenBlacklistStore;

import java.time.Clock;
import java.util.Objects;

import org.springframework.core.convert.converter.Converter;
import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.security.oauth2.server.resource.web.authentication.BearerTokenAuthenticationFilter;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.access.AccessDeniedHandler;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;

import tools.jackson.databind.ObjectMapper;

/**
 * Contributes the OAuth2 {@code oauth2ResourceServer} chain (Bearer tokens).
 *
 * <p>It registers the {@code TokenBlacklistFilter} together with the stateless Bearer chain
 * it serves.</p>
 *
 * <p>Optional strategies (API-key, Basic, session families) register as opt-in
 * {@link Builder} calls.</p>
 */
public final class ResourceServerSecurity {

    private ResourceServerSecurity() {
    }

    /**
     * All eight arguments are required; a null one fails with NullPointerException when the
     * Builder is constructed.
     */
    public static Builder builder(HttpSecurity http,
            TokenBlacklistStore tokenBlacklistStore,
            ObjectMapper objectMapper,
            JwtTokenProvider jwtTokenProvider,
            JwtDecoder jwtDecoder,
            Converter<Jwt, AbstractAuthenticationToken> jwtAuthenticationConverter,
            AuthenticationEntryPoint bearerEntryPoint,
            AccessDeniedHandler bearerAccessDeniedHandler) {
        return new Builder(http, tokenBlacklistStore, objectMapper, jwtTokenProvider,
                jwtDecoder, jwtAuthenticationConverter, bearerEntryPoint, bearerAccessDeniedHandler);
    }

    public static final class Builder {
        private final HttpSecurity http;
        private final TokenBlacklistStore tokenBlacklistStore;
        private final ObjectMapper objectMapper;
        private final JwtTokenProvider jwtTokenProvider;
        private final JwtDecoder jwtDecoder;
        private final Converter<Jwt, AbstractAuthenticationToken> jwtAuthenticationConverter;
        private final AuthenticationEntryPoint bearerEntryPoint;
        private final AccessDeniedHandler bearerAccessDeniedHandler;
        /**
         * Stays null until apiKey(true, ...) is called; configure adds the API-key filter only
         * when this is non-null. apiKeyHeader is stored as given.
         */
        private ApiKeyPrincipalLookup apiKeyLookup;
        private String apiKeyHeader;
        /**
         * Set together with basicAuthenticationEntryPoint, so a non-null manager means a non-null
         * entry point.
         */
        private AuthenticationManager basicAuthenticationManager;
        private AuthenticationEntryPoint basicAuthenticationEntryPoint;
        /**
         * The three family fields are assigned together or not at all; configure tests only
         * familyProfile.
         */
        private SessionFamilyProfile familyProfile;
        private RefreshSessionStore familyStore;
        private Clock familyClock;

        /**
         * Enables session-family validation for bearer tokens; the store must provide the
         * capabilities the profile requires.
         */
        public Builder sessionFamilies(
                SessionFamilyProfile profile,
                RefreshSessionStore store,
                Clock clock) {
            this.familyProfile = Objects.requireNonNull(profile, "Session profile");
            this.familyStore = Objects.requireNonNull(store, "Session store");
            this.familyClock = Objects.requireNonNull(clock, "Session Clock");
            // Gives the profile a chance to reject a store that lacks what it needs while the
            // builder is being set up, before configure runs.
            profile.requireCapabilities(store);
            return this;
        }

        private Builder(HttpSecurity http,
                TokenBlacklistStore tokenBlacklistStore,
                ObjectMapper objectMapper,
                JwtTokenProvider jwtTokenProvider,
                JwtDecoder jwtDecoder,
                Converter<Jwt, AbstractAuthenticationToken> jwtAuthenticationConverter,
                AuthenticationEntryPoint bearerEntryPoint,
                AccessDeniedHandler bearerAccessDeniedHandler) {
            this.http = Objects.requireNonNull(http, "HttpSecurity must not be null");
            this.tokenBlacklistStore = Objects.requireNonNull(tokenBlacklistStore, "TokenBlacklistStore must not be null");
            this.objectMapper = Objects.requireNonNull(objectMapper, "ObjectMapper must not be null");
            this.jwtTokenProvider = Objects.requireNonNull(jwtTokenProvider, "JwtTokenProvider must not be null");
            this.jwtDecoder = Objects.requireNonNull(jwtDecoder, "JwtDecoder must not be null");
            this.jwtAuthenticationConverter = Objects.requireNonNull(jwtAuthenticationConverter, "JWT authentication converter must not be null");
            this.bearerEntryPoint = Objects.requireNonNull(bearerEntryPoint, "Bearer AuthenticationEntryPoint must not be null");
            this.bearerAccessDeniedHandler = Objects.requireNonNull(bearerAccessDeniedHandler, "Bearer AccessDeniedHandler must not be null");
        }

        public Builder apiKey(boolean enabled,
                ApiKeyPrincipalLookup lookup,
                String headerName) {
            // A disabled call returns unchanged, ignoring lookup and header even if null. It does
            // not clear settings left by an earlier enabled call.
            if (!enabled) {
                return this;
            }
            // Enabled with no lookup is a wiring error; headerName is not checked here.
            if (lookup == null) {
                throw new IllegalStateException(
                        "API key authentication is enabled but no ApiKeyPrincipalLookup is available");
            }
            this.apiKeyLookup = lookup;
            this.apiKeyHeader = headerName;
            return this;
        }

        public Builder basicAuth(boolean enabled,
                AuthenticationManager authenticationManager,
                AuthenticationEntryPoint authenticationEntryPoint) {
            if (!enabled) {
                return this;
            }
            // Unlike apiKey, a missing argument here raises NullPointerException rather than
            // IllegalStateException.
            this.basicAuthenticationManager = Objects.requireNonNull(
                    authenticationManager, "Basic AuthenticationManager must not be null");
            this.basicAuthenticationEntryPoint = Objects.requireNonNull(
                    authenticationEntryPoint, "Basic AuthenticationEntryPoint must not be null");
            return this;
        }

        public HttpSecurity configure() throws Exception {
            // A new filter instance is created on each configure call.
            TokenBlacklistFilter blacklistFilter = new TokenBlacklistFilter(
                    tokenBlacklistStore, objectMapper, jwtTokenProvider);

            // STATELESS keeps no HttpSession for the security context, so each request must
            // authenticate through its own header. The blacklist filter is registered first
            // because the API-key and Basic filters below use its class as their position anchor.
            http.cors(Customizer.withDefaults())
                .csrf(csrf -> csrf.disable())
                .sessionManagement(sm -> sm
                    .sessionCreationPolicy(SessionCreationPolicy.STATELESS))
                .addFilterBefore(blacklistFilter, UsernamePasswordAuthenticationFilter.class)
                .oauth2ResourceServer(oauth2 -> oauth2
                        .authenticationEntryPoint(bearerEntryPoint)
                        .accessDeniedHandler(bearerAccessDeniedHandler)
                        .jwt(jwt -> jwt.decoder(jwtDecoder)
                                .jwtAuthenticationConverter(jwtAuthenticationConverter)))
                .exceptionHandling(eh -> eh
                        .authenticationEntryPoint(bearerEntryPoint)
                        .accessDeniedHandler(bearerAccessDeniedHandler))
                .formLogin(login -> login.disable());

            // The API-key and Basic filters are both placed after TokenBlacklistFilter, so they
            // run after the blacklist check.
            if (apiKeyLookup != null) {
                http.addFilterAfter(new ApiKeyAuthenticationFilter(apiKeyLookup, apiKeyHeader),
                        TokenBlacklistFilter.class);
            }
            if (familyProfile != null) {
                // The token provider is told about the same profile, store and clock that the
                // filter below uses.
                jwtTokenProvider.registerSessionFilter(familyProfile, familyStore, familyClock);
                // The filter is placed after BearerTokenAuthenticationFilter so it runs once
                // bearer authentication of the JWT has happened.
                http.addFilterAfter(
                        new SessionFamilyFilter(
                                familyProfile, familyStore, familyClock, objectMapper),
                        BearerTokenAuthenticationFilter.class);
            }
            if (basicAuthenticationManager != null) {
                http.addFilterAfter(
                        new BasicAuthenticationFilter(basicAuthenticationManager,
                                basicAuthenticationEntryPoint),
                        TokenBlacklistFilter.class);
            }

            // The same HttpSecurity is returned, so the caller can add authorization rules and
            // build the chain.
            return http;
        }
    }
}
