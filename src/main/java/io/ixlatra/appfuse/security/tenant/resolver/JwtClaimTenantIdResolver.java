package io.ixlatra.appfuse.security.tenant.resolver;

import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.jwt.Jwt;

/**
 * Resolves tenant ID from a JWT claim.
 * Works with both OAuth2 Resource Server and Client applications.
 *
 * <p>This is the default resolver for JWT tokens. It reads the tenant ID
 * from a configurable claim name (default: "tenantId").</p>
 */
public class JwtClaimTenantIdResolver implements TenantIdResolver {

    public static final String DEFAULT_CLAIM_NAME = "tenantId";

    private final String claimName;

    public JwtClaimTenantIdResolver() {
        this(DEFAULT_CLAIM_NAME);
    }

    public JwtClaimTenantIdResolver(final String claimName) {
        // The claim name is not validated here.
        this.claimName = claimName;
    }

    @Override
    public String resolve(final Authentication authentication) {
        final Object principal = authentication.getPrincipal();
        if (principal instanceof Jwt jwt) {
            // Null when the claim is absent. Non-string claim values are converted to a string.
            return jwt.getClaimAsString(claimName);
        }
        // Null lets a composite fall through to its next resolver.
        return null;
    }
}
