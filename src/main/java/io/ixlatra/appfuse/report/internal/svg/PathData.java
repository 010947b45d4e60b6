package io.ixlatra.appfuse.report.internal.svg;

import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleUnaryOperator;

/**
 * The vector path of one {@code <path>} element, in user coordinates, with every arc and
 * quadratic drawn as cubic Bezier segments — downstream only ever sees moves, lines, cubics and
 * close.
 */
public record PathData(List<PathData.Segment> segments) {

    /** Bezier circle-approximation constant for a 90&deg; arc. */
    static final double KAPPA = 0.5522847498307936;

    public PathData {
        // Defensive immutable copy; a null segment is rejected here.
        segments = List.copyOf(segments);
    }

    /** One path command, already resolved to absolute user coordinates. */
    public sealed interface Segment permits MoveTo, LineTo, CubicTo, Close {
    }

    public record MoveTo(double x, double y) implements Segment {
    }

    public record LineTo(double x, double y) implements Segment {
    }

    public record CubicTo(double x1, double y1, double x2, double y2, double x, double y)
            implements Segment {
    }

    public record Close() implements Segment {
    }

    public boolean isEmpty() {
        return segments.isEmpty();
    }

    /** Visits every endpoint and control point, for bounding-box computation. */
    void forEachPoint(PointConsumer consumer) {
        for (Segment segment : segments) {
            switch (segment) {
                case MoveTo m -> consumer.accept(m.x, m.y);
                case LineTo l -> consumer.accept(l.x, l.y);
                case CubicTo c -> {
                    consumer.accept(c.x1, c.y1);
                    consumer.accept(c.x2, c.y2);
                    consumer.accept(c.x, c.y);
                }
                case Close close -> {
                }
            }
        }
    }

    @FunctionalInterface
    interface PointConsumer {
        void accept(double x, double y);
    }

    // --- Primitive shape factories (shapes become paths; same bounding-box math) ---

    /** A {@code <rect>}, with rounded corners when {@code rx}/{@code ry} are positive. */
    static PathData rect(double x, double y, double w, double h, double rx, double ry) {
        Builder b = new Builder();
        // If either radius is zero or negative, all four corners are square.
        if (rx <= 0 || ry <= 0) {
            b.move(x, y).line(x + w, y).line(x + w, y + h).line(x, y + h).close();
            return b.build();
        }
        // Handle length for a quarter ellipse: rx = 10 gives kx of about 5.52.
        double kx = rx * KAPPA;
        double ky = ry * KAPPA;
        // Starts just past the top-left corner and runs top edge, right edge, bottom edge, left
        // edge, with one quarter-ellipse cubic at each corner.
        b.move(x + rx, y)
                .line(x + w - rx, y)
                .cubic(x + w - rx + kx, y, x + w, y + ry - ky, x + w, y + ry)
                .line(x + w, y + h - ry)
                .cubic(x + w, y + h - ry + ky, x + w - rx + kx, y + h, x + w - rx, y + h)
                .line(x + rx, y + h)
                .cubic(x + rx - kx, y + h, x, y + h - ry + ky, x, y + h - ry)
                .line(x, y + ry)
                .cubic(x, y + ry - ky, x + rx - kx, y, x + rx, y)
                .close();
        return b.build();
    }

    /** An ellipse centred on ({@code cx}, {@code cy}) with radii {@code rx}/{@code ry}. */
    static PathData ellipse(double cx, double cy, double rx, double ry) {
        double kx = rx * KAPPA;
        double ky = ry * KAPPA;
        // Starts at the rightmost point and draws four quarter-ellipse cubics back to it.
        return new Builder()
                .move(cx + rx, cy)
                .cubic(cx + rx, cy + ky, cx + kx, cy + ry, cx, cy + ry)
                .cubic(cx - kx, cy + ry, cx - rx, cy + ky, cx - rx, cy)
                .cubic(cx - rx, cy - ky, cx - kx, cy - ry, cx, cy - ry)
                .cubic(cx + kx, cy - ry, cx + rx, cy - ky, cx + rx, cy)
                .close()
                .build();
    }

    /** A {@code <polygon>} ({@code closed}) or {@code <polyline>} point list. */
    static PathData poly(double[] points, boolean closed) {
        Builder b = new Builder();
        // A trailing unpaired coordinate is ignored: five numbers give two points.
        for (int i = 0; i + 1 < points.length; i += 2) {
            if (i == 0) {
                b.move(points[i], points[i + 1]);
            } else {
                b.line(points[i], points[i + 1]);
            }
        }
        // With fewer than two numbers nothing was drawn, so no close is added and the result is
        // empty.
        if (closed && points.length >= 2) {
            b.close();
        }
        return b.build();
    }

    /** Small fluent builder the parser and factories share. */
    static final class Builder {
        private final List<Segment> segments = new ArrayList<>();

        Builder move(double x, double y) {
            segments.add(new MoveTo(x, y));
            return this;
        }

        Builder line(double x, double y) {
            segments.add(new LineTo(x, y));
            return this;
        }

        Builder cubic(double x1, double y1, double x2, double y2, double x, double y) {
            segments.add(new CubicTo(x1, y1, x2, y2, x, y));
            return this;
        }

        Builder close() {
            segments.add(new Close());
            return this;
        }

        PathData build() {
            return new PathData(segments);
        }
    }

    // --- The `d` parser and the arc-to-Bezier converter ---

    /**
     * Parses {@code d}, routing every coordinate through {@code number} and calling
     * {@code budget} once per command. Arcs become cubics; relative commands are resolved;
     * {@code S}/{@code T} reflect their control points.
     */
    static PathData parse(String d, DoubleUnaryOperator number, Runnable budget) {
        Scanner scanner = new Scanner(d, number);
        Builder b = new Builder();
        // The current point starts at the origin; cx/cy hold the last control point so that S and
        // T can reflect it.
        double x = 0;
        double y = 0;
        double startX = 0;
        double startY = 0;
        double cx = 0;
        double cy = 0;
        char previous = '\0';
        char command = '\0';

        scanner.skipSeparators();
        while (!scanner.atEnd()) {
            // A command letter is read once; further coordinate groups repeat it implicitly.
            if (scanner.peekCommand()) {
                command = scanner.next();
            } else if (command == '\0') {
                throw unsupported("Path data must start with a command");
            } else if (command == 'M') {
                // Coordinate pairs after M are implicit line-tos; after m, relative line-tos.
                command = 'L';
            } else if (command == 'm') {
                command = 'l';
            } else if (command == 'Z' || command == 'z') {
                // Z takes no coordinates — a following number has nowhere to go.
                throw unsupported("Unexpected number after Z in path data");
            }
            // Charged once per command, implicit repeats included.
            budget.run();

            // Every path must open with a moveto; any other command before it is rejected.
            if (b.segments.isEmpty() && command != 'M' && command != 'm') {
                throw unsupported("Path data must start with a moveto command");
            }

            boolean relative = Character.isLowerCase(command);
            // Relative commands offset from the current point; absolute ones from the origin.
            double ox = relative ? x : 0;
            double oy = relative ? y : 0;
            switch (Character.toUpperCase(command)) {
                case 'M' -> {
                    x = ox + scanner.number();
                    y = oy + scanner.number();
                    startX = x;
                    startY = y;
                    b.move(x, y);
                }
                case 'Z' -> {
                    b.close();
                    // After Z the current point returns to the start of the subpath.
                    x = startX;
                    y = startY;
                }
                case 'L' -> {
                    x = ox + scanner.number();
                    y = oy + scanner.number();
                    b.line(x, y);
                }
                case 'H' -> {
                    x = ox + scanner.number();
                    b.line(x, y);
                }
                case 'V' -> {
                    y = oy + scanner.number();
                    b.line(x, y);
                }
                case 'C' -> {
                    double x1 = ox + scanner.number();
                    double y1 = oy + scanner.number();
                    cx = ox + scanner.number();
                    cy = oy + scanner.number();
                    x = ox + scanner.number();
                    y = oy + scanner.number();
                    b.cubic(x1, y1, cx, cy, x, y);
                }
                case 'S' -> {
                    // The first control point mirrors the previous second control point through
                    // the current point: current (10,0) and previous (8,2) give (12,-2). After any
                    // other command it equals the current point.
                    boolean smooth = "CcSs".indexOf(previous) >= 0;
                    double x1 = smooth ? (2 * x - cx) : x;
                    double y1 = smooth ? (2 * y - cy) : y;
                    cx = ox + scanner.number();
                    cy = oy + scanner.number();
                    x = ox + scanner.number();
                    y = oy + scanner.number();
                    b.cubic(x1, y1, cx, cy, x, y);
                }
                case 'Q' -> {
                    double qx = ox + scanner.number();
                    double qy = oy + scanner.number();
                    double ex = ox + scanner.number();
                    double ey = oy + scanner.number();
                    quadratic(b, x, y, qx, qy, ex, ey);
                    // Keeps the quadratic control point, not the cubic ones, so that a following T
                    // reflects the right point.
                    cx = qx;
                    cy = qy;
                    x = ex;
                    y = ey;
                }
                case 'T' -> {
                    boolean smooth = "QqTt".indexOf(previous) >= 0;
                    double qx = smooth ? (2 * x - cx) : x;
                    double qy = smooth ? (2 * y - cy) : y;
                    double ex = ox + scanner.number();
                    double ey = oy + scanner.number();
                    quadratic(b, x, y, qx, qy, ex, ey);
                    cx = qx;
                    cy = qy;
                    x = ex;
                    y = ey;
                }
                case 'A' -> {
                    // Radii and rotation are never offset; only the endpoint of a relative arc is.
                    double rx = scanner.number();
                    double ry = scanner.number();
                    double rotation = scanner.number();
                    boolean large = scanner.flag();
                    boolean sweep = scanner.flag();
                    double ex = ox + scanner.number();
                    double ey = oy + scanner.number();
                    arc(b, x, y, rx, ry, rotation, large, sweep, ex, ey);
                    // The current point moves to the endpoint even when the arc draws nothing.
                    x = ex;
                    y = ey;
                }
                default -> throw unsupported("Path command '" + command + "' is not supported");
            }
            previous = command;
            scanner.skipSeparators();
        }
        return b.build();
    }

    /** Degree-elevates a quad to a cubic with the same curve. */
    private static void quadratic(Builder b, double x0, double y0, double qx, double qy, double x,
                                  double y) {
        // Cubic controls lie two thirds of the way from each end toward the quad control: (0,0),
        // (3,3), (6,0) gives (2,2) and (4,2).
        b.cubic(x0 + 2.0 / 3.0 * (qx - x0), y0 + 2.0 / 3.0 * (qy - y0),
                x + 2.0 / 3.0 * (qx - x), y + 2.0 / 3.0 * (qy - y), x, y);
    }

    /**
     * SVG arc implementation notes: endpoint form to center form, with out-of-range radii scaled
     * up, converted to at most four cubics of at most 90&deg; each.
     */
    static void arc(Builder b, double x1, double y1, double rx, double ry, double angle,
                    boolean large, boolean sweep, double x2, double y2) {
        // Exact comparison; this also keeps den below from being zero.
        if (x1 == x2 && y1 == y2) {
            return; // identical endpoints draw nothing
        }
        rx = Math.abs(rx);
        ry = Math.abs(ry);
        if (rx == 0 || ry == 0) {
            b.line(x2, y2); // a zero radius degenerates to a line
            return;
        }
        double phi = Math.toRadians(angle % 360);
        double cos = Math.cos(phi);
        double sin = Math.sin(phi);

        // Half the chord, rotated into the ellipse's own axes.
        double dx = (x1 - x2) / 2;
        double dy = (y1 - y2) / 2;
        double x1p = cos * dx + sin * dy;
        double y1p = -sin * dx + cos * dy;

        // Scale up radii that cannot reach between the endpoints.
        double lambda = (x1p * x1p) / (rx * rx) + (y1p * y1p) / (ry * ry);
        // lambda > 1 means the ellipse is too small to span the endpoints. Scaling by sqrt(lambda)
        // makes it fit exactly: endpoints 10 apart with rx = ry = 1 give lambda = 25 and radius 5.
        if (lambda > 1) {
            double s = Math.sqrt(lambda);
            rx *= s;
            ry *= s;
        }

        double num = rx * rx * ry * ry - rx * rx * y1p * y1p - ry * ry * x1p * x1p;
        double den = rx * rx * y1p * y1p + ry * ry * x1p * x1p;
        // max(0, ...) absorbs slightly negative rounding after scaling. The sign chooses which of
        // the two possible centres is used, as the large and sweep flags require.
        double coef = Math.sqrt(Math.max(0, num / den)) * (large == sweep ? -1 : 1);
        double cxp = coef * rx * y1p / ry;
        double cyp = -coef * ry * x1p / rx;

        double centerX = cos * cxp - sin * cyp + (x1 + x2) / 2;
        double centerY = sin * cxp + cos * cyp + (y1 + y2) / 2;

        double theta1 = angle(1, 0, (x1p - cxp) / rx, (y1p - cyp) / ry);
        double delta = angle((x1p - cxp) / rx, (y1p - cyp) / ry, (-x1p - cxp) / rx,
                (-y1p - cyp) / ry);
        // Forces the sweep direction: positive angles when sweep is set, negative otherwise.
        if (!sweep && delta > 0) {
            delta -= 2 * Math.PI;
        } else if (sweep && delta < 0) {
            delta += 2 * Math.PI;
        }

        // Splits into pieces of at most 90 degrees. The 1e-9 keeps an exact 90 degrees from
        // rounding up to two pieces; a half circle gives 2 pieces.
        int parts = (int) Math.ceil(Math.abs(delta) / (Math.PI / 2) - 1e-9);
        // At least one piece, even if delta rounds to zero.
        parts = Math.max(1, parts);
        double step = delta / parts;
        // Handle length per piece: for a 90 degree step t equals KAPPA.
        double t = 4.0 / 3.0 * Math.tan(step / 4);

        double theta = theta1;
        for (int i = 0; i < parts; i++) {
            double c1 = Math.cos(theta);
            double s1 = Math.sin(theta);
            double c2 = Math.cos(theta + step);
            double s2 = Math.sin(theta + step);
            // Control points run along the tangents at each end of the piece, scaled by t.
            double[] p1 = point(centerX, centerY, rx, ry, cos, sin, c1 - t * s1, s1 + t * c1);
            double[] p2 = point(centerX, centerY, rx, ry, cos, sin, c2 + t * s2, s2 - t * c2);
            // The last piece ends on the exact requested endpoint, so rounding in the trig does
            // not shift where the next command starts.
            double[] p = i == parts - 1 ? new double[]{x2, y2}
                    : point(centerX, centerY, rx, ry, cos, sin, c2, s2);
            b.cubic(p1[0], p1[1], p2[0], p2[1], p[0], p[1]);
            theta += step;
        }
    }

    /** A point on the center-form ellipse at unit-circle coordinate ({@code u}, {@code v}). */
    private static double[] point(double cx, double cy, double rx, double ry, double cos,
                                  double sin, double u, double v) {
        double px = rx * u;
        double py = ry * v;
        return new double[]{cos * px - sin * py + cx, sin * px + cos * py + cy};
    }

    /** The signed angle from {@code (ux,uy)} to {@code (vx,vy)}. */
    private static double angle(double ux, double uy, double vx, double vy) {
        // atan2 of cross and dot product gives a result in (-pi, pi].
        return Math.atan2(ux * vy - uy * vx, ux * vx + uy * vy);
    }

    private static SvgException unsupported(String message) {
        return new SvgException(SvgException.Kind.UNSUPPORTED, message);
    }

    /**
     * The {@code d} lexer: commands are letters (but {@code e}/{@code E} stay numeric, so a scan
     * never strands inside an exponent), numbers are SVG floating-point with separator-free runs.
     */
    static final class Scanner {

        private final String text;
        private final DoubleUnaryOperator check;
        private int pos;

        Scanner(String text, DoubleUnaryOperator check) {
            this.text = text;
            this.check = check;
        }

        boolean atEnd() {
            return pos >= text.length();
        }

        void skipSeparators() {
            while (pos < text.length()) {
                char c = text.charAt(pos);
                if (c == ',' || Character.isWhitespace(c)) {
                    pos++;
                } else {
                    break;
                }
            }
        }

        /** Peeks (without consuming) whether the current char is a command letter. */
        boolean peekCommand() {
            char c = text.charAt(pos);
            // e and E are excluded because they can be part of a number's exponent; callers must
            // check atEnd first.
            return Character.isLetter(c) && c != 'e' && c != 'E';
        }

        char next() {
            return text.charAt(pos++);
        }

        /** One arc flag: {@code 0}/{@code 1}, which may abut the following number undelimited. */
        boolean flag() {
            skipSeparators();
            if (!atEnd() && (text.charAt(pos) == '0' || text.charAt(pos) == '1')) {
                // A flag is one character, so "011" reads as flags 0 and 1, and the next number
                // starts at the final 1.
                return text.charAt(pos++) == '1';
            }
            throw unsupported("Arc flag must be 0 or 1");
        }

        /** One SVG number, passed through the {@code check} hook once parsed. */
        double number() {
            skipSeparators();
            int start = pos;
            if (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-')) {
                pos++;
            }
            boolean digits = false;
            while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
                pos++;
                digits = true;
            }
            // Accepts ".5" and "5."; a lone "." has no digits and is rejected. A second dot starts
            // a new number: "0.5.5" reads as 0.5 and .5.
            if (pos < text.length() && text.charAt(pos) == '.') {
                pos++;
                while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
                    pos++;
                    digits = true;
                }
            }
            if (!digits) {
                throw unsupported("Expected a number in path data at offset " + start);
            }
            if (pos < text.length() && (text.charAt(pos) == 'e' || text.charAt(pos) == 'E')) {
                int mark = pos;
                pos++;
                if (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-')) {
                    pos++;
                }
                int expStart = pos;
                while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
                    pos++;
                }
                if (pos == expStart) {
                    // Steps back so that the e is left for the next read.
                    pos = mark; // "1em": not an exponent after all
                }
            }
            // Every coordinate goes through the hook, radii and rotation included; whatever the
            // hook returns is the value used.
            return check.applyAsDouble(Double.parseDouble(text.substring(start, pos)));
        }
    }
}
