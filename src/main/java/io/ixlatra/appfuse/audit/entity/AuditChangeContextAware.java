package io.ixlatra.appfuse.audit.entity;

/**
 * Revision-entity contract for receiving the current audit context before Envers persists an
 * entity revision.
 */
public interface AuditChangeContextAware {

    /**
     * The Envers listener always passes a non-null context before the revision is persisted.
     */
    void applyAuditChangeContext(AuditChangeContext context);
}
