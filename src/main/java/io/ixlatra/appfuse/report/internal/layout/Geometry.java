package io.ixlatra.appfuse.report.internal.layout;

/** Internal helpers shared across layout passes. */
final class Geometry {
    static final double EPSILON = 1e-6;

    private Geometry() { }

    /**
     * Allows overshoot up to EPSILON to absorb floating-point rounding.
     */
    static boolean fits(double height, double available) {
        return height <= available + EPSILON;
    }
}
