package io.ixlatra.appfuse.audit.entity;

/**
 * Generic origin of an entity change.
 */
public enum AuditSource {
    HTTP,
    /**
     * A context built with a null source gets this value.
     */
    APPLICATION,
    SYSTEM
}
