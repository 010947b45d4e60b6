package io.ixlatra.appfuse.notification;

import java.util.List;
import java.util.Map;

/**
 * Resolves a logical notification audience into delivery contact targets.
 */
public interface RecipientResolver {

    /**
     * One audience reference can expand into several recipients for the given event type.
     */
    List<Recipient> resolve(String recipient, Map<String, Object> variables, String eventType);
}
