/*
 * Maps target classes to converters and routes values through them. convert returns null for null,
 * passes through values already of the target type, maps an empty string to null, matches enum
 * constants by name ignoring case, and only then consults the registry. The constructor fills it
 * with built-in entries in boxed and primitive forms, and register can add or replace entries
 * later.
 */
package io.ixlatra.appfuse.converter;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Converters {

  /**
   * A ConcurrentHashMap, so register and lookup may run from several threads; each key maps to a
   * converter producing that key's type.
   */
  private final Map<Class<?>, Converter<?>> registry = new ConcurrentHashMap<>();

  public Converters() {
    // Any value becomes its toString text, so Integer 5 becomes "5".
    register(String.class, String::valueOf);
    // The date converters hold a mutable formatter, so each conversion uses its own instance.
    register(Date.class, value -> new DateConverter().convert(value));
    register(Instant.class, new InstantConverter());
    register(ZonedDateTime.class, value -> new ZonedDateTimeConverter().convert(value));
    register(LocalDateTime.class, value -> new LocalDateTimeConverter().convert(value));
    register(LocalDate.class, value -> new LocalDateConverter().convert(value));
    register(byte[].class, new BytesConverter());
    register(Integer.class, new IntegerConverter());
    // Primitive keys are needed because int.class.isInstance never matches a boxed Integer, so
    // such targets always reach the registry.
    register(int.class, new IntegerConverter());
    register(Long.class, new LongConverter());
    register(long.class, new LongConverter());
    register(BigInteger.class, new BigIntegerConverter());
    register(Float.class, new FloatConverter());
    register(float.class, new FloatConverter());
    register(Double.class, new DoubleConverter());
    register(double.class, new DoubleConverter());
    register(BigDecimal.class, new BigDecimalConverter());
    register(Boolean.class, new BooleanConverter());
    register(boolean.class, new BooleanConverter());
    register(Byte.class, new ByteConverter());
    register(byte.class, new ByteConverter());
    register(Short.class, new ShortConverter());
    register(short.class, new ShortConverter());
    register(Character.class, new CharConverter());
    register(char.class, new CharConverter());
  }

  /**
   * put replaces any converter already stored for the same class.
   */
  public <T> void register(Class<T> targetType, Converter<T> converter) {
    registry.put(targetType, converter);
  }

  /**
   * Returns null when nothing is registered; the unchecked cast relies on register pairing each
   * key with a matching converter.
   */
  public <T> Converter<T> lookup(Class<T> targetType) {
    @SuppressWarnings("unchecked")
    Converter<T> converter = (Converter<T>) registry.get(targetType);
    return converter;
  }

  public <T> T convert(Object value, Class<T> targetType) {
    if (value == null) return null;

    if (targetType.isInstance(value)) {
      return targetType.cast(value);
    }

    // An empty string is treated as null for non-string types.
    if (value instanceof String string && string.isEmpty()) {
      return null;
    }

    // The first constant whose name equals the text ignoring case wins; no match throws
    // IllegalArgumentException, not ConversionException.
    if (targetType.isEnum() && value instanceof String) {
      for (Object constant : targetType.getEnumConstants()) {
        if (((Enum<?>) constant).name().equalsIgnoreCase((String) value)) {
          return targetType.cast(constant);
        }
      }
      throw new IllegalArgumentException(
          "No enum constant " + targetType.getCanonicalName() + "." + value);
    }

    Converter<T> converter = lookup(targetType);
    if (converter == null) {
      throw new ConversionException("No converter found for target type: " + targetType.getName());
    }
    // A ConversionException from the converter reaches the caller unwrapped.
    return converter.convert(value);
  }
}
