package io.ixlatra.appfuse.report.node;

/** Horizontal placement of text within its available measure. */
public enum Align {LEFT, CENTER, RIGHT, JUSTIFY}
