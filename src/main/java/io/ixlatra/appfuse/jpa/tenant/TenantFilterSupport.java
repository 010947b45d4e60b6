/*
 * Turns a named Hibernate filter on or off for the Session behind a JPA EntityManager, and reports
 * whether that filter is on. The short overloads use the filter tenantFilter with the parameter
 * tenantId. Each call unwraps the Session itself, and no state is shared between calls. Failures
 * are logged and returned as false rather than thrown, so callers must check the boolean result.
 */
package io.ixlatra.appfuse.jpa.tenant;

import jakarta.persistence.EntityManager;

import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated(since = "4.0.0", forRemoval = true)
public final class TenantFilterSupport {

    private static final Logger log = LoggerFactory.getLogger(TenantFilterSupport.class);

    public static final String DEFAULT_FILTER_NAME = "tenantFilter";
    public static final String DEFAULT_PARAMETER_NAME = "tenantId";

    private TenantFilterSupport() {
    }

    public static boolean enableFilter(EntityManager entityManager, String tenantId) {
        return enableFilter(entityManager, tenantId, DEFAULT_FILTER_NAME, DEFAULT_PARAMETER_NAME);
    }

    public static boolean enableFilter(EntityManager entityManager, String tenantId,
            String filterName, String parameterName) {
        try {
            Session session = entityManager.unwrap(Session.class);
            // Returns false when the filter is already on, so the tenant parameter it already
            // holds is never overwritten here and that earlier tenant stays applied.
            if (session == null || session.getEnabledFilter(filterName) != null) {
                return false;
            }

            session.enableFilter(filterName).setParameter(parameterName, tenantId);
            log.debug("Enabled {} for tenant: {}", filterName, tenantId);
            return true;
        } catch (Exception e) {
            log.warn("Could not enable {}: {}", filterName, e.getMessage());
            return false;
        }
    }

    public static boolean disableFilter(EntityManager entityManager) {
        return disableFilter(entityManager, DEFAULT_FILTER_NAME);
    }

    public static boolean disableFilter(EntityManager entityManager, String filterName) {
        try {
            Session session = entityManager.unwrap(Session.class);
            // False here means nothing changed, which is also the result when the filter was never
            // enabled.
            if (session == null || session.getEnabledFilter(filterName) == null) {
                return false;
            }

            session.disableFilter(filterName);
            log.debug("Disabled {}", filterName);
            return true;
        } catch (Exception e) {
            log.warn("Could not disable {}: {}", filterName, e.getMessage());
            return false;
        }
    }

    public static boolean isFilterEnabled(EntityManager entityManager) {
        return isFilterEnabled(entityManager, DEFAULT_FILTER_NAME);
    }

    public static boolean isFilterEnabled(EntityManager entityManager, String filterName) {
        try {
            Session session = entityManager.unwrap(Session.class);
            return session != null && session.getEnabledFilter(filterName) != null;
        } catch (Exception e) {
            return false;
        }
    }
}
