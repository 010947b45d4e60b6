/*
 * Plugs a single converter into Jackson so that a JSON string becomes a byte array; the text of
 * the current token is handed to the converter whole.
 */
package io.ixlatra.appfuse.json;

import io.ixlatra.appfuse.converter.BytesConverter;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonParser;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.deser.std.StdDeserializer;

/**
 * Reads Base64 text, optionally wrapped as a data URL, into bytes.
 */
public class BytesDeserializer extends StdDeserializer<byte[]> {
    /**
     * Static, so every instance of this deserializer and every parse share this one converter.
     */
    private static final BytesConverter CONVERTER = new BytesConverter();

    public BytesDeserializer() {
        super(byte[].class);
    }

    @Override
    public byte[] deserialize(JsonParser jsonParser, DeserializationContext deserializationContext)
            throws JacksonException {
        // Whatever the converter returns becomes the field value.
        return CONVERTER.convert(jsonParser.getText());
    }
}
