/*
 * Reads nested JSON into Translation maps, loads them into a Dictionary and checks that keys
 * inside a Translation match regardless of case.
 */
package io.ixlatra.appfuse.nls;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;

import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.json.JsonMapper;

class DictionaryTest {

    @Test
    void translationsFromJsonAreLookedUpIgnoringCase() {
        Map<String, Translation> read = JsonMapper.builder().build().readValue(
                "{\"greeting\":{\"Title\":\"Hello\",\"BODY\":\"Welcome\"}}", new TypeReference<Map<String, Translation>>() { });
        Dictionary dictionary = new Dictionary(Locale.ENGLISH);
        dictionary.putAll(read);

        assertThat(dictionary.locale()).isEqualTo(Locale.ENGLISH);
        // Title is stored as written yet found with TITLE, and BODY is found with body.
        assertThat(dictionary.get("greeting").get("TITLE")).isEqualTo("Hello");
        assertThat(dictionary.get("greeting").get("body")).isEqualTo("Welcome");
        assertThat(dictionary.get("greeting").containsKey("missing")).isFalse();
    }
}
