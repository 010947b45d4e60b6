/*
 * Wraps a cache so that get, put and remove never throw: each call first asks whether the cache is
 * enabled, and any runtime exception from that check or from the operation is swallowed and
 * reported as an unavailable result. A shared set of failed operations tracks the outage. The
 * first failure into an empty set logs a warning and publishes a CACHE_UNAVAILABLE audit event.
 * Once successes have emptied the set again, a CACHE_RECOVERED event is published. Events are sent
 * only after setEventPublisher has been called.
 */
package io.ixlatra.appfuse.security.auth.internal;

import io.ixlatra.appfuse.cache.api.Cache;

import java.time.Clock;
import java.util.EnumSet;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.actuate.audit.AuditEvent;
import org.springframework.boot.actuate.audit.listener.AuditApplicationEvent;
import org.springframework.context.ApplicationEventPublisher;

public final class LoginCacheAccess<K, V> {

    private static final Logger log = LoggerFactory.getLogger(LoginCacheAccess.class);
    private final Cache<K, V> cache;
    private final String component;
    private final String cacheName;
    private final Clock clock;
    private volatile ApplicationEventPublisher publisher;
    /**
     * Guarded by the synchronized failed and succeeded methods; a non-empty set means the cache is
     * currently treated as unavailable.
     */
    private final EnumSet<Operation> failed = EnumSet.noneOf(Operation.class);
    /**
     * Makes the disabled-cache warning fire once per instance, however many calls see the cache
     * disabled.
     */
    private final AtomicBoolean disabledWarning = new AtomicBoolean();

    private enum Operation { STATUS, GET, PUT, REMOVE }
    public LoginCacheAccess(Cache<K, V> cache, String component) {
        this(cache, component, Clock.systemUTC());
    }
    public LoginCacheAccess(Cache<K, V> cache, String component, Clock clock) {
        this.cache = Objects.requireNonNull(cache, "cache is required");
        this.component = Objects.requireNonNull(component, "component is required");
        this.clock = Objects.requireNonNull(clock, "clock is required");
        String name = cache.getName();
        // Falls back to the component name so the event attribute map never holds null, which
        // Map.of would reject.
        this.cacheName = name == null ? component : name;
    }
    public void setEventPublisher(ApplicationEventPublisher publisher) {
        this.publisher = Objects.requireNonNull(publisher, "publisher is required");
    }
    public Read<V> get(K key) {
        // A disabled cache is reported as unavailable, unlike a successful miss, which gives
        // available true with a null value.
        if (!enabled()) return new Read<>(false, null);
        try {
            var v = cache.get(key);
            succeeded(Operation.GET);
            return new Read<>(true, v);
        } catch (RuntimeException exception) {
            failed(Operation.GET);
            return new Read<>(false, null);
        }
    }
    public boolean put(K key, V value) {
        if (!enabled()) return false;
        try {
            cache.put(key, value);
            succeeded(Operation.PUT);
            return true;
        } catch (RuntimeException exception) {
            failed(Operation.PUT);
            return false;
        }
    }
    public boolean remove(K key) {
        if (!enabled()) return false;
        try {
            cache.remove(key);
            succeeded(Operation.REMOVE);
            return true;
        } catch (RuntimeException exception) {
            failed(Operation.REMOVE);
            return false;
        }
    }
    private boolean enabled() {
        boolean enabled;
        try {
            enabled = cache.isEnabled();
        } catch (RuntimeException exception) {
            failed(Operation.STATUS);
            return false;
        }
        // A disabled cache is not counted as a failure, so it publishes no event.
        if (!enabled && disabledWarning.compareAndSet(false, true)) {
            log.warn("Login protection cache is disabled; cache protection is bypassed");
        }
        return enabled;
    }
    private synchronized void failed(Operation operation) {
        // Only the transition from empty to non-empty publishes; for example, a GET failure then a
        // PUT failure yields a single CACHE_UNAVAILABLE.
        boolean first = failed.isEmpty();
        failed.add(operation);
        if (!first) return;
        log.warn("Login protection cache unavailable; cache protection is bypassed");
        publish("CACHE_UNAVAILABLE");
    }
    private synchronized void succeeded(Operation operation) {
        if (failed.isEmpty()) return;
        // STATUS is cleared too because reaching any operation means isEnabled just succeeded;
        // with GET and PUT both failed, a GET success leaves PUT pending and no recovery is
        // published until a PUT succeeds.
        failed.remove(operation);
        failed.remove(Operation.STATUS);
        if (!failed.isEmpty()) return;
        log.info("Login protection cache recovered");
        publish("CACHE_RECOVERED");
    }
    private void publish(String type) {
        // The volatile field is read once so the null check and the call use the same publisher.
        ApplicationEventPublisher target = publisher;
        if (target == null) return;
        try {
            target.publishEvent(new AuditApplicationEvent(new AuditEvent(
                clock.instant(), "system", type,
                Map.of("cacheName", cacheName, "component", component))));
        } catch (RuntimeException exception) {
            log.warn("Login cache availability event listener failed");
        }
    }
    public record Read<V>(boolean available, V value) {
    }
}
