package io.ixlatra.appfuse.http.logging;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Per-request state shared by the interceptors of one call: a request id, a retry count and
 * values the interceptors store for each other.
 */
public class InterceptorContext {
    private final String requestId = UUID.randomUUID().toString();
    private final AtomicInteger retryCount = new AtomicInteger();
    private final Map<String, Object> attributes = new ConcurrentHashMap<>();

    public void put(String key, Object value) {
        if (value == null) {
            attributes.remove(key);
        } else {
            attributes.put(key, value);
        }
    }

    /**
     * @return the value stored under key, or null when absent or of another type
     */
    public <T> T get(String key, Class<T> type) {
        Object value = attributes.get(key);
        return type.isInstance(value) ? type.cast(value) : null;
    }

    public String getRequestId() {
        return requestId;
    }

    public int getRetryCount() {
        return retryCount.get();
    }

    public void incrementRetryCount() {
        retryCount.incrementAndGet();
    }
}
