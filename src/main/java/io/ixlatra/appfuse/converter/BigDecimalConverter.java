package io.ixlatra.appfuse.converter;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Converts to BigDecimal. Both null and the empty string give null.
 */
public class BigDecimalConverter implements Converter<BigDecimal> {

  public BigDecimalConverter() {
    // Empty
  }

  @Override
  public BigDecimal convert(Object value) throws ConversionException {
    if (value == null) {
      return null;
    }

    if (value instanceof BigDecimal bigDecimal) {
      return bigDecimal;
    }
    if (value instanceof BigInteger bigInteger) {
      return new BigDecimal(bigInteger);
    }
    // Goes through the decimal text, so 0.1d becomes 0.1 rather than its binary expansion.
    if (value instanceof Number number) {
      return toBigDecimal(number.toString());
    }
    if (value instanceof String string) {
      if (string.isEmpty()) {
        return null;
      }
      return toBigDecimal(string);
    }

    throw new ConversionException(
        "BigDecimalConverter cannot handle type: " + value.getClass().getName());
  }

  private BigDecimal toBigDecimal(String value) throws ConversionException {
    try {
      return new BigDecimal(value);
    } catch (NumberFormatException e) {
      throw new ConversionException("Cannot convert String '" + value + "' to BigDecimal", e);
    }
  }
}
