/*
 * Horizontal column extent; inset moves x inward and shrinks width, never below zero.
 */
package io.ixlatra.appfuse.report.internal.layout;

record Frame(double x, double width) {
    Frame inset(double padding) {
        return new Frame(x + padding, Math.max(0, width - 2.0 * padding));
    }
}
