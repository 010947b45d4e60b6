/*
 * Reads the tenant ID from a principal implementing TenantAwareUserDetails and returns null for
 * any other principal, so CompositeTenantIdResolver moves on to its next strategy.
 */
package io.ixlatra.appfuse.security.tenant.resolver;

import io.ixlatra.appfuse.security.tenant.TenantAwareUserDetails;

import org.springframework.security.core.Authentication;

/**
 * Resolves tenant ID from a UserDetails implementation.
 */
public class UserDetailsTenantIdResolver implements TenantIdResolver {

    @Override
    public String resolve(final Authentication authentication) {
        final Object principal = authentication.getPrincipal();
        if (principal instanceof TenantAwareUserDetails tenantAware) {
            // The implementation's value is returned as is, and it may itself be null.
            return tenantAware.getTenantId();
        }
        return null;
    }
}
