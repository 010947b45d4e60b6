package io.ixlatra.appfuse.security.tenant.resolver;

import org.springframework.security.core.Authentication;

/**
 * Strategy interface for resolving tenant ID from authentication.
 * Implementations can extract tenant ID from different sources:
 * - JWT claims (OAuth2)
 * - UserDetails implementations
 * - Custom authentication principals
 */
@FunctionalInterface
public interface TenantIdResolver {

    /**
     * Resolves tenant ID from the given authentication.
     *
     * @param authentication the Spring Security authentication
     * @return the tenant ID, or null if it cannot be determined
     */
    String resolve(Authentication authentication);
}
