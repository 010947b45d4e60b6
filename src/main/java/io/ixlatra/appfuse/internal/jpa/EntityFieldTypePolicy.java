/*
 * Checks one reflected entity field against column-mapping rules and returns a readable message
 * for each rule it breaks. The public entry point, violations, skips static and @Transient fields,
 * then runs independent checks on the field's Java type, its JPA and Hibernate annotations and its
 * name; each failing check adds its own message, so one field can collect several. isForbiddenType
 * holds the list of rejected Java types. The class keeps no state and cannot be instantiated.
 */
package io.ixlatra.appfuse.internal.jpa;

import jakarta.persistence.Column;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;
import jakarta.persistence.Transient;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Types;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import org.hibernate.annotations.JdbcTypeCode;

/**
 * The field-level column mapping rules for entity fields.
 */
public final class EntityFieldTypePolicy {

    private static final int LEGACY_LARGE_COLUMN_LENGTH = 1_000_000_000;

    /**
     * Matched against the lower-cased field name as a substring, e.g. a double named unitPrice
     * becomes unitprice and matches through price.
     */
    private static final Pattern MONEY_FIELD_NAME =
            Pattern.compile(".*(?:amount|price|cost|total|subtotal|tax|balance|fee|charge).*");

    private EntityFieldTypePolicy() {
    }

    /** Returns the violations for {@code field}, or an empty list if it complies. */
    public static List<String> violations(Field field) {
        // Static and @Transient fields are not mapped to columns, so no rule applies to them.
        if (Modifier.isStatic(field.getModifiers())
                || field.isAnnotationPresent(Transient.class)) {
            return List.of();
        }

        List<String> violations = new ArrayList<>();
        Class<?> type = field.getType();

        if (isForbiddenType(type)) {
            violations.add("uses forbidden type " + type.getTypeName());
        }
        if (field.isAnnotationPresent(Lob.class)) {
            violations.add("uses @Lob");
        }

        JdbcTypeCode jdbcType = field.getAnnotation(JdbcTypeCode.class);
        // SqlTypes.JSON
        if (jdbcType != null && jdbcType.value() == 3001) {
            violations.add("uses native JSON mapping");
        }

        if (type.isEnum()) {
            Enumerated enumerated = field.getAnnotation(Enumerated.class);
            // A missing @Enumerated is flagged too, since JPA then defaults to ORDINAL.
            if (enumerated == null || enumerated.value() != EnumType.STRING) {
                violations.add("maps enum as ORDINAL; use @Enumerated(EnumType.STRING)");
            }
        }

        Column column = field.getAnnotation(Column.class);
        if (column != null) {
            // Blank is the annotation's default, so only an explicitly written definition is
            // flagged.
            if (!column.columnDefinition().isBlank()) {
                violations.add("uses non-portable columnDefinition");
            }
            if (column.length() == LEGACY_LARGE_COLUMN_LENGTH) {
                violations.add("uses legacy large-column magic length; use Length.LONG32");
            }
        }

        GeneratedValue generatedValue = field.getAnnotation(GeneratedValue.class);
        // Only a field whose declared type is exactly UUID passes, e.g. a String id with
        // GenerationType.UUID is flagged.
        if (generatedValue != null
                && generatedValue.strategy() == GenerationType.UUID
                && type != UUID.class) {
            violations.add("uses GenerationType.UUID with a non-UUID Java type");
        }

        if (field.isAnnotationPresent(Id.class) && type == UUID.class) {
            if (jdbcType == null || jdbcType.value() != Types.VARCHAR) {
                violations.add(
                        "maps UUID primary key without @JdbcTypeCode(SqlTypes.VARCHAR)"
                );
            }
            // An absent @Column and a @Column left at its default length of 255 both fail this
            // check.
            if (column == null || column.length() != 36) {
                violations.add("maps UUID primary key without @Column(length = 36)");
            }
        }

        // Both primitive and boxed float and double count; BigDecimal and integer types never
        // trigger this rule.
        if ((type == float.class || type == Float.class
                || type == double.class || type == Double.class)
                && MONEY_FIELD_NAME.matcher(field.getName().toLowerCase(Locale.ROOT)).matches()) {
            violations.add("uses floating-point type for a likely monetary field; use BigDecimal");
        }

        // The result is unmodifiable, whether or not any violations were found.
        return List.copyOf(violations);
    }

    /**
     * The java.time types are compared exactly, while Date, Calendar, Blob and Clob also reject
     * subclasses such as java.sql.Timestamp; only the boxed Byte[] is listed, so primitive byte[]
     * passes.
     */
    private static boolean isForbiddenType(Class<?> type) {
        return type == LocalDateTime.class
                || type == OffsetDateTime.class
                || type == ZonedDateTime.class
                || Date.class.isAssignableFrom(type)
                || Calendar.class.isAssignableFrom(type)
                || Blob.class.isAssignableFrom(type)
                || Clob.class.isAssignableFrom(type)
                || type == Byte[].class
                || type == Character.class
                || type == Character[].class
                || type == char[].class;
    }
}
