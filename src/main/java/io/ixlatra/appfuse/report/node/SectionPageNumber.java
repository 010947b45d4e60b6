package io.ixlatra.appfuse.report.node;

/** The page number inside the section currently being laid out. */
public record SectionPageNumber() implements Inline {
}
