package io.ixlatra.appfuse.security.link.store;

import io.ixlatra.appfuse.cache.api.Cache;
import io.ixlatra.appfuse.cache.api.CacheUnavailableException;

import java.time.Duration;

/**
 * Cache-backed {@link SignedLinkStore}: registers each issued link id and
 * atomically consumes it on redemption (stateless single-use).
 */
public class CacheSignedLinkStore implements SignedLinkStore {

    private final Cache<String, Boolean> cache;

    public CacheSignedLinkStore(Cache<String, Boolean> cache) {
        this.cache = cache;
    }

    @Override
    public void register(String jti, Duration ttl) {
        if (jti == null || jti.isBlank()) {
            // A blank id is never stored. consume also returns false for it, so such a link can
            // never be redeemed.
            return;
        }
        // Block: signed-link state must fail closed when the shared cache is unavailable.
        requireAvailable();
        cache.put(jti, Boolean.TRUE);
    }

    @Override
    public boolean consume(String jti) {
        if (jti == null || jti.isBlank()) {
            return false;
        }
        requireAvailable();
        // Per the class contract this conditional remove is atomic. Only one of several concurrent
        // redemptions of the same id gets true.
        return cache.remove(jti, Boolean.TRUE);
    }

    private void requireAvailable() {
        // The store fails closed: an unavailable cache throws instead of reporting a link as
        // unused or as consumed.
        if (!cache.isEnabled()) {
            throw new CacheUnavailableException("Signed-link state store is temporarily unavailable");
        }
    }
}
