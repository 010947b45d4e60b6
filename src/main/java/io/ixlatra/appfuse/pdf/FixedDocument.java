/*
 * Immutable, self-validating model of a fixed-form PDF: a titled list of pages, each holding
 * uniquely identified elements placed in millimeter coordinates, plus optional layout issues tied
 * to a page and element. Each record checks its inputs in its constructor, mostly through the
 * shared static helpers at the bottom, so any instance that exists already satisfies its ranges.
 * List and byte-array components are copied on the way in, so later changes by the caller do not
 * reach the stored values.
 */
package io.ixlatra.appfuse.pdf;

import io.ixlatra.appfuse.annotation.ExperimentalApi;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;

/** Immutable fixed page model. Coordinates are millimeters. */
@ExperimentalApi
public record FixedDocument(String title, List<Page> pages,
                            List<LayoutIssue> layoutIssues) {

    /**
     * List.copyOf also rejects a null list or null pages. Each issue's page must lie in
     * 1..pages.size(), with the lower bound enforced by LayoutIssue. An issue naming an element
     * must name one on that same page, so with two pages an issue for page 3, or one pointing at
     * page 2 with an ID found only on page 1, is rejected.
     */
    public FixedDocument {
        Objects.requireNonNull(title, "title");
        pages = List.copyOf(pages);
        if (pages.isEmpty()) throw new IllegalArgumentException("At least one page is required");
        layoutIssues = List.copyOf(layoutIssues);
        for (LayoutIssue issue : layoutIssues) {
            if (issue.pageNumber() > pages.size()) {
                throw new IllegalArgumentException("Diagnostic page is outside the document");
            }
            // pageNumber - 1 turns the one-based page number into a list index; a null element ID
            // skips the lookup, which leaves region-only issues allowed.
            if (issue.elementId() != null && pages.get(issue.pageNumber() - 1).elements().stream()
                    .noneMatch(element -> element.id().equals(issue.elementId()))) {
                throw new IllegalArgumentException("Unknown diagnostic element: " + issue.elementId());
            }
        }
    }

    /**
     * Convenience form for a document without layout issues.
     */
    public FixedDocument(String title, List<Page> pages) {
        this(title, pages, List.of());
    }

    /** Structured metadata describing a validation or layout-engine diagnostic. */
    public record LayoutIssue(String code, int pageNumber, String elementId,
                              String regionId, String message) {
        /**
         * Building a throwaway PdfDiagnostic applies its rules: non-blank code and message, page
         * of at least 1, and a non-blank element or region ID; the ERROR severity only satisfies
         * its null check.
         */
        public LayoutIssue {
            // Reuse PdfDiagnostic validation through a non-null severity marker.
            new PdfDiagnostic(PdfDiagnostic.Severity.ERROR, code, pageNumber,
                    elementId, regionId, message);
        }
    }

    /**
     * Width and height must be in (0, 5000] mm. Element IDs must be unique within a page, but the
     * set is per page, so the same ID may appear on different pages.
     */
    public record Page(double widthMm, double heightMm, List<Element> elements) {
        public Page {
            positive(widthMm, "page width");
            positive(heightMm, "page height");
            elements = List.copyOf(elements);
            // HashSet.add returns false for an ID already seen, which is how a duplicate is
            // detected.
            var ids = new HashSet<String>();
            for (Element element : elements) {
                if (!ids.add(element.id())) {
                    throw new IllegalArgumentException("Duplicate element ID: "
                            + element.id());
                }
            }
        }
    }

    /**
     * Position may be negative, up to 5000 mm in magnitude; size must be in (0, 5000] mm.
     */
    public record Frame(double x, double y, double width, double height) {
        public Frame {
            coordinate(x, "x"); coordinate(y, "y");
            positive(width, "width"); positive(height, "height");
        }
    }

    public enum Layer { STATIC, VARIABLE }
    public enum Align { LEFT, CENTER, RIGHT }
    public enum TextMode { SINGLE_LINE, WRAP }
    public enum BarcodeType { CODE_39, CODE_128, QR }

    /**
     * Sealed, so the element kinds are exactly the seven listed records; every element exposes a
     * non-blank ID and a layer.
     */
    public sealed interface Element permits Text, Rectangle, Ellipse, Line, Image,
            Barcode, PdfBackground {
        String id();
        Layer layer();
    }

    /** A page from an already generated fixed-form PDF. */
    public record PdfBackground(String id, byte[] bytes, int pageNumber)
            implements Element {
        /**
         * Always validated against the STATIC layer; the source PDF must be 1 to 20,000,000 bytes
         * and the page number at least 1. The array is cloned after validation so the stored copy
         * is independent of the caller's.
         */
        public PdfBackground {
            common(id, Layer.STATIC);
            Objects.requireNonNull(bytes);
            if (bytes.length == 0 || bytes.length > 20_000_000 || pageNumber < 1) {
                throw new IllegalArgumentException("Invalid PDF background size or page number");
            }
            bytes = bytes.clone();
        }
        /**
         * The record has no layer component, so this accessor satisfies Element with the fixed
         * value.
         */
        @Override public Layer layer() { return Layer.STATIC; }
        /**
         * Returns a fresh copy on each call so callers cannot change the stored bytes.
         */
        public byte[] bytes() { return bytes.clone(); }
        /**
         * Reports only the ID and page, leaving out the byte content.
         */
        @Override public String toString() {
            return "PdfBackground[" + id + ", page " + pageNumber + "]";
        }
    }

    public record Text(String id, Layer layer, Frame frame, String value,
                       String family, double sizePt, double lineHeightPt, boolean bold,
                       int rgb, Align align, TextMode mode,
                       double letterSpacingPt) implements Element {
        /**
         * Font size and line height must be positive, with line height at least the font size:
         * 10pt text with 12pt lines passes, while 12pt text with 10pt lines fails. Letter spacing
         * may be zero.
         */
        public Text {
            common(id, layer); Objects.requireNonNull(frame); Objects.requireNonNull(value);
            Objects.requireNonNull(family); Objects.requireNonNull(align); Objects.requireNonNull(mode);
            positive(sizePt, "font size"); positive(lineHeightPt, "line height"); color(rgb);
            nonnegative(letterSpacingPt, "letter spacing");
            if (lineHeightPt < sizePt) throw new IllegalArgumentException("Line height must be at least font size");
            // Normalization runs before the control-character check, so CRLF, a lone CR and a tab
            // are accepted: "a\r\nb\tc" becomes "a\nb    c". Any other ISO control character, such
            // as NUL or a form feed, is then rejected.
            value = value.replace("\r\n", "\n").replace('\r', '\n').replace("\t", "    ");
            if (value.codePoints().anyMatch(c -> Character.isISOControl(c) && c != '\n')) {
                // Unlike the other checks, this one throws FixedLayoutException, carrying the code
                // pdf.fixed.text and the element ID.
                throw new FixedLayoutException("pdf.fixed.text", id, "Unsupported text control character");
            }
        }
        /**
         * Defaults letter spacing to zero.
         */
        public Text(String id, Layer layer, Frame frame, String value, String family,
                    double sizePt, double lineHeightPt, boolean bold, int rgb,
                    Align align, TextMode mode) {
            this(id, layer, frame, value, family, sizePt, lineHeightPt, bold,
                    rgb, align, mode, 0.0);
        }
        /**
         * The copy goes through the canonical constructor again, so the new spacing is validated
         * and the value re-normalized.
         */
        public Text withLetterSpacing(double spacingPt) {
            return new Text(id, layer, frame, value, family, sizePt, lineHeightPt,
                    bold, rgb, align, mode, spacingPt);
        }
    }

    /** A physical rectangle. {@code fillRgb} is null for stroke-only output. */
    public record Rectangle(String id, Layer layer, Frame frame, double strokePt,
                            int strokeRgb, Integer fillRgb) implements Element {
        /**
         * fillRgb may be null; when present it must be a valid RGB value, just like the stroke
         * color.
         */
        public Rectangle {
            common(id, layer); Objects.requireNonNull(frame); positive(strokePt, "stroke");
            color(strokeRgb); if (fillRgb != null) color(fillRgb);
        }
    }

    /**
     * A physical ellipse within the supplied frame; {@code fillRgb} is null for
     * stroke-only output.
     */
    public record Ellipse(String id, Layer layer, Frame frame, double strokePt,
                          int strokeRgb, Integer fillRgb) implements Element {
        /**
         * Same rules as Rectangle: positive stroke, valid stroke color and an optional fill color.
         */
        public Ellipse {
            common(id, layer); Objects.requireNonNull(frame); positive(strokePt, "stroke");
            color(strokeRgb); if (fillRgb != null) color(fillRgb);
        }
    }

    /** A straight stroke. The dash pattern and phase are measured in PDF points. */
    public record Line(String id, Layer layer, double x1, double y1, double x2, double y2,
                       double strokePt, int rgb,
                       List<Double> dashPatternPt, double dashPhasePt) implements Element {
        /**
         * Shared immutable 3pt on, 3pt off pattern, used when the boolean constructor asks for a
         * dash.
         */
        public static final List<Double> DEFAULT_DASH = List.of(3.0, 3.0);

        /**
         * An empty pattern means a solid line. A non-empty pattern needs at least one positive
         * entry, so [0, 0] fails while [0, 3] passes, and a solid line must have phase 0.
         */
        public Line {
            common(id, layer); coordinate(x1, "x1"); coordinate(y1, "y1");
            coordinate(x2, "x2"); coordinate(y2, "y2"); positive(strokePt, "stroke");
            color(rgb);
            // List.copyOf stores an unmodifiable copy and rejects null entries.
            dashPatternPt = List.copyOf(Objects.requireNonNull(dashPatternPt,
                    "dashPatternPt"));
            boolean visible = false;
            for (Double length : dashPatternPt) {
                dashLength(length, "dash length");
                visible |= length > 0;
            }
            dashLength(dashPhasePt, "dash phase");
            if (!dashPatternPt.isEmpty() && !visible) {
                throw new IllegalArgumentException("Dash pattern must contain a positive length");
            }
            if (dashPatternPt.isEmpty() && dashPhasePt != 0) {
                throw new IllegalArgumentException("Solid line dash phase must be zero");
            }
        }

        /** Convenience constructor using a 3pt/3pt dash. */
        public Line(String id, Layer layer, double x1, double y1, double x2, double y2,
                    double strokePt, int rgb, boolean dashed) {
            // dashed=false gives an empty pattern and zero phase, which the canonical constructor
            // accepts as a solid line.
            this(id, layer, x1, y1, x2, y2, strokePt, rgb,
                    dashed ? DEFAULT_DASH : List.of(), 0);
        }

        /**
         * True exactly when a pattern is set, matching the canonical constructor's solid-line
         * convention.
         */
        public boolean dashed() { return !dashPatternPt.isEmpty(); }

        /**
         * Revalidates the new pattern and phase through the canonical constructor.
         */
        public Line withDash(List<Double> patternPt, double phasePt) {
            return new Line(id, layer, x1, y1, x2, y2, strokePt, rgb,
                    patternPt, phasePt);
        }

        /**
         * Each dash value must lie in [0, 5000]. A positive value that becomes 0 when narrowed to
         * float, such as 1e-50, is rejected, since its float form would be zero.
         */
        private static void dashLength(Double value, String name) {
            Objects.requireNonNull(value, name);
            nonnegative(value, name);
            if (value > 0 && (float) value.doubleValue() == 0f) {
                throw new IllegalArgumentException(name
                        + " must be representable in PDF points");
            }
        }
    }

    public record Image(String id, Layer layer, Frame frame, byte[] bytes,
                        String mediaType) implements Element {
        /**
         * Written as a full canonical constructor rather than a compact one so it can store a
         * clone of the array. The media type must be exactly image/png or image/jpeg
         * (case-sensitive, and null fails), and the data must be 1 to 20,000,000 bytes.
         */
        public Image(String id, Layer layer, Frame frame, byte[] bytes,
                     String mediaType) {
            common(id, layer); Objects.requireNonNull(frame); Objects.requireNonNull(bytes);
            if (!"image/png".equals(mediaType) && !"image/jpeg".equals(mediaType)) {
                throw new IllegalArgumentException("Only PNG and JPEG are supported");
            }
            if (bytes.length == 0 || bytes.length > 20_000_000) {
                throw new IllegalArgumentException("Invalid image size");
            }
            this.id = id; this.layer = layer; this.frame = frame;
            this.bytes = bytes.clone(); this.mediaType = mediaType;
        }
        /**
         * Copies on every read, as PdfBackground does.
         */
        public byte[] bytes() { return bytes.clone(); }
        /**
         * Leaves the image bytes out of the string form.
         */
        @Override public String toString() { return "Image[" + id + "]"; }
    }

    public record Barcode(String id, Layer layer, double x, double y,
                          BarcodeType type, String payload, double moduleMm,
                          double heightMm, int quietModules) implements Element {
        /**
         * Position may be anywhere within ±5000 mm, and module width and height must be positive.
         * The payload must be 1 to 2048 chars. The quiet zone must be 4 to 100 modules for QR or
         * 10 to 100 for the linear types, so 8 quiet modules passes for QR but fails for CODE_128.
         */
        public Barcode(String id, Layer layer, double x, double y,
                       BarcodeType type, String payload, double moduleMm,
                       double heightMm, int quietModules) {
            common(id, layer); coordinate(x, "x"); coordinate(y, "y");
            Objects.requireNonNull(type); Objects.requireNonNull(payload);
            positive(moduleMm, "module width"); positive(heightMm, "barcode height");
            if (payload.isEmpty() || payload.length() > 2048) {
                throw new FixedLayoutException("pdf.fixed.barcode", id, "Invalid barcode payload length");
            }
            if (quietModules < (type == BarcodeType.QR ? 4 : 10)
                    || quietModules > 100) {
                throw new IllegalArgumentException("Invalid quiet zone");
            }
            // Code 39 accepts only digits, uppercase letters, space and . $ / + % -; a start/stop
            // asterisk or a lowercase letter therefore fails.
            if (type == BarcodeType.CODE_39
                    && !payload.matches("[0-9A-Z .$/+%\\-]+")) {
                throw new FixedLayoutException("pdf.fixed.barcode", id,
                        "Code 39 requires the basic character set without start/stop markers");
            }
            // Code 128 accepts chars 32 to 126; QR has only the length limit.
            if (type == BarcodeType.CODE_128
                    && payload.chars().anyMatch(c -> c < 32 || c > 126)) {
                throw new FixedLayoutException("pdf.fixed.barcode", id,
                        "Code 128 requires printable ASCII");
            }
            // Fields are assigned only after every check passes.
            this.id = id; this.layer = layer; this.x = x; this.y = y;
            this.type = type; this.payload = payload; this.moduleMm = moduleMm;
            this.heightMm = heightMm; this.quietModules = quietModules;
        }
        @Override public String toString() { return "Barcode[" + id + ", " + type + "]"; }
    }

    /**
     * Shared by every element: the ID must be non-null and non-blank, and the layer non-null.
     */
    private static void common(String id, Layer layer) {
        if (id == null || id.isBlank()) throw new IllegalArgumentException("Element ID is required");
        Objects.requireNonNull(layer);
    }
    /**
     * Negative positions are allowed; NaN and infinities fail Double.isFinite.
     */
    private static void coordinate(double value, String name) {
        if (!Double.isFinite(value) || Math.abs(value) > 5000) {
            throw new IllegalArgumentException(name + " must be finite and within 5000 mm");
        }
    }
    /**
     * Accepts [0, 5000]; also used for point-valued sizes such as font size and stroke.
     */
    private static void nonnegative(double value, String name) {
        if (!Double.isFinite(value) || value < 0 || value > 5000) {
            throw new IllegalArgumentException(name + " must be finite and in [0,5000]");
        }
    }
    /**
     * Reuses the range check and then excludes zero, giving (0, 5000].
     */
    private static void positive(double value, String name) {
        nonnegative(value, name); if (value == 0) throw new IllegalArgumentException(name + " must be positive");
    }
    /**
     * Accepts 0x000000 to 0xFFFFFF; an int carrying alpha bits, such as 0xFF000000, is negative
     * and fails.
     */
    private static void color(int rgb) {
        if (rgb < 0 || rgb > 0xFFFFFF) throw new IllegalArgumentException("Invalid RGB color");
    }
}
