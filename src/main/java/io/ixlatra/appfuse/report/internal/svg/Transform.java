package io.ixlatra.appfuse.report.internal.svg;

/**
 * An affine transform in PDF matrix order: {@code x' = a*x + c*y + e}, {@code y' = b*x + d*y + f}.
 */
public record Transform(double a, double b, double c, double d, double e, double f) {

    public static final Transform IDENTITY = new Transform(1, 0, 0, 1, 0, 0);

    public static Transform translate(double tx, double ty) {
        return new Transform(1, 0, 0, 1, tx, ty);
    }

    public static Transform scale(double sx, double sy) {
        return new Transform(sx, 0, 0, sy, 0, 0);
    }

    /** A rotation by {@code degrees}, clockwise on screen (SVG's y axis points down). */
    public static Transform rotate(double degrees) {
        double r = Math.toRadians(degrees);
        double cos = Math.cos(r);
        double sin = Math.sin(r);
        return new Transform(cos, sin, -sin, cos, 0, 0);
    }

    public static Transform skewX(double degrees) {
        return new Transform(1, 0, Math.tan(Math.toRadians(degrees)), 1, 0, 0);
    }

    public static Transform skewY(double degrees) {
        return new Transform(1, Math.tan(Math.toRadians(degrees)), 0, 1, 0, 0);
    }

    /** This transform applied after {@code inner}: {@code this.times(inner).x(p) == this.x(inner.x(p))}. */
    public Transform times(Transform inner) {
        return new Transform(
                a * inner.a + c * inner.b,
                b * inner.a + d * inner.b,
                a * inner.c + c * inner.d,
                b * inner.c + d * inner.d,
                a * inner.e + c * inner.f + e,
                b * inner.e + d * inner.f + f);
    }

    public double x(double x, double y) {
        return a * x + c * y + e;
    }

    public double y(double x, double y) {
        return b * x + d * y + f;
    }

    /** True when every component is finite and at most {@code limit} in magnitude. */
    public boolean within(double limit) {
        for (double v : new double[] {a, b, c, d, e, f}) {
            if (!Double.isFinite(v) || Math.abs(v) > limit) {
                return false;
            }
        }
        return true;
    }

    /** The largest factor by which the transform stretches a length (its largest singular value). */
    public double maxScale() {
        double s = (a * a + b * b + c * c + d * d) / 2;
        double det = a * d - b * c;
        return Math.sqrt(s + Math.sqrt(Math.max(0, s * s - det * det)));
    }

    @Override
    public String toString() {
        return "matrix(" + a + " " + b + " " + c + " " + d + " " + e + " " + f + ")";
    }
}
