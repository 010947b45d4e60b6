package io.ixlatra.appfuse.cache.config;

import io.ixlatra.appfuse.cache.api.OnExceed;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Process-wide off-heap (OFFHEAP tier) memory budget shared by all caches.
 *
 * <p>The fields:
 * <ul>
 *   <li>{@link #offheapBudgetMB}: cache off-heap allocation pool, resolved by the fixed priority
 *       explicit &gt; {@code -XX:MaxDirectMemorySize} &gt; container total-based &gt; fixed fallback
 *       (see {@link io.ixlatra.appfuse.cache.core.MemoryBudgetResolver}).</li>
 *   <li>{@link #onExceedOffheap}: behavior when the off-heap budget is exceeded.</li>
 *   <li>{@link #offheapBudgetSource}: where the resolved budget came from.</li>
 * </ul>
 */
@Getter
@EqualsAndHashCode
@ToString
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Builder
public class MemoryBudget {

    /**
     * Process-wide off-heap allocation pool (MB). Resolved by the fixed priority
     * explicit &gt; {@code -XX:MaxDirectMemorySize} &gt; container total-based &gt; fixed fallback.
     */
    private final long offheapBudgetMB;

    /**
     * Behavior when the off-heap budget is exceeded. The resolver forces {@link OnExceed#WARN}
     * when the resolved budget is uncertain.
     */
    private final OnExceed onExceedOffheap;

    /**
     * Provenance of the resolved {@link #offheapBudgetMB}. One of: {@code "explicit"},
     * {@code "75% of -XX:MaxDirectMemorySize"}, {@code "container total-based"},
     * {@code "container total-based (no headroom)"} or {@code "fixed fallback (64MB)"}.
     */
    private final String offheapBudgetSource;

}
