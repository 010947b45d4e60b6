package io.ixlatra.appfuse.security.resourceserver;

import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;

import org.springframework.core.convert.converter.Converter;
import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.oauth2.core.DelegatingOAuth2TokenValidator;
import org.springframework.security.oauth2.core.OAuth2Error;
import org.springframework.security.oauth2.core.OAuth2ErrorCodes;
import org.springframework.security.oauth2.core.OAuth2TokenValidator;
import org.springframework.security.oauth2.core.OAuth2TokenValidatorResult;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.security.oauth2.jwt.JwtDecoders;
import org.springframework.security.oauth2.jwt.JwtValidators;
import org.springframework.security.oauth2.jwt.NimbusJwtDecoder;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationConverter;
import org.springframework.security.oauth2.server.resource.authentication.JwtGrantedAuthoritiesConverter;
import org.springframework.util.StringUtils;

/**
 * Pure factory for the resource server's token-trust wiring, per {@link AuthMode}. Only the
 * {@link AuthMode#FEDERATED} branch needs {@link ScopeJwtAuthenticationConverter}.
 */
public final class ResourceServerFactory {

    /** Authorities claim for tokens THIS app mints. */
    public static final String AUTHORITIES_CLAIM = "auth";

    private ResourceServerFactory() {
    }

    /**
     * Enforces the mutual exclusion of the two modes. Fail-fast.
     *
     * @throws IllegalStateException on any conflicting configuration
     */
    public static void validateMode(AuthMode mode, String issuerUri) {
        // A null, empty or whitespace-only issuer-uri counts as absent.
        boolean hasIssuer = StringUtils.hasText(issuerUri);

        if (mode == AuthMode.FEDERATED && !hasIssuer) {
            throw new IllegalStateException(
                    "app.security.auth.mode=federated requires "
                            + "spring.security.oauth2.resourceserver.jwt.issuer-uri to be configured "
                            + "(the enterprise IdP issuer).");
        }
        if (mode == AuthMode.STANDALONE && hasIssuer) {
            throw new IllegalStateException(
                    "app.security.auth.mode=standalone must NOT set "
                            + "spring.security.oauth2.resourceserver.jwt.issuer-uri (the two modes "
                            + "are mutually exclusive). Use mode=federated to validate an external "
                            + "IdP, or remove issuer-uri to stay standalone.");
        }
    }

    /**
     * Builds the {@link JwtDecoder}:
     * <ul>
     *   <li>STANDALONE — verifies against the app's OWN RSA public key with the default
     *       validators plus an access-token type check; NOT issuer-pinned.</li>
     *   <li>FEDERATED — {@link JwtDecoders#fromIssuerLocation}: fetches the issuer metadata,
     *       pins {@code iss}, and auto-discovers the IdP's JWKS for signature validation.</li>
     * </ul>
     */
    public static JwtDecoder jwtDecoder(AuthMode mode, PublicKey localKey, String issuerUri) {
        // Checked again here, so no decoder is ever built for a conflicting mode and issuer pair.
        validateMode(mode, issuerUri);
        return switch (mode) {
            case STANDALONE -> {
                // The pattern match rejects both null and non-RSA keys. For a non-RSA key, the
                // message names its algorithm.
                if (!(localKey instanceof RSAPublicKey rsaPublicKey)) {
                    throw new IllegalStateException(
                            "app.security.auth.mode=standalone requires an RSA public key for "
                                    + "local JWT verification, but got: "
                                    + (localKey == null ? "null" : localKey.getAlgorithm()));
                }
                NimbusJwtDecoder decoder = NimbusJwtDecoder.withPublicKey(rsaPublicKey)
                        .build();
                // setJwtValidator replaces the decoder's validators. The defaults, including
                // timestamp checks, are therefore passed in explicitly next to the type check.
                decoder.setJwtValidator(new DelegatingOAuth2TokenValidator<>(
                        JwtValidators.createDefault(), accessTokenTypeValidator()));
                yield decoder;
            }
            // Fails at startup if the issuer metadata cannot be fetched. No tokenType check
            // applies to federated tokens.
            case FEDERATED -> JwtDecoders.fromIssuerLocation(issuerUri);
        };
    }

    /**
     * Only a tokenType claim exactly equal to "access" passes. A missing claim or any other value
     * fails with invalid_token, so other token kinds signed by the same key are refused as bearer
     * tokens.
     */
    static OAuth2TokenValidator<Jwt> accessTokenTypeValidator() {
        OAuth2Error error = new OAuth2Error(
                OAuth2ErrorCodes.INVALID_TOKEN,
                "Bearer token must be an access token",
                null);
        // The constant is on the left, so an absent claim compares as unequal instead of throwing.
        return jwt -> "access".equals(jwt.getClaimAsString("tokenType"))
                ? OAuth2TokenValidatorResult.success()
                : OAuth2TokenValidatorResult.failure(error);
    }

    /**
     * Builds the JWT → authentication converter:
     * <ul>
     *   <li>STANDALONE — reads this app's own comma-delimited {@value #AUTHORITIES_CLAIM}
     *       claim, un-prefixed.</li>
     *   <li>FEDERATED — {@link ScopeJwtAuthenticationConverter} (space-delimited IdP
     *       {@code scope}, un-prefixed, plus a {@code roles} array).</li>
     * </ul>
     */
    public static Converter<Jwt, AbstractAuthenticationToken> authenticationConverter(
            AuthMode mode) {
        return switch (mode) {
            case STANDALONE -> standaloneConverter();
            case FEDERATED -> new ScopeJwtAuthenticationConverter();
        };
    }

    private static Converter<Jwt, AbstractAuthenticationToken> standaloneConverter() {
        JwtGrantedAuthoritiesConverter authorities = new JwtGrantedAuthoritiesConverter();
        // Example: auth = "ROLE_ADMIN,user:read" yields authorities ROLE_ADMIN and user:read, with
        // no SCOPE_ prefix added.
        authorities.setAuthoritiesClaimName(AUTHORITIES_CLAIM);
        authorities.setAuthorityPrefix("");
        authorities.setAuthoritiesClaimDelimiter(",");

        JwtAuthenticationConverter converter = new JwtAuthenticationConverter();
        converter.setJwtGrantedAuthoritiesConverter(authorities);
        return converter;
    }
}
