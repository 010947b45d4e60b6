package io.ixlatra.appfuse.cache.adapter.ehcache;

import io.ixlatra.appfuse.cache.api.Cache;
import io.ixlatra.appfuse.cache.api.CacheManager;
import io.ixlatra.appfuse.cache.api.OnExceed;
import io.ixlatra.appfuse.cache.config.CacheConfiguration;
import io.ixlatra.appfuse.cache.config.MemoryBudget;
import io.ixlatra.appfuse.cache.config.TierConfiguration;
import io.ixlatra.appfuse.cache.core.ManagedCache;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.ehcache.config.ResourcePools;
import org.ehcache.config.ResourceType;
import org.ehcache.config.SizedResourcePool;
import org.ehcache.config.builders.CacheManagerBuilder;
import org.ehcache.config.units.MemoryUnit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ehcache adapter that wraps org.ehcache.CacheManager to implement our CacheManager interface.
 * This adapter translates between our domain-specific cache API and Ehcache.
 *
 */
public class EhcacheCacheManager implements CacheManager {

    private static final Logger log = LoggerFactory.getLogger(EhcacheCacheManager.class);

    private final org.ehcache.CacheManager ehcacheManager;
    private final Map<String, CacheConfiguration<?, ?>> configurationMap;

    // Memory governance
    private final MemoryBudget memoryBudget;
    /**
     * 1,048,576 bytes. Integer division by this drops any remainder below one MB.
     */
    private static final long MB = 1024 * 1024;

    // Kill-switch state: a manager-wide latch plus per-cache gates.
    private final AtomicBoolean managerEnabled = new AtomicBoolean(true);
    /**
     * Gates are created lazily and are never removed, even by removeCache or close. A cache
     * re-created under the same name keeps its earlier enabled or disabled state.
     */
    private final Map<String, AtomicBoolean> cacheGates = new ConcurrentHashMap<>();

    /**
     * Creates an Ehcache adapter with default configuration.
     */
    public EhcacheCacheManager() {
        // build(true) initializes the manager, so createCache works right away. No persistence
        // directory is configured, so disk tiers cannot be used with this instance.
        this(CacheManagerBuilder.newCacheManagerBuilder().build(true));
    }

    /**
     * Creates an Ehcache adapter from an existing Ehcache CacheManager (no budget governance).
     *
     * @param ehcacheManager Ehcache CacheManager instance
     */
    public EhcacheCacheManager(org.ehcache.CacheManager ehcacheManager) {
        // A null budget skips enforceBudget entirely.
        this(ehcacheManager, null);
    }

    /**
     * Creates an Ehcache adapter with memory budget governance.
     *
     * @param ehcacheManager Ehcache CacheManager instance
     * @param memoryBudget   Memory budget configuration (null = no enforcement)
     */
    public EhcacheCacheManager(org.ehcache.CacheManager ehcacheManager, MemoryBudget memoryBudget) {
        this.ehcacheManager = ehcacheManager;
        this.configurationMap = new ConcurrentHashMap<>();
        this.memoryBudget = memoryBudget;
        if (memoryBudget != null) {
            log.info("Cache memory governance enabled: offheapBudget={}MB ({}), onExceed offheap={}",
                    memoryBudget.getOffheapBudgetMB(), memoryBudget.getOffheapBudgetSource(),
                    memoryBudget.getOnExceedOffheap());
        }
    }

    @Override
    public <K, V> Cache<K, V> createCache(CacheConfiguration<K, V> configuration) {
        // Validate configuration
        configuration.validate();

        // Check if cache already exists
        String name = configuration.getName();
        // hasCache reads the Ehcache runtime, so names created directly on the underlying manager
        // also count as taken.
        if (hasCache(name)) {
            throw new IllegalStateException("Cache '" + name + "' already exists");
        }

        // Enforce memory budget before creating
        if (memoryBudget != null) {
            // The check runs before Ehcache allocates anything. A REJECT therefore leaves no cache
            // and no stored configuration behind.
            enforceBudget(configuration);
        }

        // Convert to Ehcache configuration
        org.ehcache.config.CacheConfiguration<K, V> ehcacheConfig =
            EhcacheConfigMapper.toEhcacheConfig(configuration);

        // Create Ehcache cache
        org.ehcache.Cache<K, V> ehcache = ehcacheManager.createCache(name, ehcacheConfig);

        // Wrap in adapter
        EhcacheCacheAdapter<K, V> adapter = new EhcacheCacheAdapter<>(ehcache, configuration, ehcacheManager);

        // Store configuration for future lookups
        configurationMap.put(name, configuration);

        if (configuration.isManaged()) {
            // Every wrapper of this name shares the manager latch and the same per-name gate.
            // disableAll and disableCache therefore reach all existing handles.
            return new ManagedCache<>(adapter, configuration, managerEnabled, gateFor(name));
        }
        return adapter;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <K, V> Cache<K, V> getCache(String name, Class<K> keyType, Class<V> valueType) {
        // Get Ehcache cache (will throw if types don't match)
        org.ehcache.Cache<K, V> ehcache = ehcacheManager.getCache(name, keyType, valueType);

        // Unknown names return null rather than throwing.
        if (ehcache == null) {
            return null;
        }

        // Try to retrieve stored configuration
        CacheConfiguration<K, V> configuration =
            (CacheConfiguration<K, V>) configurationMap.get(name);

        // If no stored configuration, create minimal one
        if (configuration == null) {
            // This applies to caches that exist in Ehcache but not in configurationMap, for
            // example ones created directly on the underlying manager. Whether they are managed
            // depends on the builder defaults.
            configuration = CacheConfiguration.<K, V>builder()
                .name(name)
                .keyType(keyType)
                .valueType(valueType)
                .build();
        }

        EhcacheCacheAdapter<K, V> adapter = new EhcacheCacheAdapter<>(ehcache, configuration, ehcacheManager);
        if (configuration.isManaged()) {
            return new ManagedCache<>(adapter, configuration, managerEnabled, gateFor(name));
        }
        return adapter;
    }

    @Override
    public void removeCache(String name) {
        ehcacheManager.removeCache(name);
        // The per-name gate is left in place.
        configurationMap.remove(name);
    }

    @Override
    public Collection<String> getCacheNames() {
        return ehcacheManager.getRuntimeConfiguration().getCacheConfigurations().keySet();
    }

    @Override
    public boolean hasCache(String name) {
        return ehcacheManager.getRuntimeConfiguration().getCacheConfigurations().containsKey(name);
    }

    @Override
    public void close() {
        ehcacheManager.close();
        configurationMap.clear();
    }

    private AtomicBoolean gateFor(String name) {
        // Any name without a gate starts enabled. Querying a name also creates its gate.
        return cacheGates.computeIfAbsent(name, n -> new AtomicBoolean(true));
    }

    // ==================== Kill-switch ====================

    @Override
    public void disableAll() {
        managerEnabled.set(false);
        log.info("Cache governance: all caches disabled (manager latch off)");
    }

    @Override
    public void enableAll() {
        managerEnabled.set(true);
        // This only restores the latch. A cache switched off with disableCache stays off.
        log.info("Cache governance: manager latch on (individual cache disables preserved)");
    }

    @Override
    public boolean isEnabled() {
        return managerEnabled.get();
    }

    @Override
    public void disableCache(String name) {
        gateFor(name).set(false);
        log.info("Cache governance: cache '{}' disabled", name);
    }

    @Override
    public void enableCache(String name) {
        gateFor(name).set(true);
        log.info("Cache governance: cache '{}' enabled", name);
    }

    @Override
    public boolean isCacheEnabled(String name) {
        // Both the manager latch and the cache's own gate must be on.
        return managerEnabled.get() && gateFor(name).get();
    }

    // ==================== Memory Governance ====================

    /**
     * Enforces offheap memory budget (the only governed resource — Ehcache heap is
     * entry-count budgeted, disk is unbudgeted). Rejects (or warns and proceeds) when
     * the proposed cache would push live total offheap over budget.
     */
    private <K, V> void enforceBudget(CacheConfiguration<K, V> configuration) {
        TierConfiguration tier = configuration.getTierConfig();
        long liveOffheapMB = liveOffheapTotalMB();
        // A missing offheap size counts as 0. Such a cache never triggers handleExceed, even when
        // live usage is already over budget.
        long newOffheapMB = (tier.getOffheapSizeMB() != null) ? tier.getOffheapSizeMB() : 0;

        // The comparison is strict. With a budget of 512, used 300 plus requested 212 is allowed,
        // but requesting 213 is not.
        if (newOffheapMB > 0
                && liveOffheapMB + newOffheapMB > memoryBudget.getOffheapBudgetMB()) {
            handleExceed(configuration.getName(), liveOffheapMB, newOffheapMB,
                    memoryBudget.getOffheapBudgetMB(), memoryBudget.getOnExceedOffheap());
        }
    }

    /**
     * Sums the offheap allowance (MB) across all caches live in the Ehcache runtime
     * configuration. Enumerating the runtime state (rather than our own tracking) also
     * captures caches that were not created through this manager.
     */
    private long liveOffheapTotalMB() {
        long offheapMB = 0;
        Map<String, org.ehcache.config.CacheConfiguration<?, ?>> configs =
            ehcacheManager.getRuntimeConfiguration().getCacheConfigurations();
        for (Map.Entry<String, org.ehcache.config.CacheConfiguration<?, ?>> entry : configs.entrySet()) {
            ResourcePools pools = entry.getValue().getResourcePools();
            SizedResourcePool offheap =
                (SizedResourcePool) pools.getPoolForResource(ResourceType.Core.OFFHEAP);
            // Each cache is truncated separately, so a 1.5 MB pool contributes 1 MB. Pools not
            // sized in a MemoryUnit are skipped.
            if (offheap != null && offheap.getUnit() instanceof MemoryUnit unit) {
                offheapMB += unit.toBytes(offheap.getSize()) / MB;
            }
        }
        return offheapMB;
    }

    private void handleExceed(String cacheName, long usedMB, long requestedMB,
                                long budgetMB, OnExceed policy) {
        String msg = String.format(
                "Cache '%s' would exceed offheap memory budget: used=%dMB + requested=%dMB > budget=%dMB",
                cacheName, usedMB, requestedMB, budgetMB);
        // Any other policy, including null, logs a warning and lets creation proceed.
        if (policy == OnExceed.REJECT) {
            throw new IllegalStateException(msg);
        }
        // WARN: proceed with a prominent warning
        log.warn("{} (allowed: onExceed=WARN)", msg);
    }

    /**
     * Gets the underlying Ehcache CacheManager.
     * This is useful for advanced use cases or testing.
     *
     * @return Ehcache CacheManager
     */
    public org.ehcache.CacheManager getEhcacheManager() {
        return ehcacheManager;
    }
}
