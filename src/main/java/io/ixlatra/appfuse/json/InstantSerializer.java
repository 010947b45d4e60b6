/*
 * Writes an Instant as a JSON string using the formatter passed to the constructor.
 */
package io.ixlatra.appfuse.json;

import java.time.Instant;
import java.time.format.DateTimeFormatter;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonGenerator;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.ser.std.StdSerializer;

public class InstantSerializer extends StdSerializer<Instant> {
    private final transient DateTimeFormatter formatter;

    public InstantSerializer(DateTimeFormatter formatter) {
        super(Instant.class);
        this.formatter = formatter;
    }

    @Override
    public void serialize(Instant instant, JsonGenerator jsonGenerator, SerializationContext ctxt)
            throws JacksonException {
        // Formatting an Instant with date fields needs a zone on the formatter, which withZone in
        // ObjectMapperBuilder supplies; without one, format throws.
        jsonGenerator.writeString(formatter.format(instant));
    }
}
