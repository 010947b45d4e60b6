/*
 * Lists the three vertical alignment choices: top, middle and bottom.
 */
package io.ixlatra.appfuse.report.node;

public enum VerticalAlign {
    TOP,
    MIDDLE,
    BOTTOM
}
