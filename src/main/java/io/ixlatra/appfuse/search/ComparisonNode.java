package io.ixlatra.appfuse.search;

/**
 * A leaf condition: the selector (a dotted attribute path) compared with the expectation.
 */
public record ComparisonNode(ComparisonOperator operator, String selector, Object expectation) implements Node {
}
