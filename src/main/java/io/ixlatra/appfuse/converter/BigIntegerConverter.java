package io.ixlatra.appfuse.converter;

import java.math.BigInteger;

/**
 * Converts to BigInteger. Both null and the empty string give null.
 */
public class BigIntegerConverter implements Converter<BigInteger> {

  public BigIntegerConverter() {
    // Empty
  }

  @Override
  public BigInteger convert(Object value) throws ConversionException {
    if (value == null) {
      return null;
    }

    if (value instanceof BigInteger bigInteger) {
      return bigInteger;
    }
    if (value instanceof Number number) {
      return toBigInteger(number);
    }
    if (value instanceof String string) {
      if (string.isEmpty()) {
        return null;
      }
      return toBigInteger(string);
    }

    throw new ConversionException(
        "BigIntegerConverter cannot handle type: " + value.getClass().getName());
  }

  /**
   * Goes through the decimal text, so a Long keeps every digit: Long.MAX_VALUE becomes
   * 9223372036854775807 exactly, and a Double such as 2.0 becomes 2 (a fraction is dropped).
   * BigDecimalConverter reads that text and raises ConversionException for NaN or infinity.
   */
  private BigInteger toBigInteger(Number value) throws ConversionException {
    return new BigDecimalConverter().convert(value).toBigInteger();
  }

  /**
   * Only a plain signed integer parses. Text such as " 12" or "1.0" is rethrown as
   * ConversionException.
   */
  private BigInteger toBigInteger(String value) throws ConversionException {
    try {
      return new BigInteger(value);
    } catch (NumberFormatException e) {
      throw new ConversionException("Cannot convert String '" + value + "' to BigInteger", e);
    }
  }
}
