/*
 * Counts requests per client id in a shared cache and refuses requests once a client reaches the
 * limit. When the cache is disabled, every request is allowed.
 */
package io.ixlatra.appfuse.security.auth;

import io.ixlatra.appfuse.cache.api.Cache;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CacheClientCredentialsRateLimiter implements ClientCredentialsRateLimiter {

	private static final Logger log = LoggerFactory.getLogger(CacheClientCredentialsRateLimiter.class);

	public static final int DEFAULT_LIMIT = 60;
	public static final String DEFAULT_KEY_PREFIX = "m2m:";
	public static final String DEFAULT_ANONYMOUS_KEY = "m2m:unknown-client";

	private final Cache<String, Integer> cache;
	private final int limit;
	private final String keyPrefix;
	private final String anonymousKey;
	/**
	 * Ensures the fail-open warning is logged once rather than on every request.
	 */
	private final AtomicBoolean unavailableWarningLogged = new AtomicBoolean();

	public CacheClientCredentialsRateLimiter(Cache<String, Integer> cache) {
		this(cache, DEFAULT_LIMIT, DEFAULT_KEY_PREFIX, DEFAULT_ANONYMOUS_KEY);
	}

	public CacheClientCredentialsRateLimiter(Cache<String, Integer> cache, int limit, String keyPrefix, String anonymousKey) {
		this.cache = Objects.requireNonNull(cache, "cache is required.");
		// A limit below 1 would refuse every request, so it is rejected at construction.
		if(limit < 1) {
			throw new IllegalArgumentException("limit must be at least 1.");
		}
		this.limit = limit;
		this.keyPrefix = Objects.requireNonNull(keyPrefix, "keyPrefix is required.");
		this.anonymousKey = Objects.requireNonNull(anonymousKey, "anonymousKey is required.");
	}

	@Override
	public synchronized boolean allow(String clientId) {
		if(!cache.isEnabled()) {
			if(unavailableWarningLogged.compareAndSet(false, true)) {
				log.warn("Client credentials rate-limit cache is disabled; requests are fail-open");
			}
			return true;
		}

		// Null or blank client ids all share one anonymous counter.
		String key = clientId == null || clientId.isBlank() ? anonymousKey : keyPrefix + clientId;
		Integer current = cache.get(key);
		// With a limit of 60, calls that see counts from none up to 59 are allowed; the call that
		// sees 60 is refused. Refused calls do not increment the count.
		if(current != null && current >= limit) {
			return false;
		}
		cache.put(key, current == null ? 1 : current + 1);
		return true;
	}
}
