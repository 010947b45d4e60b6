/*
 * Lets Jackson write a Duration as a JSON string using Duration.toString, whose output
 * DurationDeserializer reads back with Duration.parse.
 */
package io.ixlatra.appfuse.json;

import java.time.Duration;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonGenerator;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.ser.std.StdSerializer;

/**
 * Writes a Duration as ISO-8601 text, such as PT1H30M.
 */
public class DurationSerializer extends StdSerializer<Duration> {

    public DurationSerializer() {
        super(Duration.class);
    }

    @Override
    public void serialize(Duration value, JsonGenerator jsonGenerator, SerializationContext ctxt)
            throws JacksonException {
        // toString gives forms such as PT0S for zero and PT-1.5S for a negative value.
        jsonGenerator.writeString(value.toString());
    }
}
