package io.ixlatra.appfuse.report.node;

/** The page count placeholder. */
public record PageCount() implements Inline {
}
