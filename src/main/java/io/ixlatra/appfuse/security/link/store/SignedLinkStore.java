package io.ixlatra.appfuse.security.link.store;

import java.time.Duration;

/**
 * Registry of issued single-use links, used for single-use enforcement
 * without the token carrying extra state.
 */
public interface SignedLinkStore {

    /**
     * Records an issued link id for later single-use enforcement.
     */
    void register(String jti, Duration ttl);

    /**
     * Atomically validates and consumes the link.
     *
     * @return {@code true} if the link was live and is now consumed;
     *         {@code false} if it was already used or expired (or unknown)
     */
    boolean consume(String jti);
}
