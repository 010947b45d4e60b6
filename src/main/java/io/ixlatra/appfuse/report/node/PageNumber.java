package io.ixlatra.appfuse.report.node;

/** The page number placeholder. */
public record PageNumber() implements Inline {
}
