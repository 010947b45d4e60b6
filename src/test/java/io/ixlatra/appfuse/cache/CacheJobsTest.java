/*
 * Tests the cache module through its builders. It covers manager modes, storage tiers with removal
 * and expiry, and a two-layer cache that falls back to its durable layer. It also covers manager
 * lookups, manager and cache kill switches, statistics and status, and the off-heap memory budget.
 * Most tests open their managers in try-with-resources, so caches are closed when the test ends.
 */
package io.ixlatra.appfuse.cache;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.ixlatra.appfuse.cache.api.Cache;
import io.ixlatra.appfuse.cache.api.CacheManager;
import io.ixlatra.appfuse.cache.api.CacheStatistics;
import io.ixlatra.appfuse.cache.api.CacheStatus;
import io.ixlatra.appfuse.cache.api.OnExceed;
import io.ixlatra.appfuse.cache.builder.CacheBuilder;
import io.ixlatra.appfuse.cache.builder.CacheManagerBuilder;
import io.ixlatra.appfuse.cache.builder.DualCacheBuilder;
import io.ixlatra.appfuse.cache.config.CacheConfiguration;
import io.ixlatra.appfuse.cache.config.ExpiryConfiguration;
import io.ixlatra.appfuse.cache.config.MemoryBudget;
import io.ixlatra.appfuse.cache.config.TierConfiguration;
import io.ixlatra.appfuse.cache.core.DualLayerCache;
import io.ixlatra.appfuse.cache.core.MemoryBudgetResolver;

import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CacheJobsTest {

    /**
     * Directory for persistent and disk tiers; managers that use them get it through
     * withPersistence.
     */
    @TempDir
    Path dir;

    @Test
    void managersAreBuiltGovernedUngovernedDisabledAndByDefault() {
        // Resources close in reverse order of declaration, so byDefault closes first and governed
        // last.
        try (CacheManager governed = CacheManagerBuilder.newCacheManager().governed().offheapBudgetMB(64).build();
             CacheManager ungoverned = CacheManagerBuilder.newCacheManager().ungoverned().withPersistence(dir).build();
             CacheManager disabled = CacheManagerBuilder.newCacheManager().disabled().build();
             CacheManager byDefault = CacheManagerBuilder.buildDefault()) {
            assertThat(governed.isEnabled()).isTrue();
            assertThat(ungoverned.isEnabled()).isTrue();
            assertThat(byDefault.isEnabled()).isTrue();
            assertThat(disabled.isEnabled()).isFalse();

            // On a disabled manager the cache ignores the put, and get returns null.
            Cache<String, String> off = CacheBuilder.newCache(disabled, "d", String.class, String.class).build();
            off.put("k", "v");
            assertThat(off.get("k")).isNull();
        }
    }

    @Test
    void tiersStoreAndRemoveAndExpiryIsObserved() throws Exception {
        // Persistence is configured because the disk and persistentDisk caches below need a
        // directory.
        try (CacheManager mgr = CacheManagerBuilder.newCacheManager().withPersistence(dir).build()) {
            Cache<String, String> plain = CacheBuilder.newCache(mgr, "plain", String.class, String.class).build();
            Cache<String, String> heap = CacheBuilder.newCache(mgr, "heap", String.class, String.class)
                    .heap(100).tti(Duration.ofMinutes(1)).build();
            Cache<String, String> offheap = CacheBuilder.newCache(mgr, "offheap", String.class, String.class)
                    .offheap(2).noExpiration().build();
            Cache<String, String> disk = CacheBuilder.newCache(mgr, "disk", String.class, String.class)
                    .heap(10).disk(5).build();
            Cache<String, String> persistent = CacheBuilder.newCache(mgr, "persistent", String.class, String.class)
                    .heap(10).persistentDisk(5).build();

            // Each tier configuration runs the same sequence; remove(key, value) removes only when
            // the stored value matches, so "other" fails and "1" succeeds.
            for (Cache<String, String> cache : new Cache[] {plain, heap, offheap, disk, persistent}) {
                cache.put("a", "1");
                cache.put("b", "2");
                assertThat(cache.get("a")).as(cache.getName()).isEqualTo("1");
                assertThat(cache.containsKey("b")).isTrue();
                assertThat(cache.remove("a", "other")).isFalse();
                assertThat(cache.remove("a", "1")).isTrue();
                assertThat(cache.get("a")).isNull();
                cache.remove("b");
                assertThat(cache.containsKey("b")).isFalse();
                cache.put("c", "3");
                cache.clear();
                assertThat(cache.get("c")).isNull();
            }

            // TTL of 150 ms; the 400 ms sleep gives a wide margin for the entry to expire before
            // the second get.
            Cache<String, String> shortLived = CacheBuilder.newCache(mgr, "ttl", String.class, String.class)
                    .heap(10).ttl(Duration.ofMillis(150)).build();
            shortLived.put("k", "v");
            assertThat(shortLived.get("k")).isEqualTo("v");
            Thread.sleep(400);
            assertThat(shortLived.get("k")).isNull();
        }
    }

    @Test
    void dualLayerWritesBothAndFallsBackToTheDurableLayer() {
        try (CacheManager mgr = CacheManagerBuilder.newCacheManager().withPersistence(dir).build()) {
            // A heap layer with a 5-minute TTL in front of a durable store; put writes both
            // layers.
            DualLayerCache<String, String> dual = DualCacheBuilder.newCache(mgr, "users", String.class, String.class)
                    .fastHeap(100).fastTtl(Duration.ofMinutes(5))
                    .store(2).persistentStore(5)
                    .build();
            dual.put("u1", "Ann");
            assertThat(dual.getFastLayer().get("u1")).isEqualTo("Ann");
            assertThat(dual.getDurableLayer().get("u1")).isEqualTo("Ann");

            // After the fast layer is emptied, get is served from the durable layer and counts
            // exactly one fallback.
            dual.clearFastLayer();
            assertThat(dual.get("u1")).isEqualTo("Ann");
            assertThat(dual.getFallbackCount()).isEqualTo(1);
        }
    }

    @Test
    void managerCreatesFindsListsAndRemovesCaches() {
        // Not in try-with-resources, so the manager is closed explicitly at the end of the test.
        CacheManager mgr = CacheManagerBuilder.buildDefault();
        Cache<String, Integer> created = mgr.createCache(CacheConfiguration.<String, Integer>builder()
                .name("counts").keyType(String.class).valueType(Integer.class)
                .tierConfig(TierConfiguration.builder().heapEntries(50L).build())
                .expiryConfig(ExpiryConfiguration.timeToLive(Duration.ofMinutes(1)))
                .build());
        created.put("x", 1);

        assertThat(mgr.hasCache("counts")).isTrue();
        assertThat(mgr.getCacheNames()).contains("counts");
        assertThat(mgr.getCache("counts", String.class, Integer.class).get("x")).isEqualTo(1);
        // Looking up a name that was never created returns null rather than throwing.
        assertThat(mgr.getCache("unknown", String.class, Integer.class)).isNull();

        mgr.removeCache("counts");
        assertThat(mgr.hasCache("counts")).isFalse();
        mgr.close();
    }

    @Test
    void killSwitchesTurnCachesIntoMisses() {
        try (CacheManager mgr = CacheManagerBuilder.buildDefault()) {
            Cache<String, String> cache = CacheBuilder.newCache(mgr, "switch", String.class, String.class).heap(10).build();
            cache.put("k", "v");

            // disableAll turns gets into misses but keeps the entries: after enableAll the old
            // value is visible again.
            mgr.disableAll();
            assertThat(mgr.isEnabled()).isFalse();
            assertThat(cache.get("k")).isNull();
            mgr.enableAll();
            assertThat(cache.get("k")).isEqualTo("v");

            // A put while the cache is disabled is dropped, so k2 is still missing after the cache
            // is re-enabled.
            mgr.disableCache("switch");
            assertThat(mgr.isCacheEnabled("switch")).isFalse();
            cache.put("k2", "v2");
            mgr.enableCache("switch");
            assertThat(cache.get("k2")).isNull();

            // The per-cache switch behaves like the manager switches and keeps the existing entry
            // "k".
            cache.disable();
            assertThat(cache.isEnabled()).isFalse();
            assertThat(cache.get("k")).isNull();
            cache.enable();
            assertThat(cache.get("k")).isEqualTo("v");
        }
    }

    @Test
    void statisticsCountHitsMissesPutsAndRemoves() {
        try (CacheManager mgr = CacheManagerBuilder.buildDefault()) {
            // Two gets give one hit (a) and one miss (zzz); two puts and one remove leave one
            // entry, so size is 1.
            Cache<String, String> cache = CacheBuilder.newCache(mgr, "stats", String.class, String.class).heap(10).build();
            cache.put("a", "1");
            cache.put("b", "2");
            cache.get("a");
            cache.get("zzz");
            cache.remove("b");

            CacheStatistics stats = cache.getStatistics();
            assertThat(stats.getHitCount()).isEqualTo(1);
            assertThat(stats.getMissCount()).isEqualTo(1);
            assertThat(stats.getGetCount()).isEqualTo(2);
            assertThat(stats.getPutCount()).isEqualTo(2);
            assertThat(stats.getRemoveCount()).isEqualTo(1);
            assertThat(stats.getSize()).isEqualTo(1);

            CacheStatus status = cache.getStatus();
            assertThat(status.getCacheName()).isEqualTo("stats");
            assertThat(status.isEnabled()).isTrue();
            assertThat(status.getHealthStatus()).isEqualTo(CacheStatus.HealthStatus.HEALTHY);
            // Maximum entries come from the heap(10) setting.
            assertThat(status.getCapacityInfo().getMaxEntries()).isEqualTo(10L);
        }
    }

    @Test
    void offheapBudgetRejectsOrWarns() {
        // The resolver returns the given budget and policy unchanged.
        MemoryBudget budget = MemoryBudgetResolver.resolve(8L, OnExceed.REJECT);
        assertThat(budget.getOffheapBudgetMB()).isEqualTo(8L);
        assertThat(budget.getOnExceedOffheap()).isEqualTo(OnExceed.REJECT);

        try (CacheManager reject = CacheManagerBuilder.newCacheManager().offheapBudgetMB(8).onExceed(OnExceed.REJECT).build();
             CacheManager warn = CacheManagerBuilder.newCacheManager().offheapBudgetMB(8).onExceed(OnExceed.WARN).build()) {
            // The first cache takes 6 of the 8 MB; a second 6 MB would make 12 > 8, so REJECT
            // makes build fail with a message containing "exceed".
            CacheBuilder.newCache(reject, "r1", String.class, String.class).offheap(6).build();
            assertThatThrownBy(() -> CacheBuilder.newCache(reject, "r2", String.class, String.class).offheap(6).build())
                    .hasMessageContaining("exceed");

            // Under WARN the same 12 MB is allowed, and the over-budget cache still stores and
            // returns values.
            CacheBuilder.newCache(warn, "w1", String.class, String.class).offheap(6).build();
            Cache<String, String> over = CacheBuilder.newCache(warn, "w2", String.class, String.class).offheap(6).build();
            over.put("k", "v");
            assertThat(over.get("k")).isEqualTo("v");
        }
    }
}
