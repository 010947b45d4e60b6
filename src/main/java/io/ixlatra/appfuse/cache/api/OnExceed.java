package io.ixlatra.appfuse.cache.api;

/**
 * What happens when a cache asks for more than the memory budget holds.
 */
public enum OnExceed {
    /** The cache is refused. */
    REJECT,
    /** The cache is created and the excess is logged. */
    WARN
}
