package io.ixlatra.appfuse.security.tenant;

import io.ixlatra.appfuse.security.tenant.resolver.CompositeTenantIdResolver;
import io.ixlatra.appfuse.security.tenant.resolver.TenantIdResolver;

import java.util.concurrent.Callable;
import java.util.function.Supplier;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Manages the current tenant context for security/multi-tenant applications.
 *
 * <p>An explicitly set thread-local tenant takes precedence; otherwise the tenant is
 * resolved from the current authentication by the configured {@link TenantIdResolver}.</p>
 *
 * <p>Useful for:
 * <ul>
 *   <li>Multi-tenant applications where each tenant's data is isolated</li>
 *   <li>Applications requiring tenant-specific configuration or data access</li>
 *   <li>Multi-tenant architectures (which may be logical or physical) where tenant context must be explicitly managed</li>
 * </ul>
 * </p>
 *
 */
public final class TenantContext {

    /**
     * The explicit tenant is per thread. A value left set stays with the thread into whatever it
     * runs next, so it must be cleared after use.
     */
    private static final ThreadLocal<String> currentTenant = new ThreadLocal<>();
    /**
     * This is shared by all threads and the last configure call wins. Volatile makes a new
     * resolver visible to other threads.
     */
    private static volatile TenantIdResolver resolver;

    private TenantContext() {
    }

    public static void configure(final TenantIdResolver tenantIdResolver) {
        resolver = tenantIdResolver;
    }

    public static void configureWithDefaults() {
        configure(CompositeTenantIdResolver.withDefaults());
    }

    public static void configureWithDefaults(final String claimName) {
        configure(CompositeTenantIdResolver.withDefaults(claimName));
    }

    /**
     * An explicit thread-local tenant always wins over the authentication. Without one, this
     * throws if no resolver is configured, there is no authentication, or the resolver returns
     * null.
     */
    public static String getCurrentTenantId() {
        final var t = currentTenant.get();
        if (t != null) {
            return t;
        }
        if (resolver != null) {
            final var auth = SecurityContextHolder.getContext().getAuthentication();
            if (auth != null) {
                final var resolved = resolver.resolve(auth);
                if (resolved != null) {
                    return resolved;
                }
            }
        }
        throw new IllegalStateException(
            "Cannot determine current tenant ID. Ensure TenantContext is configured and user is authenticated.");
    }

    /**
     * Only the "no tenant" IllegalStateException is turned into null. Exceptions thrown by the
     * resolver still propagate.
     */
    public static String getTenantIdOrNull() {
        try {
            return getCurrentTenantId();
        } catch (IllegalStateException e) {
            return null;
        }
    }

    /**
     * This may call the resolver and so depends on the current authentication.
     */
    public static boolean hasTenantContext() {
        return getTenantIdOrNull() != null;
    }

    public static void setCurrentTenantId(final String tenantId) {
        currentTenant.set(tenantId);
    }

    public static void clear() {
        currentTenant.remove();
    }

    /**
     * Runs the given action in the context of the specified tenant, then restores the previous tenant context.
     *
     * @param newTenantId the tenant ID to use during execution (can be null for global context)
     * @param action      the action to execute
     */
    public static void runAs(String newTenantId, Runnable action) {
        String original = currentTenant.get();
        try {
            // A null tenant does not block resolution: inside the action, getCurrentTenantId falls
            // back to the authentication.
            setCurrentTenantId(newTenantId);
            action.run();
        } finally {
            // Only the explicit thread-local value is restored. A null prior value means clearing,
            // so nested calls unwind to the outer tenant.
            if (original != null) {
                setCurrentTenantId(original);
            } else {
                clear();
            }
        }
    }

    /**
     * Executes the given action in the context of the specified tenant and returns the result,
     * then restores the previous tenant context.
     *
     * @param newTenantId the tenant ID to use during execution (can be null for global context)
     * @param action      the action to execute
     * @param <T>         the result type
     * @return the action result
     * @throws Exception if the action throws
     */
    public static <T> T callAs(String newTenantId, Callable<T> action) throws Exception {
        // Restores the previous tenant the same way as runAs, even when the callable throws.
        String original = currentTenant.get();
        try {
            setCurrentTenantId(newTenantId);
            return action.call();
        } finally {
            if (original != null) {
                setCurrentTenantId(original);
            } else {
                clear();
            }
        }
    }

    /**
     * Supplies a value in the context of the specified tenant, then restores the previous tenant context.
     *
     * @param newTenantId the tenant ID to use during execution
     * @param supplier    the supplier to execute
     * @param <T>         the result type
     * @return the supplied value
     */
    public static <T> T supplyAs(String newTenantId, Supplier<T> supplier) {
        // Restores the previous tenant the same way as runAs.
        String original = currentTenant.get();
        try {
            setCurrentTenantId(newTenantId);
            return supplier.get();
        } finally {
            if (original != null) {
                setCurrentTenantId(original);
            } else {
                clear();
            }
        }
    }
}
