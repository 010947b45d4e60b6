/*
 * Checks Converters, which converts a value to a requested target type, including primitives, big
 * numbers, Base64 data URIs and java.time types. It also covers single converters built with their
 * own pattern and zone. A second test checks that malformed text and unsupported targets raise
 * ConversionException.
 */
package io.ixlatra.appfuse.converter;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.util.Date;

import org.junit.jupiter.api.Test;

class ConvertersTest {

    private final Converters converters = new Converters();

    @Test
    void convertsTextAndNumbersToEveryRegisteredType() {
        assertThat(converters.convert(42, String.class)).isEqualTo("42");
        assertThat(converters.convert("7", Integer.class)).isEqualTo(7);
        // The fraction is truncated, 7.9 becomes 7, and a primitive target is accepted.
        assertThat(converters.convert(7.9d, int.class)).isEqualTo(7);
        assertThat(converters.convert("9000000000", Long.class)).isEqualTo(9_000_000_000L);
        assertThat(converters.convert("12345678901234567890", BigInteger.class)).isEqualTo(new BigInteger("12345678901234567890"));
        assertThat(converters.convert(2.0d, BigInteger.class)).isEqualTo(BigInteger.TWO);
        // The result equals new BigDecimal("0.1"), scale included, not the exact binary value of
        // the double.
        assertThat(converters.convert(0.1d, BigDecimal.class)).isEqualTo(new BigDecimal("0.1"));
        assertThat(converters.convert("1.5", Double.class)).isEqualTo(1.5d);
        assertThat(converters.convert("1.5", Float.class)).isEqualTo(1.5f);
        assertThat(converters.convert("12", Short.class)).isEqualTo((short) 12);
        assertThat(converters.convert("12", Byte.class)).isEqualTo((byte) 12);
        assertThat(converters.convert("x", Character.class)).isEqualTo('x');
        assertThat(converters.convert("true", Boolean.class)).isTrue();
        // The payload after the comma is Base64-decoded, giving the bytes the assertion lists.
        assertThat(converters.convert("data:text/plain;base64,QUI=", byte[].class)).containsExactly('A', 'B');
        assertThat(converters.convert("2024-03-01", LocalDate.class)).isEqualTo(LocalDate.of(2024, 3, 1));
        // For a date-only pattern the zone does not shift the parsed date.
        assertThat(new LocalDateConverter("yyyy-MM-dd", java.time.ZoneId.of("America/New_York")).convert("2024-03-01")).isEqualTo(LocalDate.of(2024, 3, 1));
        assertThat(new LocalDateTimeConverter("yyyy-MM-dd HH:mm:ss", java.time.ZoneOffset.UTC).convert("2024-03-01 10:15:30")).isEqualTo(LocalDateTime.of(2024, 3, 1, 10, 15, 30));
        assertThat(converters.convert("2024-03-01T10:15:30Z", Instant.class)).isEqualTo(Instant.parse("2024-03-01T10:15:30Z"));
        // Fractional seconds ".000" are accepted, and the instant matches the one without them.
        assertThat(converters.convert("2024-03-01T10:15:30.000Z", ZonedDateTime.class).toInstant()).isEqualTo(Instant.parse("2024-03-01T10:15:30Z"));
        assertThat(converters.convert(0L, Date.class)).isEqualTo(new Date(0));
        // Empty text converts to null rather than failing.
        assertThat(new IntegerConverter().convert("")).isNull();
        // A number converts to the character with that code point: 65 gives 'A'.
        assertThat(new CharConverter().convert(65)).isEqualTo('A');
    }

    @Test
    void badTextRaisesConversionException() {
        assertThatThrownBy(() -> converters.convert("abc", Integer.class)).isInstanceOf(ConversionException.class);
        // A comma decimal separator is rejected rather than read as 1.5.
        assertThatThrownBy(() -> new BigDecimalConverter().convert("1,5")).isInstanceOf(ConversionException.class);
        assertThatThrownBy(() -> new CharConverter().convert("ab")).isInstanceOf(ConversionException.class);
        // No converter targets Thread, so this also throws ConversionException.
        assertThatThrownBy(() -> converters.convert(new Object(), Thread.class)).isInstanceOf(ConversionException.class);
    }
}
