package io.ixlatra.appfuse.cache.config;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Multi-tier cache storage configuration.
 *
 * <ul>
 *   <li>Heap tier is optional — request with {@link #heapEntries}.</li>
 *   <li>Off-heap tier is optional — request with {@link #offheapSizeMB}.</li>
 *   <li>Disk tier is optional — request with {@link #diskSizeMB}.</li>
 * </ul>
 */
@Getter
@EqualsAndHashCode
@ToString
@Builder
public class TierConfiguration {

    /**
     * Null means no heap tier was requested. hasHeap and hasAnyTier only test for null, so an
     * explicit 0 still counts as a configured tier.
     */
    private final Long heapEntries;

    private final Long offheapSizeMB;

    private final Long diskSizeMB;

    /**
     * Independent of the size fields: nothing here requires diskSizeMB when persistent is true.
     */
    private final boolean persistent;

    /**
     * Default off-heap configuration.
     */
    public static TierConfiguration defaultConfig() {
        return TierConfiguration.builder()
            .offheapSizeMB(20L)
            .persistent(false)
            .build();
    }

    /**
     * Default persistent cache (disk-backed).
     */
    public static TierConfiguration defaultPersistentConfig() {
        return TierConfiguration.builder()
            .diskSizeMB(50L)
            .persistent(true)
            .build();
    }

    /**
     * @return true when at least one tier (heap, off-heap or disk) is configured
     */
    public boolean hasAnyTier() {
        return hasHeap() || offheapSizeMB != null || diskSizeMB != null;
    }

    /**
     * @return true when a heap tier is configured
     */
    public boolean hasHeap() {
        return heapEntries != null;
    }

    /**
     * Validates tier configuration. Currently performs no checks.
     */
    public void validate() {
    }
}
