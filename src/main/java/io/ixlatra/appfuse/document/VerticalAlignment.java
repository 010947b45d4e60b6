/*
 * Three vertical positions that TableCell.setVerticalAlignment maps onto POI's cell alignment
 * values.
 */
package io.ixlatra.appfuse.document;

public enum VerticalAlignment {
    TOP, CENTER, BOTTOM
}
