package io.ixlatra.appfuse.cache.builder;

import io.ixlatra.appfuse.cache.adapter.ehcache.EhcacheCacheManager;
import io.ixlatra.appfuse.cache.api.CacheManager;
import io.ixlatra.appfuse.cache.api.OnExceed;
import io.ixlatra.appfuse.cache.config.MemoryBudget;
import io.ixlatra.appfuse.cache.core.MemoryBudgetResolver;
import io.ixlatra.appfuse.cache.internal.DisabledCacheManager;

import java.nio.file.Path;

/**
 * Builder for creating CacheManager instances with various configurations.
 *
 * <p>Budget-aware deployment: by default, the manager is given a memory budget
 * resolved by {@link MemoryBudgetResolver}.
 */
public class CacheManagerBuilder {

    private Path persistencePath;
    /**
     * This is set only by withPersistence, together with the path.
     */
    private boolean persistent = false;
    private boolean disabled = false;
    private boolean governed = true;
    private Long offheapBudgetMB;
    /**
     * REJECT applies unless onExceed is called. It and offheapBudgetMB are read only when building
     * an enabled, governed manager.
     */
    private OnExceed onExceed = OnExceed.REJECT;

    private CacheManagerBuilder() {
    }

    /**
     * Start building a new CacheManager.
     *
     * @return a new CacheManagerBuilder instance
     */
    public static CacheManagerBuilder newCacheManager() {
        return new CacheManagerBuilder();
    }

    /**
     * Configure the CacheManager to use persistent disk storage at the specified
     * path.
     * This enables caches to persist data across application restarts.
     *
     * @param path the directory path where persistence files will be stored
     * @return this builder
     */
    public CacheManagerBuilder withPersistence(Path path) {
        this.persistencePath = path;
        this.persistent = true;
        return this;
    }

    /**
     * Disable caching entirely. The resulting CacheManager is a
     * {@link DisabledCacheManager} and no Ehcache manager is created.
     *
     * @return this builder
     */
    public CacheManagerBuilder disabled() {
        this.disabled = true;
        return this;
    }

    /**
     * Attach a memory budget to the manager (this is the default).
     *
     * @return this builder
     */
    public CacheManagerBuilder governed() {
        this.governed = true;
        return this;
    }

    /**
     * Build an ungoverned manager: no budget is attached.
     *
     * @return this builder
     */
    public CacheManagerBuilder ungoverned() {
        this.governed = false;
        return this;
    }

    /**
     * Explicit off-heap budget in MB, passed to the budget resolver.
     *
     * @param sizeMB the off-heap budget in megabytes
     * @return this builder
     */
    public CacheManagerBuilder offheapBudgetMB(long sizeMB) {
        this.offheapBudgetMB = sizeMB;
        return this;
    }

    /**
     * Policy for an add that would exceed the budget.
     *
     * @param onExceed the exceed policy
     * @return this builder
     */
    public CacheManagerBuilder onExceed(OnExceed onExceed) {
        this.onExceed = onExceed;
        return this;
    }

    /**
     * Build and initialize the CacheManager.
     *
     * @return the configured CacheManager instance
     */
    public CacheManager build() {
        // Disabled overrides every other setting, so no Ehcache manager and no budget are created.
        if (disabled) {
            return new DisabledCacheManager();
        }

        // Both branches call build(true), which initializes the Ehcache manager immediately, so
        // the wrapper receives a ready manager.
        org.ehcache.CacheManager ehcacheManager;

        // Both flags are checked, so withPersistence(null) falls back to a non-persistent manager
        // instead of failing here.
        if (persistent && persistencePath != null) {
            // Configure with persistent storage
            ehcacheManager = org.ehcache.config.builders.CacheManagerBuilder.newCacheManagerBuilder()
                    .with(org.ehcache.config.builders.CacheManagerBuilder
                            .persistence(persistencePath.toFile()))
                    .build(true);
        } else {
            // Configure with default settings
            ehcacheManager = org.ehcache.config.builders.CacheManagerBuilder.newCacheManagerBuilder()
                    .build(true);
        }

        // An ungoverned manager gets a null budget. offheapBudgetMB may itself be null and is
        // passed to the resolver as is.
        MemoryBudget budget = governed
                ? MemoryBudgetResolver.resolve(offheapBudgetMB, onExceed)
                : null;
        return new EhcacheCacheManager(ehcacheManager, budget);
    }

    /**
     * Create a default CacheManager with standard configuration.
     *
     * @return the default CacheManager instance
     */
    public static CacheManager buildDefault() {
        // The result is governed, non-persistent and uses REJECT on exceed, because those are the
        // field defaults.
        return newCacheManager().build();
    }
}
