/*
 * Supplies Hibernate with the tenant from TenantContext, or the ROOT_TENANT sentinel when none is
 * set; isRoot recognizes that sentinel, so such sessions count as root sessions.
 */
package io.ixlatra.appfuse.jpa.tenant;

import io.ixlatra.appfuse.security.tenant.TenantContext;

import org.hibernate.context.spi.CurrentTenantIdentifierResolver;

public class TenantContextIdentifierResolver implements CurrentTenantIdentifierResolver<String> {
    public static final String ROOT_TENANT = "__root__";

    @Override
    public String resolveCurrentTenantIdentifier() {
        String tenantId = TenantContext.getTenantIdOrNull();
        return tenantId != null ? tenantId : ROOT_TENANT;
    }

    @Override
    public boolean validateExistingCurrentSessions() {
        return false;
    }

    @Override
    public boolean isRoot(String tenantId) {
        return ROOT_TENANT.equals(tenantId);
    }
}
