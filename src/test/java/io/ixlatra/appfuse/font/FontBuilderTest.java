/*
 * Checks that FontBuilder builds java.awt fonts from a logical family, a font file stream and a
 * plain family name, applying the given style and size and using size 12 when none is set.
 */
package io.ixlatra.appfuse.font;

import static org.assertj.core.api.Assertions.assertThat;

import java.awt.Font;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class FontBuilderTest {

    @Test
    void buildsLogicalAndFileFonts() throws Exception {
        Font serif = FontBuilder.newFont(FontFamily.SERIF).withStyle(Font.BOLD).ofSize(18).build();
        assertThat(serif.getFamily()).isEqualTo("Serif");
        assertThat(serif.isBold()).isTrue();
        assertThat(serif.getSize()).isEqualTo(18);

        // Reads a DejaVu TrueType file from a fixed system path, so the test needs that font
        // installed.
        try (InputStream in = Files.newInputStream(Path.of("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"))) {
            Font dejavu = FontBuilder.newFont(in).withStyle(Font.ITALIC).ofSize(10).build();
            assertThat(dejavu.getFamily()).isEqualTo("DejaVu Sans");
            assertThat(dejavu.isItalic()).isTrue();
        }
        assertThat(FontBuilder.newFont("Monospaced").build().getSize()).isEqualTo(12);
    }
}
