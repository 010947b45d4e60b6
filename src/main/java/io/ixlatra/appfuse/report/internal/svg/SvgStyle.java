package io.ixlatra.appfuse.report.internal.svg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.ToDoubleFunction;

/**
 * One level of the SVG cascade. Knows how its properties are spelled and nothing about geometry: the
 * renderer asks for resolved paint, line join and font, never for a 组合.
 */
public final class SvgStyle {

    /** The style properties this module reads. */
    static final Set<String> PROPERTIES = Set.of(
            "fill", "fill-opacity", "fill-rule", "stroke", "stroke-width", "stroke-opacity",
            "stroke-linecap", "stroke-linejoin", "stroke-miterlimit", "stroke-dasharray",
            "stroke-dashoffset", "opacity", "color", "display", "visibility", "font-family",
            "font-size", "font-weight", "font-style", "text-anchor", "dominant-baseline");

    /**
     * Paint sentinels kept in the same int as a parsed colour. resolve() turns NONE into null and
     * CURRENT_COLOR into whatever color holds at query time.
     */
    private static final int NONE = -1;
    private static final int CURRENT_COLOR = -2;

    public enum Cap { BUTT, ROUND, SQUARE }

    public enum Join { MITER, ROUND, BEVEL }

    public enum Anchor { START, MIDDLE, END }

    /** The {@code dominant-baseline} values this module supports. */
    public enum Baseline { ALPHABETIC, MIDDLE, CENTRAL, HANGING }

    /**
     * Defaults for a root style: black fill, no stroke, 1-unit stroke, miter limit 4, 16-unit
     * font, everything opaque and visible.
     */
    private int fill = 0;
    private double fillOpacity = 1;
    private boolean evenOdd;
    private int stroke = NONE;
    private double strokeOpacity = 1;
    private double strokeWidth = 1;
    private Cap cap = Cap.BUTT;
    private Join join = Join.MITER;
    private double miterLimit = 4;
    private double[] dashes;
    private double dashOffset;
    private int color = 0x000000;
    private boolean visible = true;
    private List<String> fontFamily = List.of();
    private double fontSize = 16;
    private boolean bold;
    private boolean italic;
    private Anchor anchor = Anchor.START;
    private Baseline baseline = Baseline.ALPHABETIC;
    private double opacity = 1;
    private boolean displayNone;

    SvgStyle() {
    }

    /** The style a child element starts from: inherited values carried over, {@code display} reset. */
    SvgStyle child() {
        var s = new SvgStyle();
        s.fill = fill;
        s.fillOpacity = fillOpacity;
        s.evenOdd = evenOdd;
        s.stroke = stroke;
        s.strokeOpacity = strokeOpacity;
        s.strokeWidth = strokeWidth;
        s.cap = cap;
        s.join = join;
        s.miterLimit = miterLimit;
        s.dashes = dashes;
        s.dashOffset = dashOffset;
        s.color = color;
        s.visible = visible;
        s.fontFamily = fontFamily;
        s.fontSize = fontSize;
        s.bold = bold;
        s.italic = italic;
        s.anchor = anchor;
        s.baseline = baseline;
        s.opacity = opacity;
        return s;
    }

    /** Applies one value. Unsupported properties and values throw. */
    void apply(String property, String rawValue, ToDoubleFunction<String> number) {
        // Keywords and colours are matched on the lower-cased text. Numbers and font names are
        // read from the stripped value, so family names keep their case.
        var value = rawValue.strip();
        // The value carried over by child() is kept, which already is the parent's value.
        if (value.equals("inherit")) {
            return;
        }
        var lower = value.toLowerCase(Locale.ROOT);
        switch (property) {
            // currentColor is stored as a sentinel, not resolved here. If a parent sets fill to
            // currentColor and a child sets color, the child's fill() returns the child's colour.
            case "fill" -> fill = paint(lower);
            case "stroke" -> stroke = paint(lower);
            // Out-of-range opacities are clamped, not rejected: 1.5 becomes 1 and -0.2 becomes 0.
            case "fill-opacity" -> fillOpacity = unit(number.applyAsDouble(value));
            case "stroke-opacity" -> strokeOpacity = unit(number.applyAsDouble(value));
            // Multiplied, not assigned: opacity 0.5 on a group and 0.5 on its child give 0.25 for
            // the child.
            case "opacity" -> opacity *= unit(number.applyAsDouble(value));
            case "fill-rule" -> evenOdd = switch (lower) {
                case "nonzero" -> false;
                case "evenodd" -> true;
                default -> throw unsupported(property, value);
            };
            case "stroke-width" -> strokeWidth = nonNegative(property, number.applyAsDouble(value));
            case "stroke-linecap" -> cap = switch (lower) {
                case "butt" -> Cap.BUTT;
                case "round" -> Cap.ROUND;
                case "square" -> Cap.SQUARE;
                default -> throw unsupported(property, value);
            };
            case "stroke-linejoin" -> join = switch (lower) {
                case "miter" -> Join.MITER;
                case "round" -> Join.ROUND;
                case "bevel" -> Join.BEVEL;
                default -> throw unsupported(property, value);
            };
            case "stroke-miterlimit" -> {
                var v = number.applyAsDouble(value);
                if (v < 1) {
                    throw unsupported(property, value); // values below 1 are rejected
                }
                miterLimit = v;
            }
            case "stroke-dasharray" -> dashes = dashes(lower, number);
            case "stroke-dashoffset" -> dashOffset = number.applyAsDouble(value);
            // color feeds currentColor, so it must always be a concrete value.
            case "color" -> {
                if (lower.equals("none") || lower.equals("currentcolor")) {
                    throw unsupported(property, value); // neither is a concrete colour
                }
                color = SvgColors.parse(lower);
            }
            case "display" -> displayNone = switch (lower) {
                case "none" -> true;
                case "inline", "block" -> false;
                default -> throw unsupported(property, value);
            };
            case "visibility" -> visible = switch (lower) {
                case "visible" -> true;
                case "hidden", "collapse" -> false;
                default -> throw unsupported(property, value);
            };
            case "font-family" -> fontFamily = families(value);
            case "font-size" -> {
                // Only positive sizes are accepted.
                var v = number.applyAsDouble(value);
                if (v <= 0) {
                    throw unsupported(property, value);
                }
                fontSize = v;
            }
            // Only two weights are kept: 600 and above count as bold.
            case "font-weight" -> bold = switch (lower) {
                case "bold", "bolder", "600", "700", "800", "900" -> true;
                case "normal", "lighter", "100", "200", "300", "400", "500" -> false;
                default -> throw unsupported(property, value);
            };
            case "font-style" -> italic = switch (lower) {
                case "italic", "oblique" -> true;
                case "normal" -> false;
                default -> throw unsupported(property, value);
            };
            case "text-anchor" -> anchor = switch (lower) {
                case "start" -> Anchor.START;
                case "middle" -> Anchor.MIDDLE;
                case "end" -> Anchor.END;
                default -> throw unsupported(property, value);
            };
            case "dominant-baseline" -> baseline = switch (lower) {
                case "auto", "alphabetic" -> Baseline.ALPHABETIC;
                case "middle" -> Baseline.MIDDLE;
                case "central" -> Baseline.CENTRAL;
                case "hanging" -> Baseline.HANGING;
                default -> throw unsupported(property, value);
            };
            default -> throw new SvgException(SvgException.Kind.UNSUPPORTED,
                    "Style property '" + property + "' is not supported");
        }
    }

    private static int paint(String value) {
        if (value.equals("none")) {
            return NONE;
        }
        if (value.equals("currentcolor")) {
            return CURRENT_COLOR;
        }
        // Any paint containing url(, including one with a fallback colour, is rejected rather than
        // falling back.
        if (value.contains("url(")) {
            throw new SvgException(SvgException.Kind.UNSUPPORTED,
                    "Paint server reference '" + value + "' is not supported");
        }
        return SvgColors.parse(value);
    }

    /**
     * Returns null for a solid stroke, otherwise an even-length array of non-negative lengths with
     * a positive sum.
     */
    private static double[] dashes(String value, ToDoubleFunction<String> number) {
        if (value.equals("none")) {
            return null;
        }
        // Whitespace and commas in any mix separate values, so "5, 3 2" yields three lengths.
        var parts = value.split("[\\s,]+");
        // The count is checked before any value is parsed.
        if (parts.length > 32) {
            throw new SvgException(SvgException.Kind.TOO_COMPLEX,
                    "stroke-dasharray has " + parts.length + " values; limit is 32");
        }
        var list = new ArrayList<Double>();
        var sum = 0.0;
        for (var p : parts) {
            var v = nonNegative("stroke-dasharray", number.applyAsDouble(p));
            list.add(v);
            sum += v;
        }
        if (sum == 0) {
            return null; // An all-zero pattern is treated as a solid stroke.
        }
        // For example, 5,3,2 becomes 5,3,2,5,3,2, so the on and off roles alternate across
        // repeats.
        if (list.size() % 2 == 1) {
            list.addAll(new ArrayList<>(list)); // An odd pattern repeats to become on/off pairs.
        }
        return list.stream().mapToDouble(Double::doubleValue).toArray();
    }

    /**
     * For example, 'My Font', serif gives [My Font, serif]. Quotes are removed only when both ends
     * match, and empty entries are dropped.
     */
    private static List<String> families(String value) {
        var result = new ArrayList<String>();
        for (var part : value.split(",")) {
            var name = part.strip();
            if (name.length() >= 2 && (name.startsWith("\"") && name.endsWith("\"")
                    || name.startsWith("'") && name.endsWith("'"))) {
                name = name.substring(1, name.length() - 1).strip();
            }
            if (!name.isEmpty()) {
                result.add(name);
            }
        }
        return List.copyOf(result);
    }

    private static double unit(double v) {
        // Clamps to the range [0, 1]; NaN passes through unchanged.
        return Math.max(0, Math.min(1, v));
    }

    private static double nonNegative(String property, double v) {
        if (v < 0) {
            throw new SvgException(SvgException.Kind.UNSUPPORTED, property + " must not be negative");
        }
        return v;
    }

    private static SvgException unsupported(String property, String value) {
        return new SvgException(SvgException.Kind.UNSUPPORTED,
                "Value '" + value + "' is not supported for " + property);
    }

    boolean displayNone() {
        return displayNone;
    }

    /** Resolved fill colour; {@code null} means the shape is not filled, as with {@code fill:none}. */
    public Integer fill() {
        return resolve(fill);
    }

    /** Resolved stroke colour, with the same semantics as {@link #fill()}. */
    public Integer stroke() {
        return resolve(stroke);
    }

    private Integer resolve(int paint) {
        // A parsed colour is never NONE or CURRENT_COLOR, so only the two sentinels need handling.
        return paint == NONE ? null : (paint == CURRENT_COLOR ? color : paint);
    }

    /** Combined fill alpha: the fill's own opacity multiplied by every enclosing {@code opacity}. */
    public double fillAlpha() {
        return fillOpacity * opacity;
    }

    /** Combined stroke alpha, with the same composition as {@link #fillAlpha()}. */
    public double strokeAlpha() {
        return strokeOpacity * opacity;
    }

    /** Whether geometry is filled by the even-odd rule rather than the non-zero winding rule. */
    public boolean evenOdd() {
        return evenOdd;
    }

    /** Stroke width in user units, never negative. */
    public double strokeWidth() {
        return strokeWidth;
    }

    /**
     * Line end treatment.
     *
     * @return the cap, never {@code null}
     */
    public Cap cap() {
        return cap;
    }

    /**
     * Corner treatment where two stroked segments meet.
     *
     * @return the join, never {@code null}
     */
    public Join join() {
        return join;
    }

    /** Miter-to-width ratio above which a miter join falls back to a bevel; at least 1. */
    public double miterLimit() {
        return miterLimit;
    }

    /** Resolved dash pattern, alternating on and off lengths; {@code null} when the stroke is solid. */
    public double[] dashes() {
        return dashes == null ? null : Arrays.copyOf(dashes, dashes.length);
    }

    /** Offset into the {@link #dashes()} pattern at which stroking starts, in user units. */
    public double dashOffset() {
        return dashOffset;
    }

    /** Whether content in this subtree is painted at all. */
    public boolean visible() {
        return visible;
    }

    /** The {@code font-family} list in authored fallback order, quotes already removed. */
    public List<String> fontFamily() {
        return fontFamily;
    }

    /** {@code font-size} in user units, always positive. */
    public double fontSize() {
        return fontSize;
    }

    /** Whether a bold face is requested, {@code 600} and above count as bold. */
    public boolean bold() {
        return bold;
    }

    /** Whether a slanted {@code italic} or {@code oblique} face is requested. */
    public boolean italic() {
        return italic;
    }

    /**
     * Horizontal anchor of a text line relative to its x, e.g. {@link Anchor#MIDDLE} for centred
     * chart labels.
     *
     * @return the anchor, never {@code null}
     */
    public Anchor anchor() {
        return anchor;
    }

    /**
     * Vertical class of the text baseline, reduced from {@code dominant-baseline}.
     *
     * @return the baseline class, never {@code null}
     */
    public Baseline baseline() {
        return baseline;
    }
}
