package io.ixlatra.appfuse.serial;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

/**
 * Context for serial number generation.
 * Immutable value object containing all parameters needed to generate a serial number.
 */
public final class SerialNumberContext {

    private final String tenantCode;
    private final String entityType;
    private final String prefix;
    private final String dateFormat;
    private final int sequenceLength;
    private final LocalDate referenceDate;

    private SerialNumberContext(Builder builder) {
        this.tenantCode = builder.tenantCode;
        this.entityType = builder.entityType;
        this.prefix = builder.prefix;
        this.dateFormat = builder.dateFormat;
        this.sequenceLength = builder.sequenceLength;
        // A missing reference date becomes today's date at build time. Since equals and hashCode
        // include it, two contexts built on different days with the same settings are not equal.
        this.referenceDate = builder.referenceDate != null ? builder.referenceDate : LocalDate.now();
    }

    /**
     * Creates a new builder for SerialNumberContext.
     *
     * @return a new Builder instance
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Creates a simple context with tenant code, prefix and sequence length.
     *
     * @param tenantCode the tenant code
     * @param prefix the serial number prefix
     * @param sequenceLength the sequence number length
     * @return the serial number context
     */
    public static SerialNumberContext of(String tenantCode, String prefix, int sequenceLength) {
        // No date format is set, so datePart() is empty and fullPrefix() holds at most the tenant
        // part.
        return builder()
                .tenantCode(tenantCode)
                .prefix(prefix)
                .sequenceLength(sequenceLength)
                .build();
    }

    /**
     * Creates a context with tenant, date, and sequence length for date-based serial numbers.
     *
     * @param tenantCode the tenant code
     * @param entityType the entity type
     * @param dateFormat the date format pattern
     * @param sequenceLength the sequence number length
     * @return the serial number context
     */
    public static SerialNumberContext ofDated(String tenantCode, String entityType, String dateFormat, int sequenceLength) {
        return builder()
                .tenantCode(tenantCode)
                .entityType(entityType)
                .dateFormat(dateFormat)
                .sequenceLength(sequenceLength)
                .build();
    }

    public String tenantCode() {
        return tenantCode;
    }

    public String entityType() {
        return entityType;
    }

    public String prefix() {
        return prefix;
    }

    public String dateFormat() {
        return dateFormat;
    }

    public int sequenceLength() {
        return sequenceLength;
    }

    public LocalDate referenceDate() {
        return referenceDate;
    }

    /**
     * Gets the date portion formatted according to dateFormat.
     *
     * @return the formatted date string, or empty string if dateFormat is null or blank
     */
    public String datePart() {
        // Null or blank means no date segment at all, not an error.
        if (dateFormat == null || dateFormat.isBlank()) {
            return "";
        }
        // For example, pattern "yyyyMMdd" and reference date 2024-01-20 give "20240120". An
        // invalid pattern makes ofPattern throw IllegalArgumentException.
        return referenceDate.format(DateTimeFormatter.ofPattern(dateFormat));
    }

    /**
     * Gets the full prefix including tenant code and date.
     *
     * @return the full prefix (e.g., "TENANT-20240120-")
     */
    public String fullPrefix() {
        // The prefix field is not part of this. Each non-blank part gets a trailing dash, and
        // blank parts are skipped with their dash. For example, tenant "T1" and date "20240120"
        // give "T1-20240120-". Both blank give "".
        StringBuilder sb = new StringBuilder();

        if (tenantCode != null && !tenantCode.isBlank()) {
            sb.append(tenantCode).append("-");
        }

        String date = datePart();
        if (!date.isEmpty()) {
            sb.append(date).append("-");
        }

        return sb.toString();
    }

    public static final class Builder {
        private String tenantCode;
        private String entityType;
        private String prefix;
        private String dateFormat;
        /**
         * This default of 4 applies only when sequenceLength is never set.
         */
        private int sequenceLength = 4;
        private LocalDate referenceDate;

        private Builder() {
        }

        public Builder tenantCode(String tenantCode) {
            this.tenantCode = tenantCode;
            return this;
        }

        public Builder entityType(String entityType) {
            this.entityType = entityType;
            return this;
        }

        public Builder prefix(String prefix) {
            this.prefix = prefix;
            return this;
        }

        public Builder dateFormat(String dateFormat) {
            this.dateFormat = dateFormat;
            return this;
        }

        public Builder sequenceLength(int sequenceLength) {
            this.sequenceLength = sequenceLength;
            return this;
        }

        public Builder referenceDate(LocalDate referenceDate) {
            this.referenceDate = referenceDate;
            return this;
        }

        public SerialNumberContext build() {
            return new SerialNumberContext(this);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SerialNumberContext that = (SerialNumberContext) o;
        // referenceDate takes part, so contexts that differ only by build day are unequal.
        return sequenceLength == that.sequenceLength &&
                Objects.equals(tenantCode, that.tenantCode) &&
                Objects.equals(entityType, that.entityType) &&
                Objects.equals(prefix, that.prefix) &&
                Objects.equals(dateFormat, that.dateFormat) &&
                Objects.equals(referenceDate, that.referenceDate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tenantCode, entityType, prefix, dateFormat, sequenceLength, referenceDate);
    }

    @Override
    public String toString() {
        return "SerialNumberContext{" +
                "tenantCode='" + tenantCode + '\'' +
                ", entityType='" + entityType + '\'' +
                ", prefix='" + prefix + '\'' +
                ", dateFormat='" + dateFormat + '\'' +
                ", sequenceLength=" + sequenceLength +
                ", referenceDate=" + referenceDate +
                '}';
    }
}
