package io.ixlatra.appfuse.notification.template;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills {@code ${name}} placeholders from a model. A placeholder whose name is not in the model
 * is left as written; a null value becomes empty text.
 */
public final class TemplateInterpolation {

    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)}");

    private TemplateInterpolation() {
    }

    public static String interpolate(String template, Map<String, Object> model) {
        if (template == null || model == null || model.isEmpty()) {
            return template;
        }
        Matcher matcher = PLACEHOLDER.matcher(template);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String name = matcher.group(1).trim();
            String replacement = model.containsKey(name) ? String.valueOf(model.get(name) == null ? "" : model.get(name)) : matcher.group();
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
