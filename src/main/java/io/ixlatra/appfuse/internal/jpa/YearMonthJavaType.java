/*
 * Maps java.time.YearMonth to a VARCHAR column holding its yyyy-MM text. Hibernate asks
 * getRecommendedJdbcType and getDefaultSqlLength for the column shape, then calls unwrap when
 * binding values and wrap when reading them back; both delegate to toString and fromString for the
 * text form. One shared INSTANCE serves every mapping.
 */
package io.ixlatra.appfuse.internal.jpa;

import java.sql.Types;
import java.time.YearMonth;
import java.time.format.DateTimeParseException;
import java.util.Comparator;

import org.hibernate.HibernateException;
import org.hibernate.dialect.Dialect;
import org.hibernate.type.descriptor.WrapperOptions;
import org.hibernate.type.descriptor.java.AbstractClassJavaType;
import org.hibernate.type.descriptor.java.ImmutableMutabilityPlan;
import org.hibernate.type.descriptor.jdbc.JdbcType;
import org.hibernate.type.descriptor.jdbc.JdbcTypeIndicators;

public final class YearMonthJavaType extends AbstractClassJavaType<YearMonth> {

    /**
     * Shared stateless instance.
     */
    public static final YearMonthJavaType INSTANCE = new YearMonthJavaType();

    private static final long LENGTH = 7L;

    private YearMonthJavaType() {
        // YearMonth is immutable, so values are never copied for dirty checking, and ordering uses
        // YearMonth's natural chronological order.
        super(YearMonth.class, ImmutableMutabilityPlan.instance(), Comparator.naturalOrder());
    }

    @Override
    public JdbcType getRecommendedJdbcType(JdbcTypeIndicators indicators) {
        return indicators.getJdbcType(Types.VARCHAR);
    }

    /** {@code yyyy-MM} is always seven characters long. */
    @Override
    public long getDefaultSqlLength(Dialect dialect, JdbcType jdbcType) {
        return LENGTH;
    }

    @Override
    public String toString(YearMonth value) {
        return value.toString();
    }

    @Override
    public YearMonth fromString(CharSequence string) {
        try {
            // Surrounding whitespace, as from a padded CHAR column, is stripped before parsing;
            // unparseable text becomes a HibernateException naming the raw value.
            return YearMonth.parse(string.toString().strip());
        } catch (DateTimeParseException e) {
            throw new HibernateException("Invalid YearMonth value: " + string, e);
        }
    }

    @Override
    public <X> X unwrap(YearMonth value, Class<X> type, WrapperOptions options) {
        if (value == null) {
            return null;
        }
        // This also matches CharSequence and Object requests, so those receive the yyyy-MM string
        // rather than the YearMonth itself.
        if (type.isAssignableFrom(String.class)) {
            return (X) toString(value);
        }
        if (type.isInstance(value)) {
            return (X) value;
        }
        throw unknownUnwrap(type);
    }

    @Override
    public <X> YearMonth wrap(X value, WrapperOptions options) {
        if (value == null) {
            return null;
        }
        if (value instanceof YearMonth yearMonth) {
            return yearMonth;
        }
        // Text from the database goes through fromString; any other type is rejected as an unknown
        // wrap.
        if (value instanceof CharSequence string) {
            return fromString(string);
        }
        throw unknownWrap(value.getClass());
    }
}
