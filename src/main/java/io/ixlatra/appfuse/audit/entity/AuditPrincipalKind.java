package io.ixlatra.appfuse.audit.entity;

/**
 * Generic principal category captured with an entity change.
 */
public enum AuditPrincipalKind {
    USER,
    SERVICE_ACCOUNT,
    SYSTEM,
    /**
     * This is the fallback for a null kind, and also for an authentication whose category cannot
     * be derived.
     */
    UNKNOWN
}
