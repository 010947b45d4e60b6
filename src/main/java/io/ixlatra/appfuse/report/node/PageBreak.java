package io.ixlatra.appfuse.report.node;

/** Forces the next block onto a new page. */
public record PageBreak() implements Block {
}
