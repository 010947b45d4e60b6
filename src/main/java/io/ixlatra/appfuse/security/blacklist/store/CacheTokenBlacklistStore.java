/*
 * Records blacklisted tokens as cache keys mapped to TRUE. Every operation ignores null or blank
 * tokens and does nothing while the cache is disabled. In that state contains reports false, so a
 * blacklisted token is treated as allowed.
 */
package io.ixlatra.appfuse.security.blacklist.store;

import io.ixlatra.appfuse.cache.api.Cache;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacheTokenBlacklistStore implements TokenBlacklistStore {

    private static final Logger log = LoggerFactory.getLogger(CacheTokenBlacklistStore.class);

    private final Cache<String, Boolean> cache;

    private final AtomicBoolean unavailableWarningLogged = new AtomicBoolean();

    public CacheTokenBlacklistStore(Cache<String, Boolean> cache) {
        this.cache = cache;
    }

    @Override
    public void add(String token) {
        if (token == null || token.isBlank() || !available()) {
            return;
        }
        cache.put(token, Boolean.TRUE);
    }

    @Override
    public boolean contains(String token) {
        if (token == null || token.isBlank() || !available()) {
            return false;
        }
        return Boolean.TRUE.equals(cache.get(token));
    }

    @Override
    public void remove(String token) {
        if (token == null || token.isBlank() || !available()) {
            return;
        }
        cache.remove(token);
    }

    private boolean available() {
        if (cache.isEnabled()) {
            return true;
        }
        // compareAndSet lets exactly one caller log the warning, across all threads. If the cache
        // is re-enabled and later disabled again, no new warning is logged.
        if (unavailableWarningLogged.compareAndSet(false, true)) {
            log.warn("Token blacklist cache is disabled; revocation checks are fail-open");
        }
        return false;
    }
}
