package io.ixlatra.appfuse.report.node;

/**
 * Block-level content that flows down the page.
 */
public sealed interface Block
        permits Section, Heading, Paragraph, Table, Image, Figure, KeepTogether, PageBreak, Spacer {
}
