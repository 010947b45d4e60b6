package io.ixlatra.appfuse.security.tenant.resolver;

import java.util.List;

import org.springframework.security.core.Authentication;

/**
 * Composite resolver that tries multiple strategies in order.
 * Returns the first non-null result.
 */
public class CompositeTenantIdResolver implements TenantIdResolver {

    /**
     * Immutable, and list order is priority order.
     */
    private final List<TenantIdResolver> resolvers;

    public CompositeTenantIdResolver(final TenantIdResolver... resolvers) {
        // List.of rejects a null array or null elements, so a null resolver fails at construction.
        this.resolvers = List.of(resolvers);
    }

    public CompositeTenantIdResolver(final List<TenantIdResolver> resolvers) {
        this.resolvers = List.copyOf(resolvers);
    }

    @Override
    public String resolve(final Authentication authentication) {
        // Only null moves on to the next resolver. Any other value, even one that may be unusable,
        // is returned as is.
        for (final TenantIdResolver resolver : resolvers) {
            final String tenantId = resolver.resolve(authentication);
            if (tenantId != null) {
                return tenantId;
            }
        }
        return null;
    }

    /**
     * Creates a resolver with default strategies:
     * 1. JwtClaimTenantIdResolver (JWT tenantId claim)
     * 2. UserDetailsTenantIdResolver (UserDetails implementation)
     *
     * @return composite resolver with defaults
     */
    public static CompositeTenantIdResolver withDefaults() {
        // The JWT claim is checked first, so a Jwt principal never reaches the UserDetails lookup.
        return new CompositeTenantIdResolver(
            new JwtClaimTenantIdResolver(),
            new UserDetailsTenantIdResolver()
        );
    }

    /**
     * Creates a resolver with defaults and custom claim name.
     *
     * @param claimName the JWT claim name to use
     * @return composite resolver with custom JWT claim
     */
    public static CompositeTenantIdResolver withDefaults(final String claimName) {
        return new CompositeTenantIdResolver(
            new JwtClaimTenantIdResolver(claimName),
            new UserDetailsTenantIdResolver()
        );
    }
}
