/*
 * Defines an inline run of text whose content is required and whose style may be null, with
 * factories for plain and bold runs.
 */
package io.ixlatra.appfuse.report.node;

import java.util.Objects;

/** A run of inline text with an optional style. */
public record Text(String content, TextStyle style) implements Inline {
    /**
     * Rejects null content at construction; the style may stay null and then inherits.
     */
    public Text { Objects.requireNonNull(content, "content"); }
    public static Text of(String content) { return new Text(content, null); }
    public static Text of(String content, TextStyle style) { return new Text(content, style); }
    /**
     * Starts from the all-null inherited style, so only the weight is set.
     */
    public static Text bold(String content) { return new Text(content, TextStyle.inherit().withWeight(FontWeight.BOLD)); }
}
