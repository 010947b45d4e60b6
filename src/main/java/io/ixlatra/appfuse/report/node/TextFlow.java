/*
 * Holds immutable line-breaking and white-space settings, checked on construction so that every
 * instance has non-null modes, a non-negative tab size and, when one is set, a finite positive tab
 * stop. normal() gives the default set. Each with method copies it with one change, and the copy
 * goes through the same checks.
 */
package io.ixlatra.appfuse.report.node;

import io.ixlatra.appfuse.measure.Length;

import java.util.Objects;

/** Line-breaking and white-space settings for text. */
public record TextFlow(
        TextFlow.WhiteSpace whiteSpace,
        TextFlow.OverflowWrap overflowWrap,
        int tabSize,
        Length tabStop,
        boolean avoidLineStart,
        boolean avoidLineEnd,
        boolean hangingPunctuation,
        boolean trailingEmptyLine) {
    public enum WhiteSpace { COLLAPSE, PRE_WRAP }
    public enum OverflowWrap { NORMAL, ANYWHERE }
    /**
     * Runs on every constructor call, so the with methods are validated too; a tab size of zero is
     * allowed.
     */
    public TextFlow {
        Objects.requireNonNull(whiteSpace, "whiteSpace");
        Objects.requireNonNull(overflowWrap, "overflowWrap");
        if (tabSize < 0) throw new IllegalArgumentException("Tab size must be non-negative");
        // A null tab stop skips the check; otherwise its point value must be finite and above
        // zero, so a stop of 0 or NaN points throws.
        if (tabStop != null && (!Double.isFinite(tabStop.toPoint()) || tabStop.toPoint() <= 0)) {
            throw new IllegalArgumentException("Tab stop must be finite and positive");
        }
    }
    /**
     * Collapses white space, lets long words break anywhere, uses tab size 4 with no tab stop,
     * sets both avoid flags to true, and turns off hanging punctuation and the trailing empty
     * line.
     */
    public static TextFlow normal() {
        return new TextFlow(WhiteSpace.COLLAPSE, OverflowWrap.ANYWHERE, 4, null, true, true, false, false);
    }
    public static TextFlow preWrap() { return normal().withWhiteSpace(WhiteSpace.PRE_WRAP); }
    public TextFlow withWhiteSpace(WhiteSpace value) { return new TextFlow(value, overflowWrap, tabSize, tabStop, avoidLineStart, avoidLineEnd, hangingPunctuation, trailingEmptyLine); }
    public TextFlow withOverflowWrap(OverflowWrap value) { return new TextFlow(whiteSpace, value, tabSize, tabStop, avoidLineStart, avoidLineEnd, hangingPunctuation, trailingEmptyLine); }
    /**
     * Also clears tabStop to null, so setting a tab size after a tab stop drops the stop;
     * withTabStop, in contrast, keeps tabSize.
     */
    public TextFlow withTabSize(int value) { return new TextFlow(whiteSpace, overflowWrap, value, null, avoidLineStart, avoidLineEnd, hangingPunctuation, trailingEmptyLine); }
    public TextFlow withTabStop(Length value) { return new TextFlow(whiteSpace, overflowWrap, tabSize, value, avoidLineStart, avoidLineEnd, hangingPunctuation, trailingEmptyLine); }
    public TextFlow withAvoidLineStart(boolean value) { return new TextFlow(whiteSpace, overflowWrap, tabSize, tabStop, value, avoidLineEnd, hangingPunctuation, trailingEmptyLine); }
    public TextFlow withAvoidLineEnd(boolean value) { return new TextFlow(whiteSpace, overflowWrap, tabSize, tabStop, avoidLineStart, value, hangingPunctuation, trailingEmptyLine); }
    public TextFlow withHangingPunctuation(boolean value) { return new TextFlow(whiteSpace, overflowWrap, tabSize, tabStop, avoidLineStart, avoidLineEnd, value, trailingEmptyLine); }
    public TextFlow withTrailingEmptyLine(boolean value) { return new TextFlow(whiteSpace, overflowWrap, tabSize, tabStop, avoidLineStart, avoidLineEnd, hangingPunctuation, value); }
}
