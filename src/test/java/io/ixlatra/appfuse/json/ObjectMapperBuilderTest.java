/*
 * Exercises ObjectMapperBuilder and the enum helpers by building mappers, serializing small
 * records and checking the exact JSON text or the values read back. The first test chains the
 * date, instant, zoned-date-time, duration and byte options, then round-trips one record. The
 * second checks three things: the defaults tolerate unknown properties and empty beans, explicit
 * feature flags override them, and lowercase enums write lowercase and read any case. The third
 * covers EnumWireValues and the JsonMapper customizer.
 */
package io.ixlatra.appfuse.json;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;

import org.junit.jupiter.api.Test;

import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.SerializationFeature;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.module.SimpleModule;

class ObjectMapperBuilderTest {

    /**
     * One component per date-like type the builder options target, plus a byte array; all are
     * reference types, so JSON may leave any of them out, as the last assertion does.
     */
    public record Event(Instant at, ZonedDateTime when, Duration took, byte[] data, Date day) {
    }

    public enum Level { HIGH, LOW }

    public record Alert(Level level) {
    }

    public static class Empty {
    }

    @Test
    void beanWithDateTypesRoundTrips() {
        // Instant and Date both follow this pattern and zone, so an instant at 03:04 UTC is
        // written as 11:04, eight hours ahead in Taipei.
        ObjectMapper mapper = ObjectMapperBuilder.create()
                .withDateFormat("yyyy-MM-dd HH:mm", ZoneId.of("Asia/Taipei"))
                .withInstant().withZonedDateTime().withDuration().withBytes()
                .build();
        // The instant has zero seconds, so the minute-precision pattern loses nothing and reading
        // back yields an equal Instant.
        Instant at = Instant.parse("2024-01-02T03:04:00Z");
        Event event = new Event(at, at.atZone(ZoneId.of("Asia/Taipei")), Duration.ofMinutes(90), new byte[] {1, 2}, Date.from(at));

        String json = mapper.writeValueAsString(event);
        // Duration is written as ISO-8601 text, 90 minutes becoming PT1H30M, not as a number.
        assertThat(json).contains("\"at\":\"2024-01-02 11:04\"", "\"took\":\"PT1H30M\"", "\"day\":\"2024-01-02 11:04\"");

        Event back = mapper.readValue(json, Event.class);
        assertThat(back.at()).isEqualTo(at);
        assertThat(back.took()).isEqualTo(Duration.ofMinutes(90));
        assertThat(back.data()).containsExactly(1, 2);
        assertThat(back.day()).isEqualTo(Date.from(at));
        // The default mapper also reads ISO duration text, even when every other property is
        // absent from the JSON.
        assertThat(ObjectMapperBuilder.defaultObjectMapper().readValue("{\"took\":\"PT5S\"}", Event.class).took())
                .isEqualTo(Duration.ofSeconds(5));
    }

    @Test
    void featureFlagsLowercaseEnumsAndModulesTakeEffect() {
        // createWithDefaults accepts the unknown extra property and writes a field-less class as
        // {}.
        ObjectMapper lenient = ObjectMapperBuilder.createWithDefaults().build();
        assertThat(lenient.readValue("{\"level\":\"HIGH\",\"extra\":1}", Alert.class).level()).isEqualTo(Level.HIGH);
        assertThat(lenient.writeValueAsString(new Empty())).isEqualTo("{}");

        // Turning FAIL_ON_EMPTY_BEANS on makes the same empty class fail; the test only pins the
        // error to RuntimeException.
        ObjectMapper strictBeans = ObjectMapperBuilder.create().withSerializationFeature(SerializationFeature.FAIL_ON_EMPTY_BEANS, true).build();
        assertThatThrownBy(() -> strictBeans.writeValueAsString(new Empty())).isInstanceOf(RuntimeException.class);
        assertThat(ObjectMapperBuilder.create().withSerializationFeature(SerializationFeature.INDENT_OUTPUT, true).build()
                .writeValueAsString(new Alert(Level.LOW))).contains("\n");

        // The module adds a Duration serializer, and Alert has no Duration, so these assertions
        // only show that adding a module keeps lowercase enum handling in place.
        SimpleModule module = new SimpleModule();
        module.addSerializer(Duration.class, new DurationSerializer());
        ObjectMapper lower = ObjectMapperBuilder.create().withLowercaseEnums().withModule(module).build();
        // LOW is written as low, and reading accepts the mixed-case High.
        assertThat(lower.writeValueAsString(new Alert(Level.LOW))).isEqualTo("{\"level\":\"low\"}");
        assertThat(lower.readValue("{\"level\":\"High\"}", Alert.class).level()).isEqualTo(Level.HIGH);
    }

    /**
     * Enum that supplies its own wire code, which EnumWireValues returns in place of the
     * lowercased name.
     */
    enum Coded implements DeclaredCodeEnum {
        ONE;

        @Override
        public String getCode() {
            return "01";
        }
    }

    @Test
    void enumWireValuesAndCustomizer() {
        // A plain enum maps to its lowercased name; a DeclaredCodeEnum constant maps to getCode,
        // here 01.
        assertThat(EnumWireValues.of(Level.HIGH)).isEqualTo("high");
        assertThat(EnumWireValues.of(Coded.ONE)).isEqualTo("01");

        JsonMapper.Builder builder = JsonMapper.builder();
        // customize changes the passed builder in place, so the mapper built afterwards writes
        // enums lowercase.
        new LowercaseEnumJsonMapperCustomizer().customize(builder);
        assertThat(builder.build().writeValueAsString(Level.HIGH)).isEqualTo("\"high\"");
    }
}
