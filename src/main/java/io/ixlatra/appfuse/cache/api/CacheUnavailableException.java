package io.ixlatra.appfuse.cache.api;

/**
 * A cache that a caller depends on cannot be used right now.
 */
public class CacheUnavailableException extends RuntimeException {

    public CacheUnavailableException(String message) {
        super(message);
    }
}
