package io.ixlatra.appfuse.jpa.tenant;

/**
 * Contract for tenant-scoped JPA entities that expose their tenant identifier.
 *
 * <p>Prefer extending {@link TenantAwareEntity} instead of implementing
 * this interface directly — the abstract base supplies the {@code tenant_id} mapping.</p>
 */
public interface TenantAware {

    /**
     * Identifier of the owning tenant; TenantAwareEntity limits it to 36 characters.
     */
    String getTenantId();

    void setTenantId(String tenantId);
}
