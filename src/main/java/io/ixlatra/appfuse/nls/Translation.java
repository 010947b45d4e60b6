/*
 * Holds string translations with case-insensitive keys. Every key is lower-cased with Locale.ROOT
 * before it is stored, looked up or removed, so "Title" and "TITLE" reach one entry. A null key is
 * ignored by put and gives null or false elsewhere. Jackson's any-setter sends each unmapped JSON
 * property through put.
 */
package io.ixlatra.appfuse.nls;

import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class Translation {

    private final Map<String, String> translations = new HashMap<>();

    @JsonAnySetter
    public String put(String key, String value) {
        if (key == null) return null;
        return translations.put(key.toLowerCase(Locale.ROOT), value);
    }

    public String get(String key) {
        return (key == null) ? null : translations.get(key.toLowerCase(Locale.ROOT));
    }

    public String remove(String key) {
        return (key == null) ? null : translations.remove(key.toLowerCase(Locale.ROOT));
    }

    public boolean containsKey(String key) {
        return key != null && translations.containsKey(key.toLowerCase(Locale.ROOT));
    }

    public int size() { return translations.size(); }
    public boolean isEmpty() { return translations.isEmpty(); }

    /**
     * Returns the stored lower-cased keys, not the spellings that were passed to put.
     */
    public Set<String> keySet() {
        return translations.keySet();
    }

    public void clear() { translations.clear(); }
}
