/*
 * Checks that FixedWidthWriter pads each field to its width with the pad character and alignment,
 * and truncates overflowing values. Headers, lists and record components are all written as fields
 * in order.
 */
package io.ixlatra.appfuse.csv;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

class FixedWidthWriterTest {

    public record Item(int id, String name) {
    }

    @Test
    void writesHeadersAndRecordsPaddedToTheirWidths() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (FixedWidthWriter writer = FixedWidthWriterBuilder.of(out)
                .withFieldLengths(4, 6)
                .padChar('.')
                .withAlignment(FixedWidthWriterSettings.Alignment.RIGHT)
                .lineSeparator("\n")
                .truncateOnOverflow(true)
                .build()) {
            writer.writeHeaders("id", "name");
            writer.write(List.of(7, "Ann"));
            writer.write(List.of(12345, "Bartholomew"));
            writer.write(new Item(9, "Cy"));
        }

        // Widths 4 and 6, right-aligned with '.': 7 becomes "...7", 12345 is cut to "1234",
        // "Bartholomew" to "Bartho", and the record gives "...9" and "....Cy".
        assertThat(out.toString(StandardCharsets.UTF_8))
                .isEqualTo("..id..name\n...7...Ann\n1234Bartho\n...9....Cy\n");
    }
}
