/*
 * Checks that serial numbers are built from a prefix, an optional date part and a number from the
 * supplied sequence source, zero-padded to the context's sequence length.
 */
package io.ixlatra.appfuse.serial;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.LocalDate;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class SerialNumberGeneratorTest {

    @Test
    void generatesPrefixedAndDatedSerials() {
        AtomicInteger seq = new AtomicInteger();
        // The two calls below share one counter, so the first gets 1 padded to four digits
        // (INV0001) and the second gets 2 padded to three (PO002).
        SerialNumberGenerator prefixed = SerialNumberGenerator.withPrefix(seq::incrementAndGet);
        assertThat(prefixed.generate(SerialNumberContext.of("T1", "INV", 4))).isEqualTo("INV0001");
        assertThat(prefixed.generate(SerialNumberContext.builder().prefix("PO").sequenceLength(3).build())).isEqualTo("PO002");

        // The sequence source returns the length of the string it is given, so the expected 00012
        // is a length of 12 padded to five digits.
        SerialNumberGenerator dated = SerialNumberGenerator.withDate(prefix -> prefix.length());
        SerialNumberContext ctx = SerialNumberContext.builder().tenantCode("T1").entityType("ORD")
                .dateFormat("yyyyMMdd").sequenceLength(5).referenceDate(LocalDate.of(2024, 5, 6)).build();
        assertThat(dated.generate(ctx)).isEqualTo("T1-20240506-00012");
        assertThat(SerialNumberContext.ofDated("T1", "ORD", "yyMM", 2).datePart()).hasSize(4);
    }
}
