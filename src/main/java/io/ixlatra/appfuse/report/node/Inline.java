package io.ixlatra.appfuse.report.node;

/** Inline-level content laid into a line. */
public sealed interface Inline permits Text, LineBreak,
        PageNumber, PageCount, SectionPageNumber, SectionPageCount {
}
