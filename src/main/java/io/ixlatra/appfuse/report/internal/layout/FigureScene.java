package io.ixlatra.appfuse.report.internal.layout;

import io.ixlatra.appfuse.report.internal.svg.PathData;
import io.ixlatra.appfuse.report.internal.svg.SvgStyle;
import io.ixlatra.appfuse.report.internal.svg.Transform;

import java.util.List;

/** A flat, immutable vector scene of path and text ops, each with its own transform. */
public record FigureScene(List<Op> ops) {
    /**
     * The copy keeps later changes to the caller's list out of the scene. List.copyOf also rejects
     * null ops.
     */
    public FigureScene {
        ops = List.copyOf(ops);
    }

    /**
     * Each op carries its full transform, so ops can be drawn in order without any shared state.
     */
    public sealed interface Op permits PathOp, TextOp {
        Transform transform();
    }

    /** A {@code null} fill or stroke means that paint is absent. */
    public record PathOp(
            Transform transform,
            PathData path,
            Integer fill,
            double fillAlpha,
            boolean evenOdd,
            Integer stroke,
            double strokeAlpha,
            double strokeWidth,
            SvgStyle.Cap cap,
            SvgStyle.Join join,
            double miterLimit,
            double[] dashes,
            double dashOffset)
            implements Op {}

    /** One positioned text run, already split into measured segments. */
    public record TextOp(
            Transform transform,
            double x,
            double baseline,
            List<TextMeasurer.Segment> segments,
            double size,
            Integer fill,
            double fillAlpha,
            Integer stroke,
            double strokeAlpha,
            double strokeWidth,
            boolean oblique)
            implements Op {
        /**
         * Copied for the same reason as the scene's op list.
         */
        public TextOp {
            segments = List.copyOf(segments);
        }
    }
}
