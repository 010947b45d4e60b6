package io.ixlatra.appfuse.cache.core;

import io.ixlatra.appfuse.cache.api.OnExceed;
import io.ixlatra.appfuse.cache.config.MemoryBudget;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Resolves the process-wide off-heap (OFFHEAP tier) pool ({@code offheapBudgetMB}) and records its
 * source.
 *
 * <ul>
 *   <li>{@link #resolveOffheap(Long, Long, Long, long)} resolves {@code offheapBudgetMB} by fixed
 *       priority, with the {@code -XX:MaxDirectMemorySize} ratio ({@link #MAX_DIRECT_NUM}/{@link #MAX_DIRECT_DEN})
 *       before the container total-based fallback.</li>
 *   <li>{@code null} means "no configuration" only; explicit {@code 0} is kept as-is.</li>
 *   <li>Headroom = container limit minus max heap minus {@code max(256MB, limit/5)};
 *       granted = headroom × {@link #MARGIN_NUM}/{@link #MARGIN_DEN}. Unlimited cgroup values are
 *       ignored and fall through to the fixed pool.</li>
 * </ul>
 */
public final class MemoryBudgetResolver {

    private static final long MB = 1024L * 1024L;

    /**
     * 3/4 gives the 75% named in the source string.
     */
    static final long MAX_DIRECT_NUM = 3L;
    static final long MAX_DIRECT_DEN = 4L;
    /**
     * Below a 1280MB limit, limit/5 is under 256MB, so the floor decides the reserve.
     */
    static final long RESERVE_FLOOR_BYTES = 256L * MB;
    static final long RESERVE_DIVISOR = 5L;
    /**
     * 9/10 keeps 10% of the remaining headroom unassigned.
     */
    static final long MARGIN_NUM = 9L;
    static final long MARGIN_DEN = 10L;

    /** Default OFFHEAP size (MB) when no explicit, direct-memory or container limit is available. */
    static final long OFFHEAP_FALLBACK_MB = 64L;

    /** cgroup values at or above 2^53 are treated as "unlimited". */
    static final long CGROUP_UNLIMITED_THRESHOLD = 1L << 53;

    private MemoryBudgetResolver() {
        throw new UnsupportedOperationException("Utility class cannot be instantiated");
    }

    /**
     * Builds a {@link MemoryBudget}. The max heap is taken from {@link Runtime#maxMemory()}; the
     * off-heap pool comes from {@link #resolveOffheap} using JVM argument and cgroup probes.
     *
     * @param explicitOffheapBudgetMB explicit off-heap pool; when non-null it overrides all
     *                                auto-detection (priority 1)
     * @param onExceedOffheap         configured reject behavior; when the off-heap budget is uncertain
     *                                it is overridden to {@link OnExceed#WARN}
     * @return the resolved {@link MemoryBudget}
     */
    public static MemoryBudget resolve(Long explicitOffheapBudgetMB, OnExceed onExceedOffheap) {
        // Runtime.maxMemory() returns Long.MAX_VALUE when the heap has no limit. Container
        // headroom then comes out negative and resolves as no headroom.
        long maxHeapBytes = Runtime.getRuntime().maxMemory();
        // Both probes run on every call, even when an explicit value makes their results unused.
        OffheapResolution off = resolveOffheap(
            explicitOffheapBudgetMB, readMaxDirectMemoryBytes(), readConfirmedContainerLimitBytes(), maxHeapBytes);
        return MemoryBudget.builder()
            .offheapBudgetMB(off.mb())
            .onExceedOffheap(off.uncertain() ? OnExceed.WARN : onExceedOffheap)
            .offheapBudgetSource(off.source())
            .build();
    }

    // ============================================================
    // Off-heap pool decision
    // ============================================================

    /**
     * Resolves the off-heap pool.
     *
     * <ol>
     *   <li>an explicit value wins;</li>
     *   <li>{@code -XX:MaxDirectMemorySize} →
     *       {@code MaxDirectMemorySize(MB) × MAX_DIRECT_NUM/MAX_DIRECT_DEN};</li>
     *   <li>container total-based →
     *       {@code (containerLimit − Xmx − reserve) × MARGIN_NUM/MARGIN_DEN}
     *       (reserve = {@code max(256MB, limit/5)});</li>
     *   <li>otherwise the fixed 64MB fallback (uncertain).</li>
     * </ol>
     * uncertain iff resolved by fixed fallback or no container headroom.
     * {@code explicit=0} is kept as-is and is not uncertain.
     *
     * @param explicitOffheapBudgetMB explicit off-heap pool (MB), or null
     * @param maxDirectBytes          {@code -XX:MaxDirectMemorySize} in bytes, or null
     * @param containerLimitBytes     positive cgroup limit in bytes, or null
     * @param maxHeapBytes            {@code Runtime.maxMemory()} in bytes
     */
    static OffheapResolution resolveOffheap(
        Long explicitOffheapBudgetMB, Long maxDirectBytes, Long containerLimitBytes, long maxHeapBytes) {

        // 1. Explicit value always wins.
        if (explicitOffheapBudgetMB != null) {
            // Explicit values are not clamped: 0 or a negative number is returned as given.
            return new OffheapResolution(explicitOffheapBudgetMB, false, "explicit");
        }

        // 2. MaxDirectMemorySize ratio, clamped to at least 1MB.
        //    mb = maxDirectBytes / MB * MAX_DIRECT_NUM / MAX_DIRECT_DEN.
        if (maxDirectBytes != null) {
            // Dividing by MB first truncates the result: 1024m gives 1024 × 3/4 = 768MB, while
            // 512k gives 0 and is clamped to 1.
            long mb = Math.max(1L, (maxDirectBytes / MB) * MAX_DIRECT_NUM / MAX_DIRECT_DEN);
            return new OffheapResolution(mb, false, "75% of -XX:MaxDirectMemorySize");
        }

        // 3. Container total-based
        //    mb = (containerLimit − Xmx − max(256MB, limit/5)) / MB × MARGIN_NUM/MARGIN_DEN,
        //    clamped to at least 1MB.
        if (containerLimitBytes != null) {
            // Example: limit 4096MB and heap 1024MB give reserve 819.2MB and avail 2252.8MB. That
            // truncates to 2252, and × 9/10 = 2026MB.
            long reserve = Math.max(RESERVE_FLOOR_BYTES, containerLimitBytes / RESERVE_DIVISOR);
            long avail = containerLimitBytes - maxHeapBytes - reserve;
            // Zero MB with uncertain set, so resolve forces WARN instead of the configured
            // behavior.
            if (avail <= 0) {
                // No headroom left: the max heap plus reserve reaches the container limit.
                return new OffheapResolution(0L, true, "container total-based (no headroom)");
            }
            // Headroom under 1MB truncates to 0 and is clamped to 1.
            long mb = Math.max(1L, (avail / MB) * MARGIN_NUM / MARGIN_DEN);
            return new OffheapResolution(mb, false, "container total-based");
        }

        // 4. Fixed fallback when no direct-memory or container limit is available.
        return new OffheapResolution(OFFHEAP_FALLBACK_MB, true, "fixed fallback (64MB)");
    }

    record OffheapResolution(long mb, boolean uncertain, String source) {
    }

    /**
     * Reads {@code -XX:MaxDirectMemorySize} from the JVM input arguments, using the last
     * {@code -XX:MaxDirectMemorySize=…} argument. Returns {@code null} when absent, not positive
     * or unreadable.
     */
    static Long readMaxDirectMemoryBytes() {
        try {
            List<String> args = ManagementFactory.getRuntimeMXBean().getInputArguments();
            String prefix = "-XX:MaxDirectMemorySize=";
            Long result = null;
            for (String arg : args) {
                // Only the last matching argument is used, as the JVM applies the last one.
                if (arg.startsWith(prefix)) {
                    long bytes = parseSize(arg.substring(prefix.length()));
                    // A parse failure yields 0 and becomes null here, so resolution falls through
                    // to the container limit.
                    result = bytes > 0 ? bytes : null;
                }
            }
            return result;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Reads the cgroup memory limit in bytes (v2 first, then v1). Returns {@code null} for the v2
     * literal {@code "max"}, values at or above {@link #CGROUP_UNLIMITED_THRESHOLD}, zero, negative
     * or non-numeric values, and absent or unreadable files.
     */
    static Long readConfirmedContainerLimitBytes() {
        // cgroup v2
        Long v2 = readCgroupLimit(Path.of("/sys/fs/cgroup/memory.max"));
        // A null from v2, including the "max" literal, falls through to the v1 file.
        if (v2 != null) {
            return v2;
        }
        // cgroup v1
        return readCgroupLimit(Path.of("/sys/fs/cgroup/memory/memory.limit_in_bytes"));
    }

    private static Long readCgroupLimit(Path path) {
        try {
            if (!Files.isReadable(path)) {
                return null;
            }
            String raw = Files.readString(path).trim();
            // Without this check, "max" would reach parseLong, throw, and still end as null, only
            // less explicitly.
            if (raw.isEmpty() || "max".equals(raw)) {
                // v2 literal "max" = no limit.
                return null;
            }
            long value = Long.parseLong(raw);
            // <=0 invalid; >= 2^53 treated as unlimited.
            if (value <= 0 || value >= CGROUP_UNLIMITED_THRESHOLD) {
                return null;
            }
            return value;
        } catch (IOException | RuntimeException ignored) {
            // Non-numeric/overflow → null (fail-safe).
            return null;
        }
    }

    /**
     * Returns 0 for null, blank or unparseable input. Suffixes k, m, g and t are case-insensitive
     * binary multiples, so "2g" gives 2147483648. A negative number passes through, and callers
     * treat it as absent.
     */
    static long parseSize(String input) {
        if (input == null || input.isBlank()) {
            return 0L;
        }
        String s = input.trim();
        long multiplier = 1L;
        // The isBlank check above guarantees s is non-empty, so charAt cannot fail.
        char last = Character.toLowerCase(s.charAt(s.length() - 1));
        switch (last) {
            case 'k' -> multiplier = 1024L;
            case 'm' -> multiplier = 1024L * 1024L;
            case 'g' -> multiplier = 1024L * 1024L * 1024L;
            case 't' -> multiplier = 1024L * 1024L * 1024L * 1024L;
            default -> {
                // no suffix
            }
        }
        if (multiplier != 1L) {
            // Trimming after stripping the suffix accepts "512 m". A bare "m" leaves an empty
            // string, which fails parsing and returns 0.
            s = s.substring(0, s.length() - 1).trim();
        }
        try {
            return Long.parseLong(s) * multiplier;
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
