/*
 * Checks that InlineFormat.extend adds the formatting of one jsoup-parsed HTML element to the
 * format inherited from its parent, and how style colors are read.
 */
package io.ixlatra.appfuse.internal.html;

import static org.assertj.core.api.Assertions.assertThat;

import java.awt.Color;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.junit.jupiter.api.Test;

class InlineFormatTest {

    private static Element first(String html) {
        return Jsoup.parseBodyFragment(html).body().child(0);
    }

    @Test
    void elementsAddTheirFormattingToTheInheritedOne() {
        InlineFormat bold = InlineFormat.none().extend(first("<b>x</b>"));
        assertThat(bold.bold()).isTrue();
        InlineFormat all = bold.extend(first("<i>x</i>")).extend(first("<u>x</u>")).extend(first("<s>x</s>"))
                .extend(first("<sup>x</sup>")).extend(first("<sub>x</sub>"));
        // All six flags accumulate across the chain while the color stays null.
        assertThat(all).isEqualTo(new InlineFormat(true, true, true, true, true, true, null));
        // Only color is read from the style, not background-color; rgb() values and three-digit
        // hex such as #f0a, which expands to ff00aa, are accepted, while a named color leaves the
        // format empty.
        assertThat(InlineFormat.none().extend(first("<span style=\"background-color:#000; color: rgb(0, 128, 255)\">x</span>")).color())
                .isEqualTo(new Color(0, 128, 255));
        assertThat(InlineFormat.none().extend(first("<span style=\"color:#f0a\">x</span>")).color()).isEqualTo(new Color(0xff00aa));
        InlineFormat red = InlineFormat.none().extend(first("<span style=\"color:red\">x</span>"));
        assertThat(red.isNone()).isTrue();
    }
}
