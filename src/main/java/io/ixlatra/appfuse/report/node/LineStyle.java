/*
 * Describes a stroke by width, color and an optional dash pattern with its phase, all as Length
 * values. The compact constructor checks every value, so each instance can be written as PDF point
 * floats. Every derived style, such as withDash, dashed and solid, goes back through that
 * constructor.
 */
package io.ixlatra.appfuse.report.node;

import io.ixlatra.appfuse.measure.Length;

import java.util.List;
import java.util.Objects;

/** A line stroke style. */
public record LineStyle(Length width, ReportColor color, List<Length> dashPattern, Length dashPhase) {
    /** A solid line style with no dash pattern. */
    public LineStyle(Length width, ReportColor color) {
        this(width, color, List.of(), Length.ofPoint(0));
    }

    public LineStyle {
        Objects.requireNonNull(width, "width");
        Objects.requireNonNull(color, "color");
        // The record holds an unmodifiable copy that later changes to the caller's list cannot
        // affect. A null pattern or a null element throws.
        dashPattern = List.copyOf(Objects.requireNonNull(dashPattern, "dashPattern"));
        Objects.requireNonNull(dashPhase, "dashPhase");
        // Tracks whether at least one dash is nonzero after the float cast. For example, [0, 0]
        // leaves it false and is rejected below, while [0, 3] passes.
        boolean positive = false;
        for (Length length : dashPattern) {
            validateDashLength(length, "Dash length");
            positive |= (float) length.toPoint() > 0;
        }
        validateDashLength(dashPhase, "Dash phase");
        if (!dashPattern.isEmpty() && !positive) {
            throw new IllegalArgumentException("Dash pattern must contain a positive length representable in PDF points");
        }
        // An empty pattern requires a zero phase, which is what the two-argument constructor and
        // solid() supply.
        if (dashPattern.isEmpty() && dashPhase.toPoint() != 0) {
            throw new IllegalArgumentException("Solid line dash phase must be zero");
        }
    }

    private static void validateDashLength(Length length, String name) {
        double points = length.toPoint();
        // Besides NaN, infinity, negatives and values beyond float range, this refuses a tiny
        // positive length such as 1e-50 pt, because casting it to float yields 0.
        if (!Double.isFinite(points) || points < 0 || points > Float.MAX_VALUE
                || points > 0 && (float) points == 0) {
            throw new IllegalArgumentException(name + " must be finite, nonnegative and representable in PDF points");
        }
    }

    /** Sets a complete dash pattern and its initial phase. */
    public LineStyle withDash(List<Length> pattern, Length phase) {
        return new LineStyle(width, color, pattern, phase);
    }

    /** Convenience dashed stroke. */
    public LineStyle dashed() {
        // Two points on, two points off, with the pattern starting at its beginning.
        return withDash(List.of(Length.ofPoint(2), Length.ofPoint(2)), Length.ofPoint(0));
    }

    /** Returns this stroke with a solid line style. */
    public LineStyle solid() {
        return new LineStyle(width, color);
    }
}
