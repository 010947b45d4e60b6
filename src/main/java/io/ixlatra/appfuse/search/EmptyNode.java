/*
 * Marks a filter with no condition; Filter's and/or skip it.
 */
package io.ixlatra.appfuse.search;

public class EmptyNode implements Node {
}
