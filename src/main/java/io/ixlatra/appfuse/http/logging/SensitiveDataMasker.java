package io.ixlatra.appfuse.http.logging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sensitive data masker for HTTP headers and body.
 *
 * <p>Masks sensitive information before logging to prevent credential leakage.
 *
 * <p>Supports:
 * <ul>
 *   <li>Header masking (Authorization, API keys, etc.)</li>
 *   <li>JSON field masking (password, token, secret, etc.)</li>
 *   <li>Regex pattern masking</li>
 *   <li>Custom sensitive field configuration</li>
 * </ul>
 *
 */
public class SensitiveDataMasker {

    // Default masking value
    private static final String MASK_VALUE = "***MASKED***";

    // Default sensitive header names (case-insensitive)
    private static final Set<String> DEFAULT_SENSITIVE_HEADERS = new HashSet<>(Arrays.asList(
            "authorization",
            "cookie",
            "set-cookie",
            "x-api-key",
            "api-key",
            "x-auth-token",
            "x-access-token"
    ));

    // Default sensitive JSON field names (case-insensitive)
    private static final Set<String> DEFAULT_SENSITIVE_FIELDS = new HashSet<>(Arrays.asList(
            "password",
            "passwd",
            "pwd",
            "secret",
            "token",
            "accesstoken",
            "refreshtoken",
            "apikey",
            "privatekey",
            "clientsecret"
    ));

    // Custom sensitive headers (case-insensitive)
    private final Set<String> customSensitiveHeaders = new HashSet<>();

    // Custom sensitive fields (case-insensitive)
    private final Set<String> customSensitiveFields = new HashSet<>();

    // Regex patterns for masking
    private final List<Pattern> customSensitivePatterns = new ArrayList<>();

    /**
     * Add custom sensitive header name.
     *
     * @param headerName header name (case-insensitive)
     */
    public void addSensitiveHeader(String headerName) {
        // Stored lowercase because isSensitiveHeader also lowercases, so any casing matches. A
        // null name throws NullPointerException.
        customSensitiveHeaders.add(headerName.toLowerCase());
    }

    /**
     * Add custom sensitive field name.
     *
     * @param fieldName field name (case-insensitive)
     */
    public void addSensitiveField(String fieldName) {
        customSensitiveFields.add(fieldName.toLowerCase());
    }

    /**
     * Add custom regex pattern for masking.
     *
     * @param pattern regex pattern
     */
    public void addSensitivePattern(Pattern pattern) {
        // Applied by maskJson and maskText in insertion order; each whole match is replaced.
        customSensitivePatterns.add(pattern);
    }

    /**
     * Mask sensitive data in HTTP headers.
     *
     * @param headers original headers map
     * @return masked headers map
     */
    public Map<String, String> maskHeaders(Map<String, String> headers) {
        // Always returns a new map, never the input; null or empty input gives an empty map.
        if (headers == null || headers.isEmpty()) {
            return new HashMap<>();
        }

        Map<String, String> masked = new HashMap<>();

        for (Map.Entry<String, String> entry : headers.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();

            // Only the value is replaced; the key keeps its original casing.
            if (isSensitiveHeader(key)) {
                masked.put(key, MASK_VALUE);
            } else {
                masked.put(key, value);
            }
        }

        return masked;
    }

    /**
     * Mask sensitive data in JSON string.
     *
     * <p>This method masks sensitive fields in JSON body by replacing their
     * values with {@code ***MASKED***}.
     *
     * <p>Example:
     * <pre>{@code
     * Input:  {"username":"john","password":"secret123"}
     * Output: {"username":"john","password":"***MASKED***"}
     * }</pre>
     *
     * @param json original JSON string
     * @return masked JSON string
     */
    public String maskJson(String json) {
        // Null and "" are returned unchanged.
        if (json == null || json.isEmpty()) {
            return json;
        }

        String masked = json;

        // Mask sensitive fields
        for (String field : getAllSensitiveFields()) {
            // Pattern: "field":"value" or "field": "value"
            String pattern = "(\"" + Pattern.quote(field) + "\"\\s*:\\s*)\"((?:[^\"\\\\]|\\\\.)*)\"";
            // Pattern.quote makes field names literal, and CASE_INSENSITIVE lets "Password" match
            // "password". Only string values match, escaped characters included; numbers, booleans and
            // objects stay. The name must follow a quote directly, so "token" does not hit
            // "accessToken", which needs its own "accesstoken" entry. Patterns are compiled anew
            // on every call.
            Pattern regex = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
            // $1 keeps the key, colon and spacing, e.g. {"Token" : "abc"} becomes {"Token" :
            // "***MASKED***"}.
            masked = regex.matcher(masked).replaceAll("$1\"" + MASK_VALUE + "\"");
        }

        // Apply custom patterns
        for (Pattern pattern : customSensitivePatterns) {
            // Runs after field masking, so custom patterns see already masked values.
            Matcher matcher = pattern.matcher(masked);
            masked = matcher.replaceAll(MASK_VALUE);
        }

        return masked;
    }

    /**
     * Mask sensitive data in plain text.
     *
     * @param text original text
     * @return masked text
     */
    public String maskText(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }

        // Plain text gets custom patterns only; field names are not masked here.
        String masked = text;

        // Apply custom patterns
        for (Pattern pattern : customSensitivePatterns) {
            Matcher matcher = pattern.matcher(masked);
            masked = matcher.replaceAll(MASK_VALUE);
        }

        return masked;
    }

    /**
     * Check if header is sensitive.
     *
     * @param headerName header name
     * @return true if sensitive
     */
    private boolean isSensitiveHeader(String headerName) {
        if (headerName == null) {
            return false;
        }

        String lowerName = headerName.toLowerCase();
        return DEFAULT_SENSITIVE_HEADERS.contains(lowerName) ||
               customSensitiveHeaders.contains(lowerName);
    }

    /**
     * Get all sensitive field names (default + custom).
     *
     * @return all sensitive fields
     */
    private Set<String> getAllSensitiveFields() {
        // A fresh copy on each call, so adding custom fields never touches the defaults.
        Set<String> all = new HashSet<>(DEFAULT_SENSITIVE_FIELDS);
        all.addAll(customSensitiveFields);
        return all;
    }

    /**
     * Partially mask value (show prefix and suffix only).
     *
     * <p>Useful for debugging while protecting sensitive data.
     *
     * <p>Example (keepPrefix = 2, keepSuffix = 2):
     * <pre>{@code
     * Input:  "1234567890abcdef"
     * Output: "12********ef"
     * }</pre>
     *
     * @param value original value
     * @param keepPrefix number of prefix characters to keep
     * @param keepSuffix number of suffix characters to keep
     * @return partially masked value
     */
    public String partialMask(String value, int keepPrefix, int keepSuffix) {
        if (value == null || value.isEmpty()) {
            return value;
        }

        int length = value.length();
        // Values no longer than the kept parts would show in full, so they are masked entirely,
        // e.g. "abcd" with 2 and 2 gives "***MASKED***".
        if (length <= keepPrefix + keepSuffix) {
            return MASK_VALUE;
        }

        // Both counts must be non-negative; a negative one makes substring throw.
        String prefix = value.substring(0, keepPrefix);
        String suffix = value.substring(length - keepSuffix);
        int maskedLength = length - keepPrefix - keepSuffix;
        // Capped at 8 stars so the output hides the true length. A 16-character value with 2 and 2
        // has 12 hidden characters but shows "12********ef".
        String masked = "*".repeat(Math.min(maskedLength, 8));

        return prefix + masked + suffix;
    }
}
