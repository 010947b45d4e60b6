package io.ixlatra.appfuse.audit.entity.envers;

import io.ixlatra.appfuse.audit.entity.AuditChangeContextAware;
import io.ixlatra.appfuse.audit.entity.AuditChangeContextProvider;
import io.ixlatra.appfuse.audit.entity.SecurityAuditChangeContextProvider;

import java.util.Objects;

import org.hibernate.envers.RevisionListener;

/**
 * Hibernate Envers callback that populates one configured custom revision entity with the
 * currently committing entity change's {@link io.ixlatra.appfuse.audit.entity.AuditChangeContext}.
 *
 * <p>Applications register the listener through Hibernate's standard
 * {@code org.hibernate.envers.revision_listener} property:</p>
 *
 * <pre>{@code
 * hibernate.properties.put(
 *         "org.hibernate.envers.revision_listener",
 *         "io.ixlatra.appfuse.audit.entity.envers.EnversAuditRevisionListener");
 * }</pre>
 *
 * <p>The custom revision entity must implement {@link AuditChangeContextAware}.</p>
 */
public class EnversAuditRevisionListener implements RevisionListener {

    private final AuditChangeContextProvider contextProvider;

    /**
     * Used when the listener is created from the class name in the revision_listener property. The
     * tenant id is then always null.
     */
    public EnversAuditRevisionListener() {
        this(new SecurityAuditChangeContextProvider());
    }

    /**
     * Subclasses can pass another provider here, for example one built with a tenant supplier.
     */
    protected EnversAuditRevisionListener(AuditChangeContextProvider contextProvider) {
        this.contextProvider = Objects.requireNonNull(contextProvider, "contextProvider must not be null");
    }

    @Override
    public final void newRevision(Object revisionEntity) {
        // A revision entity without the contract throws here, rather than saving a revision with
        // no context.
        if (revisionEntity instanceof AuditChangeContextAware target) {
            // A null context from a custom provider fails with NullPointerException.
            target.applyAuditChangeContext(Objects.requireNonNull(
                    contextProvider.currentContext(), "AuditChangeContextProvider returned null"));
            return;
        }
        throw new IllegalArgumentException("Revision entity must implement "
                + AuditChangeContextAware.class.getName());
    }
}
