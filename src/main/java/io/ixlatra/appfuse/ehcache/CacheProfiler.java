/*
 * Owns one statistics service that usingProfiler registers on a cache manager, and looks up
 * per-cache statistics from it by cache name.
 */
package io.ixlatra.appfuse.ehcache;

import java.util.ArrayList;
import java.util.List;

import org.ehcache.core.internal.statistics.DefaultStatisticsService;
import org.ehcache.core.spi.service.StatisticsService;
import org.ehcache.core.statistics.CacheStatistics;

public class CacheProfiler {
    private StatisticsService statisticsService = new DefaultStatisticsService();

    protected StatisticsService getStatisticsService() {
        return this.statisticsService;
    }

    public CacheStatistics getCacheStatistics(String name) {
        // Only caches of a manager built with this profiler are known to this service.
        return statisticsService.getCacheStatistics(name);
    }

    public List<CacheStatistics> getAllCacheStatistics() {
        return new ArrayList<CacheStatistics>();
    }
}
