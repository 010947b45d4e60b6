package io.ixlatra.appfuse.report.node;

/** A row's role for grouped tables. */
public enum RowRole {
    DETAIL,
    /**
     * TableRow.of sets keepWithNext by default only for this role.
     */
    GROUP_HEADER,
    GROUP_FOOTER,
    TOTAL
}
