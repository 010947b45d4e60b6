package io.ixlatra.appfuse.security.tenant;

/**
 * Interface for UserDetails that carry tenant information.
 * Implement this interface in your UserDetails to enable automatic
 * tenant resolution from authentication.
 *
 * <p><b>Simple implementation pattern:</b>
 * <pre>{@code
 * public class MyUserDetails implements UserDetails, TenantAwareUserDetails {
 *     private String username;
 *     private String tenantId;
 *
 *     @Override
 *     public String getTenantId() {
 *         return tenantId;
 *     }
 *
 *     // ... other UserDetails methods
 * }
 * }</pre>
 *
 * <p><b>Lombok example:</b>
 * <pre>{@code
 * @Getter @Builder
 * public class MyUserDetails implements UserDetails, TenantAwareUserDetails {
 *     private String username;
 *     private String tenantId;  // getTenantId() auto-generated
 *
 *     // ... other UserDetails methods
 * }
 * }</pre>
 *
 * <p><b>Multiple tenant IDs example (gradual migration):</b>
 * <pre>{@code
 * public class MyUserDetails implements UserDetails, TenantAwareUserDetails {
 *     private String tenantId;
 *     private String legacyTenantCode;  // Old system compatibility
 *
 *     @Override
 *     public String getTenantId() {
 *         return tenantId;  // Always new format
 *     }
 *
 *     public String getLegacyTenantCode() {
 *         return legacyTenantCode;
 *     }
 * }
 * }</pre>
 *
 * @see io.ixlatra.appfuse.security.tenant.resolver.UserDetailsTenantIdResolver
 * @see io.ixlatra.appfuse.security.tenant.resolver.CompositeTenantIdResolver
 */
public interface TenantAwareUserDetails {

    /**
     * Returns the tenant identifier associated with this user.
     * This value will be used by {@link io.ixlatra.appfuse.security.tenant.TenantContext}
     * to determine which tenant's data the user can access.
     *
     * <p>For multi-tenant applications, each user must be associated with exactly one tenant.
     * For Single Tenant, implementations should return a constant value.
     *
     * @return the tenant identifier for this user, never null in multi-tenant mode
     */
    String getTenantId();
}
