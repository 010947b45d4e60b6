/*
 * Writes a ZonedDateTime as a JSON string in the pattern of the DateTimeFormatter the caller
 * supplies. The formatter is fixed at construction and reused for every value.
 */
package io.ixlatra.appfuse.json;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonGenerator;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.ser.std.StdSerializer;

public class ZonedDateTimeSerializer extends StdSerializer<ZonedDateTime> {
    /**
     * transient keeps the formatter out of any Java serialization of the serializer itself.
     */
    private final transient DateTimeFormatter formatter;

    public ZonedDateTimeSerializer(DateTimeFormatter formatter) {
        super(ZonedDateTime.class);
        this.formatter = formatter;
    }

    @Override
    public void serialize(ZonedDateTime value, JsonGenerator jsonGenerator, SerializationContext ctxt)
            throws JacksonException {
        jsonGenerator.writeString(formatter.format(value));
    }
}
