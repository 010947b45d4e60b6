package io.ixlatra.appfuse.security.resourceserver;

/**
 * Turns an error detail into text that fits the quoted error_description parameter of a
 * WWW-Authenticate challenge.
 */
final class BearerChallengeSupport {

    static final int MAX_DESCRIPTION_CHARS = 256;

    private BearerChallengeSupport() {
    }

    static String sanitizeDescription(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }

        StringBuilder sanitized = new StringBuilder(Math.min(value.length(), MAX_DESCRIPTION_CHARS));
        // Output is capped at 256 chars, so a 300-char detail keeps only its first 256. Each
        // quote, backslash, CR, LF or non-ASCII char unit becomes one '?'.
        for (int i = 0; i < value.length() && sanitized.length() < MAX_DESCRIPTION_CHARS; i++) {
            char character = value.charAt(i);
            if (isAllowed(character)) {
                sanitized.append(character);
            } else {
                // Every rejected char unit is replaced by a single '?'.
                sanitized.append('?');
            }
        }
        return sanitized.toString();
    }

    // Printable ASCII except '"' and '\', so the value is safe inside a quoted header parameter.
    private static boolean isAllowed(char character) {
        return (character >= 0x20 && character <= 0x21)
                || (character >= 0x23 && character <= 0x5B)
                || (character >= 0x5D && character <= 0x7E);
    }
}
