/*
 * Builds an Ehcache manager with disk persistence under a temporary folder and a profiler. It
 * creates one cache with heap, disk and idle-expiry settings and one with no expiry, then checks
 * the profiler's per-cache counts.
 */
package io.ixlatra.appfuse.ehcache;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Path;
import java.time.Duration;

import org.ehcache.Cache;
import org.ehcache.CacheManager;
import org.ehcache.core.statistics.CacheStatistics;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LegacyEhcacheBuildersTest {

    @TempDir
    Path dir;

    @Test
    void profiledManagerCountsCacheTraffic() {
        CacheProfiler profiler = new CacheProfiler();
        try (CacheManager mgr = CacheManagerBuilder.newCacheManager().usingPersistence(dir).usingProfiler(profiler).build()) {
            Cache<String, String> cache = CacheBuilder.newCache(mgr, "legacy", String.class, String.class)
                    .heap(100).disk(5).withTimeToIdleExpiration(Duration.ofMinutes(1)).build();
            Cache<String, String> byDefault = CacheBuilder.newCache(mgr, "legacyDefault", String.class, String.class)
                    .withNoExpiration().build();
            cache.put("a", "1");
            byDefault.put("b", "2");

            assertThat(cache.get("a")).isEqualTo("1");
            // A lookup of an absent key counts as the single miss.
            assertThat(cache.get("missing")).isNull();
            assertThat(byDefault.get("b")).isEqualTo("2");

            // Only traffic on the cache named legacy is counted here: the put on legacyDefault
            // does not raise its put count above 1.
            CacheStatistics stats = profiler.getCacheStatistics("legacy");
            assertThat(stats.getCacheHits()).isEqualTo(1);
            assertThat(stats.getCacheMisses()).isEqualTo(1);
            assertThat(stats.getCachePuts()).isEqualTo(1);
        }
    }
}
