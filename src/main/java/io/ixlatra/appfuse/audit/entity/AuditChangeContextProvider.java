package io.ixlatra.appfuse.audit.entity;

/**
 * Supplies audit context for the entity change currently being committed.
 */
@FunctionalInterface
public interface AuditChangeContextProvider {

    /**
     * Must not return null, because the Envers listener rejects a null context.
     */
    AuditChangeContext currentContext();
}
