package io.ixlatra.appfuse.jpa.tenant;

import io.ixlatra.appfuse.security.tenant.TenantContext;

import jakarta.persistence.Column;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.PrePersist;
import jakarta.validation.constraints.Size;

import org.hibernate.annotations.TenantId;

/**
 * Abstract base for every tenant-scoped JPA entity.
 *
 * <p>Provides:</p>
 * <ul>
 *   <li>Mapping for the {@code tenant_id} column as the Hibernate tenant identifier.</li>
 *   <li>Consistent {@link TenantAware} implementation.</li>
 *   <li>A persist-time check that rejects writes made without a tenant context.</li>
 * </ul>
 */
@MappedSuperclass
public abstract class TenantAwareEntity implements TenantAware {

    @TenantId
    @Column(name = "tenant_id", length = 36, nullable = false, updatable = false)
    @Size(max = 36)
    private String tenantId;

    @Override
    public String getTenantId() {
        return tenantId;
    }

    @Override
    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    // Root sessions have no tenant; an entity without an explicit tenant cannot be written from one.
    @PrePersist
    void rejectRootTenantOnPersist() {
        // The write is allowed if either a tenantId was set explicitly or a tenant is bound; only
        // the case with neither is refused.
        if (tenantId == null && TenantContext.getTenantIdOrNull() == null) {
            throw new IllegalStateException("Cannot persist tenant-scoped entity ["
                + getClass().getName() + "] without a tenant context. Root sessions are "
                + "for cross-tenant reads only; wrap writes in TenantContext.runAs(tenantId, ...) "
                + "to target a specific tenant.");
        }
    }
}
