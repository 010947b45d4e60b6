/*
 * Describes one validation failure as a message, the property names it concerns and named values
 * that toString substitutes into ${key} placeholders. The getters return the stored array and map
 * themselves, so callers share and can change them.
 */
package io.ixlatra.appfuse.exception;

import java.util.HashMap;
import java.util.Map;

public class Violation {
    private String message;
    private String[] props = new String[0];
    private Map<String, Object> params;

    public Violation(final String[] props, final String message, final Map<String, Object> params) {
        this.message = message;
        // The array is stored as given, so a null argument replaces the empty default.
        this.props = props;
        this.params = params != null ? params : new HashMap<>();
    }

    public Violation(final String prop, final String message, final Map<String, Object> params) {
        this(new String[]{prop}, message, params);
    }

    public Violation(final String prop, final String message) {
        this(new String[]{prop}, message, new HashMap<>());
    }

    public Violation(final String message, final Map<String, Object> params) {
        this(new String[0], message, params);
    }

    public Violation(final String message) {
        this(new String[0], message, new HashMap<>());
    }

    public String getMessage() {
        return message;
    }

    public String[] getProps() {
        return props;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    @Override
    public String toString() {
        // After construction params is never null, so in practice only an empty map returns the
        // message unchanged.
        if (params == null || params.isEmpty()) {
            return message;
        }
        // Replace ${key} placeholders with the matching param values
        String result = message;
        // Keys are substituted in map iteration order; for example "${field} must be at most
        // ${max}" with field=name and max=50 yields "name must be at most 50".
        for (final Map.Entry<String, Object> entry : params.entrySet()) {
            final String placeholder = "${" + entry.getKey() + "}";
            if (result.contains(placeholder)) {
                result = result.replace(placeholder, String.valueOf(entry.getValue()));
            }
        }
        return result;
    }
}
