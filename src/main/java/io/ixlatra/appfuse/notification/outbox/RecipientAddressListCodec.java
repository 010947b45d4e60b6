/*
 * Serializes a list of recipient address strings into one JSON array string and parses it back,
 * using a single shared Jackson mapper. A null list encodes as "[]", and a null or blank string
 * decodes to an empty list, so both directions treat absence as no recipients.
 */
package io.ixlatra.appfuse.notification.outbox;

import java.util.List;

import tools.jackson.core.JacksonException;
import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/**
 * Jackson codec for encoding/decoding a list of recipient addresses
 * to and from a single JSON array string.
 */
final class RecipientAddressListCodec {

    // Jackson 3.x (tools.jackson.databind) — ObjectMapper is immutable; use JsonMapper.builder()
    private static final ObjectMapper MAPPER =
            JsonMapper.builder().build();

    private RecipientAddressListCodec() {}

    static String encode(List<String> addresses) {
        try {
            return MAPPER.writeValueAsString(addresses == null ? List.of() : addresses);
        } catch (JacksonException e) {
            throw new IllegalArgumentException("Failed to encode recipient addresses", e);
        }
    }

    static List<String> decode(String value) {
        if (value == null || value.isBlank()) {
            return List.of();
        }
        try {
            List<String> addresses = MAPPER.readValue(value, new TypeReference<List<String>>() {});
            // A JSON null literal parses to null and becomes an empty list; otherwise List.copyOf
            // returns an unmodifiable copy, which throws NullPointerException for an array such as
            // ["a", null].
            return addresses == null ? List.of() : List.copyOf(addresses);
        } catch (JacksonException e) {
            throw new IllegalStateException("Failed to decode recipient addresses", e);
        }
    }
}
