/*
 * Turns SVG text into an SvgDocument, using one parser instance per call. parse() screens the raw
 * string and reads it into a DOM, and document() resolves the viewBox and aspect settings before
 * walking the tree. children() and element() recurse depth first. Each element's style starts from
 * parentStyle.child(), and its transform applies the parent's transform after the element's own
 * steps. Shapes and texts are appended to the shared items list in document order. The element,
 * path-command and text-character counters live on the instance and add up across the whole
 * document, so each limit caps a total and not one element.
 */
package io.ixlatra.appfuse.report.internal.svg;

import io.ixlatra.appfuse.xml.XmlReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Parses SVG markup into an {@link SvgDocument}: the viewBox and preserveAspectRatio, and the
 * shapes (path, rect, circle, ellipse, line, polyline, polygon) and texts (text, tspan) inside
 * svg and g elements, with styles cascaded through {@link SvgStyle} and transforms accumulated.
 * The XML is read with DOCTYPE declarations and external entities refused, and the limits in
 * {@link SvgLimits} are enforced.
 */
public final class SvgParser {

    /**
     * name() accepts this namespace and also elements that have no namespace at all.
     */
    private static final String SVG_NS = "http://www.w3.org/2000/svg";
    /** Elements that draw nothing and are skipped with their content. */
    private static final Set<String> IGNORED = Set.of("title", "desc", "metadata", "defs");
    /**
     * Matches one transform function with an optional trailing comma; transform() chains matches
     * and only accepts them when each starts exactly where the previous one ended.
     */
    private static final Pattern TRANSFORM = Pattern.compile("\\s*(matrix|translate|scale|rotate|skewX|skewY)\\s*\\(([^)]*)\\)\\s*,?");
    private static final Pattern SEPARATORS = Pattern.compile("[\\s,]+");
    /**
     * Only a plain decimal with an optional exponent and an optional px suffix matches, so
     * "12.5px" gives 12.5 while "3em" or "50%" is rejected as unsupported.
     */
    private static final Pattern LENGTH = Pattern.compile("([-+]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?)(px)?");

    /**
     * These counters are never reset, so each limit covers the sum over every element, path and
     * text in one parse.
     */
    private int elements;
    private int pathItems;
    private int textChars;
    /**
     * Filled in document order as shapes and texts are met, then handed to the SvgDocument
     * constructor.
     */
    private final List<SvgDocument.Item> items = new ArrayList<>();

    private SvgParser() {
    }

    /**
     * The cheap checks run before any XML is read: blank input, then the size limit, then the
     * DOCTYPE scan. The text is upper-cased before that scan, so a lower-case "<!doctype" is
     * refused too.
     */
    public static SvgDocument parse(String markup) {
        if (markup == null || markup.isBlank()) {
            throw new SvgException(SvgException.Kind.INVALID, "SVG markup is empty");
        }
        if (markup.length() > SvgLimits.MAX_CHARS) {
            throw new SvgException(SvgException.Kind.TOO_COMPLEX,
                    "SVG markup exceeds " + SvgLimits.MAX_CHARS + " characters");
        }
        if (markup.toUpperCase(Locale.ROOT).contains("<!DOCTYPE")) {
            throw new SvgException(SvgException.Kind.INVALID, "SVG markup must not contain a DOCTYPE");
        }
        // A fresh instance per call keeps the counters and items from carrying over between
        // documents.
        return new SvgParser().document(read(markup).getDocumentElement());
    }

    private static Document read(String markup) {
        try (XmlReader reader = new XmlReader(markup)) {
            return reader.readAll();
        } catch (IOException e) {
            // Any read failure becomes an INVALID SvgException that carries the reader's message.
            throw new SvgException(SvgException.Kind.INVALID, "SVG markup is not well-formed XML: " + e.getMessage());
        }
    }

    private SvgDocument document(Element root) {
        // name() also throws for a root outside the SVG namespace, before this check runs.
        if (!"svg".equals(name(root))) {
            throw new SvgException(SvgException.Kind.INVALID, "The root element must be svg");
        }
        double[] box = viewBox(root);
        SvgDocument.Align align = SvgDocument.Align.X_MID_Y_MID;
        boolean slice = false;
        // The first token is an alignment, or "none", which leaves align null; an optional second
        // token is meet or slice. For example, "xMinYMax slice" gives X_MIN_Y_MAX with slice true.
        // With no attribute the result stays xMidYMid meet, and tokens after the second are
        // ignored.
        String aspect = root.getAttribute("preserveAspectRatio").strip();
        if (!aspect.isEmpty()) {
            String[] parts = aspect.split("\\s+");
            align = parts[0].equals("none") ? null : align(parts[0]);
            if (parts.length > 1) {
                slice = switch (parts[1]) {
                    case "meet" -> false;
                    case "slice" -> true;
                    default -> throw unsupported("preserveAspectRatio " + aspect);
                };
            }
        }
        // The root's own style and transform apply to everything below it; its children start at
        // depth 1 under the location "svg".
        children(root, style(root, new SvgStyle()), transform(root, Transform.IDENTITY), "svg", 1);
        return new SvgDocument(box[0], box[1], box[2], box[3], align, slice, items);
    }

    private double[] viewBox(Element root) {
        String viewBox = root.getAttribute("viewBox").strip();
        double[] box;
        if (!viewBox.isEmpty()) {
            // Each of the four numbers must pass the MAX_NUMBER check; "0 0 100 50" gives origin
            // 0,0 with width 100 and height 50.
            box = checked(numbers(viewBox));
            if (box.length != 4) {
                throw unsupported("viewBox must have four numbers: " + viewBox);
            }
        } else if (!root.getAttribute("width").isBlank() && !root.getAttribute("height").isBlank()) {
            // Without a viewBox, the width and height become the box size, with the origin at 0,0.
            box = new double[] {0, 0, length(root.getAttribute("width")), length(root.getAttribute("height"))};
        } else {
            throw unsupported("svg needs a viewBox, or width and height");
        }
        for (double size : new double[] {box[2], box[3]}) {
            // The check is written as negated comparisons so that a NaN size fails as well.
            if (!(size >= SvgLimits.MIN_VIEWBOX) || !(size <= SvgLimits.MAX_VIEWBOX)) {
                throw new SvgException(SvgException.Kind.OUT_OF_RANGE,
                        "viewBox size " + size + " is outside [1e-3, 1e6]");
            }
        }
        return box;
    }

    private static SvgDocument.Align align(String value) {
        return switch (value) {
            case "xMinYMin" -> SvgDocument.Align.X_MIN_Y_MIN;
            case "xMidYMin" -> SvgDocument.Align.X_MID_Y_MIN;
            case "xMaxYMin" -> SvgDocument.Align.X_MAX_Y_MIN;
            case "xMinYMid" -> SvgDocument.Align.X_MIN_Y_MID;
            case "xMidYMid" -> SvgDocument.Align.X_MID_Y_MID;
            case "xMaxYMid" -> SvgDocument.Align.X_MAX_Y_MID;
            case "xMinYMax" -> SvgDocument.Align.X_MIN_Y_MAX;
            case "xMidYMax" -> SvgDocument.Align.X_MID_Y_MAX;
            case "xMaxYMax" -> SvgDocument.Align.X_MAX_Y_MAX;
            default -> throw unsupported("preserveAspectRatio " + value);
        };
    }

    private void children(Element parent, SvgStyle style, Transform transform, String path, int depth) {
        // Depth is checked on entry: the root's children are at depth 1, and each nested g or svg
        // adds one.
        if (depth > SvgLimits.MAX_DEPTH) {
            throw new SvgException(SvgException.Kind.TOO_COMPLEX, "SVG nesting exceeds depth " + SvgLimits.MAX_DEPTH);
        }
        int index = 0;
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element element) {
                // Only element siblings are counted, starting at 1, which builds locations such as
                // "svg/g[2]/rect[1]" for error messages and items.
                index++;
                element(element, style, transform, path + "/" + name(element) + "[" + index + "]", depth);
            }
        }
    }

    private void element(Element element, SvgStyle parentStyle, Transform parentTransform, String location, int depth) {
        // Ignored elements are counted too, but their content is never visited, so it does not
        // count.
        if (++elements > SvgLimits.MAX_ELEMENTS) {
            throw new SvgException(SvgException.Kind.TOO_COMPLEX, "SVG has more than " + SvgLimits.MAX_ELEMENTS + " elements");
        }
        String name = name(element);
        if (IGNORED.contains(name)) {
            return;
        }
        // The style is resolved before the display check, so display none on any element drops it
        // together with its whole subtree.
        SvgStyle style = style(element, parentStyle.child());
        if (style.displayNone()) {
            return;
        }
        Transform transform = transform(element, parentTransform);
        switch (name) {
            case "g", "svg" -> children(element, style, transform, location, depth + 1);
            // PathData gets the range check and the command counter as callbacks, so path numbers
            // and commands count against the same limits.
            case "path" -> shape(PathData.parse(element.getAttribute("d"), this::number, this::pathItem), style, transform, location);
            case "rect" -> rect(element, style, transform, location);
            case "circle" -> {
                double r = length(element, "r");
                // A missing radius reads as 0, so a circle without r, or with a negative r, draws
                // nothing.
                if (r > 0) {
                    shape(PathData.ellipse(length(element, "cx"), length(element, "cy"), r, r), style, transform, location);
                }
            }
            case "ellipse" -> {
                double rx = length(element, "rx");
                double ry = length(element, "ry");
                if (rx > 0 && ry > 0) {
                    shape(PathData.ellipse(length(element, "cx"), length(element, "cy"), rx, ry), style, transform, location);
                }
            }
            // A line is an open polyline of exactly two points.
            case "line" -> shape(PathData.poly(new double[] {length(element, "x1"), length(element, "y1"),
                    length(element, "x2"), length(element, "y2")}, false), style, transform, location);
            // polygon closes its point list and polyline leaves it open; every coordinate is
            // range-checked first.
            case "polyline", "polygon" -> shape(PathData.poly(checked(numbers(element.getAttribute("points"))),
                    name.equals("polygon")), style, transform, location);
            case "text" -> text(element, style, transform, location);
            // Any other element, such as use or image, fails the whole parse and does not get
            // skipped.
            default -> throw new SvgException(SvgException.Kind.UNSUPPORTED,
                    "SVG element '" + name + "' is not supported at " + location);
        }
    }

    private void rect(Element element, SvgStyle style, Transform transform, String location) {
        double width = length(element, "width");
        double height = length(element, "height");
        if (width <= 0 || height <= 0) {
            return;
        }
        // A missing radius takes the other one; both are capped at half the side.
        String rxText = element.getAttribute("rx");
        String ryText = element.getAttribute("ry");
        // If only one radius is given, the other copies it, and both are then capped. For example,
        // rx="4" on a 6-wide rect gives ry 4, and rx is capped to 3.
        double rx = rxText.isBlank() ? (ryText.isBlank() ? 0 : length(ryText)) : length(rxText);
        double ry = ryText.isBlank() ? rx : length(ryText);
        shape(PathData.rect(length(element, "x"), length(element, "y"), width, height,
                Math.min(rx, width / 2), Math.min(ry, height / 2)), style, transform, location);
    }

    private void shape(PathData path, SvgStyle style, Transform transform, String location) {
        // Paths that come out empty are not added as items.
        if (!path.isEmpty()) {
            items.add(new SvgDocument.Shape(transform, style, path, location));
        }
    }

    private void text(Element element, SvgStyle style, Transform transform, String location) {
        List<SvgDocument.Run> runs = new ArrayList<>();
        boolean first = true;
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
                // The text element's own position applies to its first run only.
                addRun(runs, node.getNodeValue(), first ? element : null, style);
                // first stays true only while leading text nodes turn out to be whitespace and are
                // dropped, so the position passes to the first run that is kept.
                first = first && runs.isEmpty();
            } else if (node instanceof Element child) {
                if (!"tspan".equals(name(child))) {
                    throw new SvgException(SvgException.Kind.UNSUPPORTED,
                            "SVG element '" + name(child) + "' is not supported inside text at " + location);
                }
                SvgStyle spanStyle = style(child, style.child());
                if (!spanStyle.displayNone()) {
                    // A tspan with any position attribute of its own uses it; otherwise the first
                    // tspan takes the text element's position.
                    boolean own = child.hasAttribute("x") || child.hasAttribute("y")
                            || child.hasAttribute("dx") || child.hasAttribute("dy");
                    addRun(runs, child.getTextContent(), first && !own ? element : child, spanStyle);
                }
                // After any tspan, even a hidden one, later runs no longer get the text element's
                // position.
                first = false;
            }
        }
        if (!runs.isEmpty()) {
            items.add(new SvgDocument.Text(transform, style, runs, location));
        }
    }

    private void addRun(List<SvgDocument.Run> runs, String raw, Element positioned, SvgStyle style) {
        // Runs of whitespace collapse to one space; leading space is stripped only from the first
        // run of a text.
        String text = raw.replaceAll("\\s+", " ");
        if (runs.isEmpty()) {
            text = text.stripLeading();
        }
        // Empty text is always dropped. Whitespace-only text is dropped unless it carries a
        // position, which keeps a positioned space as its own run.
        if (text.isEmpty() || text.isBlank() && positioned == null) {
            return;
        }
        // The collapsed length is what counts against the document-wide text limit.
        textChars += text.length();
        if (textChars > SvgLimits.MAX_TEXT_CHARS) {
            throw new SvgException(SvgException.Kind.TOO_COMPLEX, "SVG text exceeds " + SvgLimits.MAX_TEXT_CHARS + " characters");
        }
        runs.add(new SvgDocument.Run(text,
                positioned == null ? null : firstOf(positioned, "x"),
                positioned == null ? null : firstOf(positioned, "y"),
                positioned == null ? 0 : orZero(firstOf(positioned, "dx")),
                positioned == null ? 0 : orZero(firstOf(positioned, "dy")),
                style));
    }

    private Double firstOf(Element element, String attribute) {
        String value = element.getAttribute(attribute).strip();
        if (value.isEmpty()) {
            return null;
        }
        // Only the first value of a list is used, so x="10 20 30" places the run at 10.
        return length(SEPARATORS.split(value)[0]);
    }

    private static double orZero(Double value) {
        return value == null ? 0 : value;
    }

    /** Presentation attributes first, then the style attribute, which wins. */
    private SvgStyle style(Element element, SvgStyle style) {
        for (String property : SvgStyle.PROPERTIES) {
            if (element.hasAttribute(property)) {
                style.apply(property, element.getAttribute(property), this::length);
            }
        }
        // Splitting on ';' means empty pieces, such as after a trailing semicolon, are skipped.
        // The property name is lower-cased while the value is passed unstripped, and a non-blank
        // piece without a colon is an error.
        for (String declaration : element.getAttribute("style").split(";")) {
            int colon = declaration.indexOf(':');
            if (colon > 0) {
                style.apply(declaration.substring(0, colon).strip().toLowerCase(Locale.ROOT),
                        declaration.substring(colon + 1), this::length);
            } else if (!declaration.isBlank()) {
                throw unsupported("style declaration '" + declaration.strip() + "'");
            }
        }
        return style;
    }

    private Transform transform(Element element, Transform parent) {
        String text = element.getAttribute("transform").strip();
        if (text.isEmpty()) {
            return parent;
        }
        Transform result = parent;
        Matcher matcher = TRANSFORM.matcher(text);
        int end = 0;
        // Each step multiplies onto the right. So "translate(10) scale(2)" scales points first and
        // then translates them: (1,0) becomes (12,0).
        while (matcher.find() && matcher.start() == end) {
            end = matcher.end();
            double[] v = checked(numbers(matcher.group(2)));
            Transform step = switch (matcher.group(1)) {
                case "matrix" -> v.length == 6 ? new Transform(v[0], v[1], v[2], v[3], v[4], v[5]) : null;
                // translate with one value leaves y at 0; scale with one value scales both axes
                // equally.
                case "translate" -> v.length == 1 || v.length == 2 ? Transform.translate(v[0], v.length == 2 ? v[1] : 0) : null;
                case "scale" -> v.length == 1 || v.length == 2 ? Transform.scale(v[0], v.length == 2 ? v[1] : v[0]) : null;
                case "rotate" -> v.length == 1 ? Transform.rotate(v[0])
                        : v.length == 3 ? Transform.translate(v[1], v[2]).times(Transform.rotate(v[0])).times(Transform.translate(-v[1], -v[2]))
                        : null;
                case "skewX" -> v.length == 1 ? Transform.skewX(v[0]) : null;
                case "skewY" -> v.length == 1 ? Transform.skewY(v[0]) : null;
                default -> null;
            };
            if (step == null) {
                throw unsupported("transform " + matcher.group());
            }
            result = result.times(step);
        }
        // Any leftover text, such as an unknown function or junk between matches, stops the loop
        // early and is rejected here.
        if (end != text.length()) {
            throw unsupported("transform '" + text + "'");
        }
        return result;
    }

    private double length(Element element, String attribute) {
        String value = element.getAttribute(attribute);
        // A missing or blank attribute reads as 0.
        return value.isBlank() ? 0 : length(value);
    }

    /** A number with an optional px unit (user units), range-checked. */
    private double length(String value) {
        Matcher matcher = LENGTH.matcher(value.strip());
        if (!matcher.matches()) {
            throw unsupported("length '" + value.strip() + "'");
        }
        return number(Double.parseDouble(matcher.group(1)));
    }

    private double number(double value) {
        // NaN and the infinities that Double.parseDouble accepts fail here, along with any
        // magnitude past MAX_NUMBER.
        if (!Double.isFinite(value) || Math.abs(value) > SvgLimits.MAX_NUMBER) {
            throw new SvgException(SvgException.Kind.OUT_OF_RANGE, "SVG number " + value + " exceeds 1e7");
        }
        return value;
    }

    private double[] checked(double[] values) {
        for (double value : values) {
            number(value);
        }
        return values;
    }

    private void pathItem() {
        // One counter covers the commands of every path in the document.
        if (++pathItems > SvgLimits.MAX_PATH_ITEMS) {
            throw new SvgException(SvgException.Kind.TOO_COMPLEX, "SVG paths exceed " + SvgLimits.MAX_PATH_ITEMS + " commands");
        }
    }

    /**
     * Numbers may be separated by spaces and/or commas; blank text gives an empty array. Values
     * are not range-checked here, so callers wrap the result in checked().
     */
    private static double[] numbers(String text) {
        String stripped = text.strip();
        if (stripped.isEmpty()) {
            return new double[0];
        }
        String[] parts = SEPARATORS.split(stripped);
        double[] values = new double[parts.length];
        for (int i = 0; i < parts.length; i++) {
            try {
                values[i] = Double.parseDouble(parts[i]);
            } catch (NumberFormatException e) {
                throw unsupported("number '" + parts[i] + "'");
            }
        }
        return values;
    }

    private static String name(Element element) {
        // The tag name is used when the DOM gives no local name.
        String local = element.getLocalName() != null ? element.getLocalName() : element.getTagName();
        String ns = element.getNamespaceURI();
        if (ns != null && !ns.equals(SVG_NS)) {
            throw new SvgException(SvgException.Kind.UNSUPPORTED, "Element '" + local + "' is outside the SVG namespace");
        }
        return local;
    }

    /**
     * The exception is returned, not thrown, so callers can write throw unsupported(...) inside
     * switch expressions.
     */
    private static SvgException unsupported(String what) {
        return new SvgException(SvgException.Kind.UNSUPPORTED, "Unsupported SVG " + what);
    }
}
