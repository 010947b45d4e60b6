/*
 * Defines a row of values read by position or by column name. Implementations supply size, the
 * value list, positional access and indexOf. Each by-name default resolves the name with indexOf
 * and delegates to the positional variant. The typed getters convert the raw value through a
 * Converters instance shared by all implementations, except LocalDateTime, which has its own
 * converter.
 */
package io.ixlatra.appfuse.record;

import io.ixlatra.appfuse.converter.Converters;
import io.ixlatra.appfuse.converter.LocalDateTimeConverter;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;

/**
 * A row of values, accessible by index or name, with conversion to common Java types.
 */
public interface Record {
    /**
     * Interface fields are implicitly public static final, so this single instance serves every
     * Record implementation and every thread.
     */
    Converters converters = new Converters();
    /**
     * LocalDateTime conversion bypasses the Converters instance and goes through this converter
     * instead.
     */
    LocalDateTimeConverter localDateTimeConverter = new LocalDateTimeConverter();

    int size();

    List<?> getValues();

    Object getValue(int index);

    <S> S getValue(int index, Class<S> clazz);

    /**
     * A negative index from indexOf means the name is unknown, and the result is then null.
     */
    default Object getValue(String name) {
        int index = indexOf(name);
        return (index >= 0) ? getValue(indexOf(name)) : null;
    }

    int indexOf(String name);

    default String getAsString(int index) {
        return converters.convert(getValue(index), String.class);
    }

    /**
     * The index from indexOf is passed on unchecked, so a missing name is handled however the
     * implementation's getValue(int) treats a negative index; the by-name typed getters below work
     * the same way.
     */
    default String getAsString(String name) {
        return getAsString(indexOf(name));
    }

    default Integer getAsInteger(int index) {
        return converters.convert(getValue(index), Integer.class);
    }

    default Integer getAsInteger(String name) {
        return getAsInteger(indexOf(name));
    }

    default Long getAsLong(int index) {
        return converters.convert(getValue(index), Long.class);
    }

    default Long getAsLong(String name) {
        return getAsLong(indexOf(name));
    }

    default Float getAsFloat(int index) {
        return converters.convert(getValue(index), Float.class);
    }

    default Float getAsFloat(String name) {
        return getAsFloat(indexOf(name));
    }

    default Double getAsDouble(int index) {
        return converters.convert(getValue(index), Double.class);
    }

    default Double getAsDouble(String name) {
        return getAsDouble(indexOf(name));
    }

    default Boolean getAsBoolean(int index) {
        return converters.convert(getValue(index), Boolean.class);
    }

    default Boolean getAsBoolean(String name) {
        return getAsBoolean(indexOf(name));
    }

    default BigInteger getAsBigInteger(int index) {
        return converters.convert(getValue(index), BigInteger.class);
    }

    default BigInteger getAsBigInteger(String name) {
        return getAsBigInteger(indexOf(name));
    }

    default BigDecimal getAsBigDecimal(int index) {
        return converters.convert(getValue(index), BigDecimal.class);
    }

    default BigDecimal getAsBigDecimal(String name) {
        return getAsBigDecimal(indexOf(name));
    }

    default Date getAsDate(int index) {
        return converters.convert(getValue(index), Date.class);
    }

    default Date getAsDate(String name) {
        return getAsDate(indexOf(name));
    }

    default LocalDateTime getAsLocalDateTime(int index) {
        return localDateTimeConverter.convert(getValue(index));
    }

    default LocalDateTime getAsLocalDateTime(String name) {
        return getAsLocalDateTime(indexOf(name));
    }

    /**
     * True when every value is null or a whitespace-only string, e.g. [null, "  "]; [null, 0] is
     * not empty. A row with no values counts as empty, because allMatch on an empty stream is
     * true.
     */
    default boolean isEmpty() {
        return getValues().stream()
                .allMatch(v -> v == null || (v instanceof String s && s.trim().isEmpty()));
    }
}
