package io.ixlatra.appfuse.internal.html;

import java.awt.Color;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.nodes.Element;

/**
 * Inline character formatting carried through an HTML subtree while walking it.
 *
 * <p>Immutable. {@link #extend(Element)} derives a child-scoped format from the
 * formatting element currently being traversed, so nested emphasis elements
 * accumulate their flags. A {@code style="color:..."} declaration on any element
 * overrides the inherited color.</p>
 */
public record InlineFormat(
        boolean bold,
        boolean italic,
        boolean underline,
        boolean strike,
        boolean superscript,
        boolean subscript,
        Color color
) {

    /**
     * Only a whole value matches, and each channel allows 1 to 3 digits, so up to 999 gets through
     * here. Anything after a fourth comma is accepted and discarded.
     */
    private static final Pattern RGB_FUNCTION = Pattern.compile(
            "rgba?\\(\\s*(\\d{1,3})\\s*,\\s*(\\d{1,3})\\s*,\\s*(\\d{1,3})\\s*(?:,[^)]*)?\\)",
            Pattern.CASE_INSENSITIVE
    );
    /**
     * The leading '#' is optional, so a bare "f0a" or "ff00aa" is also taken. Only 3- or 6-digit
     * forms match; 4- and 8-digit forms yield no color.
     */
    private static final Pattern HEX = Pattern.compile("#?([0-9a-fA-F]{3}|[0-9a-fA-F]{6})");

    public static InlineFormat none() {
        return new InlineFormat(false, false, false, false, false, false, null);
    }

    public boolean isNone() {
        // Record equality compares every component, so any flag or any non-null color makes this
        // false.
        return none().equals(this);
    }

    /** Derives the format in force within {@code element}'s subtree. */
    public InlineFormat extend(Element element) {
        boolean nextBold = bold;
        boolean nextItalic = italic;
        boolean nextUnderline = underline;
        boolean nextStrike = strike;
        boolean nextSuperscript = superscript;
        boolean nextSubscript = subscript;
        Color nextColor = color;
        // normalName() is lower-cased, so "<B>" and "<b>" are treated alike.
        switch (element.normalName()) {
            case "strong", "b" -> nextBold = true;
            case "em", "i" -> nextItalic = true;
            case "u" -> nextUnderline = true;
            case "s", "del", "strike" -> nextStrike = true;
            case "sup" -> nextSuperscript = true;
            case "sub" -> nextSubscript = true;
            default -> {
                // Other elements can only contribute a declared color.
            }
        }
        // An element with no style attribute declares no color, so the inherited color is kept.
        Color declared = parseTextColor(element.attr("style"));
        return new InlineFormat(
                nextBold,
                nextItalic,
                nextUnderline,
                nextStrike,
                nextSuperscript,
                nextSubscript,
                declared != null ? declared : nextColor
        );
    }

    private static Color parseTextColor(String style) {
        Color color = null;
        // Later declarations win, as in CSS.
        for (String declaration : style.split(";")) {
            int colon = declaration.indexOf(':');
            // The whole property name must equal "color", ignoring case and surrounding spaces, so
            // "background-color" is skipped.
            if (colon < 0 || !declaration.substring(0, colon).trim().equalsIgnoreCase("color")) {
                continue;
            }
            // An unparseable value leaves any earlier valid color in place rather than clearing
            // it.
            Color parsed = parseValue(declaration.substring(colon + 1).trim());
            if (parsed != null) {
                color = parsed;
            }
        }
        return color;
    }

    private static Color parseValue(String value) {
        // rgb() and rgba() are both accepted; an alpha term is ignored.
        Matcher rgb = RGB_FUNCTION.matcher(value);
        if (rgb.matches()) {
            try {
                return new Color(
                        Integer.parseInt(rgb.group(1)),
                        Integer.parseInt(rgb.group(2)),
                        Integer.parseInt(rgb.group(3))
                );
            } catch (IllegalArgumentException e) {
                // A channel above 255, e.g. rgb(300, 0, 0), makes Color throw, and the declaration
                // is ignored.
                return null;
            }
        }

        Matcher hex = HEX.matcher(value);
        if (!hex.matches()) {
            return null;
        }
        String digits = hex.group(1);
        // Shorthand doubles each digit, e.g. "f0a" becomes "ff00aa".
        if (digits.length() == 3) {
            StringBuilder expanded = new StringBuilder(6);
            for (int i = 0; i < 3; i++) {
                expanded.append(digits.charAt(i)).append(digits.charAt(i));
            }
            digits = expanded.toString();
        }
        // Six hex digits fit in 24 bits, so parseInt cannot overflow, and the color is always
        // opaque.
        return new Color(Integer.parseInt(digits, 16));
    }
}
