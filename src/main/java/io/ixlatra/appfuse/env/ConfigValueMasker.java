package io.ixlatra.appfuse.env;

import java.util.List;
import java.util.Locale;

/**
 * Hides the values of configuration keys that name secrets (passwords, tokens, keys) before they
 * are logged or reported.
 */
public final class ConfigValueMasker {

    static final String MASK = "******";

    /**
     * Compared against the key lowercased with '.', '-' and '_' removed, so spring.datasource.password,
     * client_secret and api-key all match.
     */
    private static final List<String> SENSITIVE_FRAGMENTS = List.of(
            "password", "passwd", "pwd", "secret", "token", "credential",
            "privatekey", "apikey", "accesskey", "passphrase");

    private ConfigValueMasker() {
    }

    public static boolean isSensitive(String key) {
        if (key == null) {
            return false;
        }
        String normalized = key.toLowerCase(Locale.ROOT).replaceAll("[._\\-\\[\\]]", "");
        return SENSITIVE_FRAGMENTS.stream().anyMatch(normalized::contains);
    }

    /**
     * @return the mask for a sensitive key, else the value unchanged
     */
    public static Object mask(String key, Object value) {
        return isSensitive(key) ? MASK : value;
    }
}
