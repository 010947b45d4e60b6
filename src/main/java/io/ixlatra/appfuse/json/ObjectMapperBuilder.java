/*
 * Assembles a Jackson ObjectMapper step by step. The with* methods add codecs to one shared
 * SimpleModule and record feature choices and extra modules. build then turns all of this into a
 * JsonMapper. The date-time codecs capture the formatter that is current when withInstant or
 * withZonedDateTime is called, so withDateFormat must come first to affect them.
 * createWithDefaults registers them right away with the ISO 8601 pattern in the system zone.
 * Unknown properties, timestamp dates and empty-bean failures all default to off.
 */
package io.ixlatra.appfuse.json;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.JacksonModule;
import tools.jackson.databind.MapperFeature;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.SerializationFeature;
import tools.jackson.databind.cfg.DateTimeFeature;
import tools.jackson.databind.cfg.EnumFeature;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.module.SimpleModule;

public class ObjectMapperBuilder {

    /**
     * Millisecond precision with an X offset, which prints Z for UTC; the pattern is shared by the
     * java.time formatter and by SimpleDateFormat.
     */
    private static final String ISO8601_DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSX";
    private final SimpleModule module;
    private final List<JacksonModule> additionalModules;
    /**
     * LinkedHashMap keeps call order, and a repeated feature keeps only its last state.
     */
    private final Map<SerializationFeature, Boolean> serializationFeatures = new LinkedHashMap<>();
    private DateTimeFormatter dateTimeFormatter;
    /**
     * Used as Jackson's default date format for java.util.Date; the constructor sets no time zone
     * on it, so the JVM default applies.
     */
    private SimpleDateFormat simpleDateFormat;
    private boolean failOnUnknownProperties = false;
    private boolean writeDatesAsTimestamps = false;
    private boolean failOnEmptyBeans = false;
    private boolean lowercaseEnums = false;

    private ObjectMapperBuilder() {
        this.module = new SimpleModule();
        this.additionalModules = new ArrayList<>();
        this.dateTimeFormatter = DateTimeFormatter.ofPattern(ISO8601_DATETIME_FORMAT)
                .withZone(ZoneId.systemDefault());
        this.simpleDateFormat = new SimpleDateFormat(ISO8601_DATETIME_FORMAT);
    }

    public static ObjectMapperBuilder create() {
        return new ObjectMapperBuilder();
    }

    public static ObjectMapperBuilder createWithDefaults() {
        return new ObjectMapperBuilder()
                .withInstant()
                .withZonedDateTime()
                .withDuration()
                .withBytes();
    }

    /**
     * Replaces both formats together so that Date and java.time output agree; codecs registered
     * earlier keep their old formatter.
     */
    public ObjectMapperBuilder withDateFormat(String pattern, ZoneId zoneId) {
        this.simpleDateFormat = new SimpleDateFormat(pattern);
        this.simpleDateFormat.setTimeZone(java.util.TimeZone.getTimeZone(zoneId));
        this.dateTimeFormatter = DateTimeFormatter.ofPattern(pattern).withZone(zoneId);
        return this;
    }

    public ObjectMapperBuilder withDateFormat(String pattern) {
        return withDateFormat(pattern, ZoneId.systemDefault());
    }

    public ObjectMapperBuilder withZonedDateTime() {
        // Calling this again replaces the earlier codec, since the module keys registrations by
        // type.
        this.module.addSerializer(ZonedDateTime.class, new ZonedDateTimeSerializer(this.dateTimeFormatter));
        this.module.addDeserializer(ZonedDateTime.class, new ZonedDateTimeDeserializer(this.dateTimeFormatter));
        return this;
    }

    public ObjectMapperBuilder withInstant() {
        this.module.addSerializer(Instant.class, new InstantSerializer(this.dateTimeFormatter));
        this.module.addDeserializer(Instant.class, new InstantDeserializer(this.dateTimeFormatter));
        return this;
    }

    public ObjectMapperBuilder withDuration() {
        this.module.addSerializer(Duration.class, new DurationSerializer());
        this.module.addDeserializer(Duration.class, new DurationDeserializer());
        return this;
    }

    public ObjectMapperBuilder withBytes() {
        // Only a deserializer is registered; byte[] output keeps Jackson's own serializer.
        this.module.addDeserializer(byte[].class, new BytesDeserializer());
        return this;
    }

    public ObjectMapperBuilder withSerializationFeature(SerializationFeature feature, boolean state) {
        // Routed to its own field because build sets this feature explicitly from that field;
        // other features go to the map, which build applies after its fixed defaults.
        if (feature == SerializationFeature.FAIL_ON_EMPTY_BEANS) {
            this.failOnEmptyBeans = state;
        } else {
            this.serializationFeatures.put(feature, state);
        }
        return this;
    }

    /**
     * Opts the built {@link ObjectMapper} into lowercase enum serialization and recognizes enums by
     * either case on deserialization.
     *
     * @return builder for chaining
     */
    public ObjectMapperBuilder withLowercaseEnums() {
        this.lowercaseEnums = true;
        return this;
    }

    public ObjectMapperBuilder withModule(JacksonModule customModule) {
        this.additionalModules.add(customModule);
        return this;
    }

    /**
     * The fixed features are configured first and the map entries afterward, so a map entry
     * overrides them; the shared module is added before the custom modules.
     */
    public ObjectMapper build() {
        JsonMapper.Builder builder = JsonMapper.builder()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, this.failOnUnknownProperties)
                .configure(DateTimeFeature.WRITE_DATES_AS_TIMESTAMPS, this.writeDatesAsTimestamps)
                .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, this.failOnEmptyBeans)
                .defaultDateFormat(this.simpleDateFormat)
                .addModule(this.module);

        this.serializationFeatures.forEach(builder::configure);

        if (this.lowercaseEnums) {
            applyLowercaseEnums(builder);
        }

        for (JacksonModule module : this.additionalModules) {
            builder.addModule(module);
        }

        return builder.build();
    }

    /**
     * Applies the shared lowercase-enum serialization features to a {@link JsonMapper.Builder}.
     *
     * <p>In a Spring Boot auto-configuration path, {@link LowercaseEnumJsonMapperCustomizer}
     * applies the same settings.
     */
    public static JsonMapper.Builder applyLowercaseEnums(JsonMapper.Builder builder) {
        return builder
                .enable(EnumFeature.WRITE_ENUMS_TO_LOWERCASE)
                .enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_ENUMS);
    }

    /**
     * Returns a new mapper on each call, with the default codecs but without lowercase enums.
     */
    public static ObjectMapper defaultObjectMapper() {
        return createWithDefaults().build();
    }
}
