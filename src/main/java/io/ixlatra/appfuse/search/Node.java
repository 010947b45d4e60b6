package io.ixlatra.appfuse.search;

/**
 * Common root for search predicate nodes.
 *
 * <p>A search node is either a logical group ({@code AND}/{@code OR}) or a leaf
 * condition ({@code column op value}). Callers normally use {@link Filter} as the
 * fluent builder.
 */
public interface Node {
}
