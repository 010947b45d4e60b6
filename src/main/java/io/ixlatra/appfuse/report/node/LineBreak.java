package io.ixlatra.appfuse.report.node;

/** A forced line break. */
public record LineBreak() implements Inline {
}
