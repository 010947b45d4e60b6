package io.ixlatra.appfuse.report.node;

/**
 * The two supported font weights.
 */
public enum FontWeight {REGULAR, BOLD}
