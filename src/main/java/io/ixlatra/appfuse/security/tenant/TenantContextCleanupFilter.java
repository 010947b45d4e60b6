package io.ixlatra.appfuse.security.tenant;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Servlet filter that ensures TenantContext is properly cleaned up after each HTTP request.
 * <p>
 * This filter should be placed after OAuth2 authentication filters in the security chain
 * to guarantee that tenant context is cleared regardless of how the request processing
 * completes (success, exception, or early termination).
 * <p>
 * This is the primary cleanup mechanism for HTTP requests. You do not need to manually
 * call TenantContext.clear() after HTTP calls.
 * </p>
 */
public class TenantContextCleanupFilter extends OncePerRequestFilter {

    private static final Logger log = LoggerFactory.getLogger(TenantContextCleanupFilter.class);

    private boolean debugEnabled = false;

    public TenantContextCleanupFilter() {
    }

    public TenantContextCleanupFilter(final boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request,
                                   HttpServletResponse response,
                                   FilterChain filterChain) throws ServletException, IOException {
        try {
            filterChain.doFilter(request, response);
        } finally {
            // This is also true when the tenant comes only from the authentication. Any non-null
            // explicit tenant always makes it true, so it is always cleared.
            if (TenantContext.hasTenantContext()) {
                // The logged id may have been resolved from the authentication rather than set on
                // the thread.
                final String tenantId = TenantContext.getTenantIdOrNull();
                TenantContext.clear();
                // Output needs both this flag and debug level enabled on the logger.
                if (debugEnabled && log.isDebugEnabled()) {
                    log.debug("Cleared TenantContext for tenant: {} after request: {} {}",
                        tenantId,
                        request.getMethod(),
                        request.getRequestURI());
                }
            }
        }
    }

    public void setDebugEnabled(final boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }
}
