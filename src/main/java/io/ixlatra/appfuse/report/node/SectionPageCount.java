package io.ixlatra.appfuse.report.node;

/** The page count of the section currently being laid out. */
public record SectionPageCount() implements Inline {
}
