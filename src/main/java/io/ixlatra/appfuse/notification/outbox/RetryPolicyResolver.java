package io.ixlatra.appfuse.notification.outbox;

/**
 * Resolves the retry policy for a given notification type.
 *
 * <p>Implementations can switch on {@code type} to return different
 * policies for different notification types.</p>
 *
 * <p>For simple cases, use {@link #constant(RetryPolicy)} to return the same
 * policy for every type — no need for a custom lambda.</p>
 *
 * @see RetryPolicy
 */
@FunctionalInterface
public interface RetryPolicyResolver {

    /**
     * The type is passed through unchanged; each implementation decides what unknown or null types
     * get.
     */
    RetryPolicy forType(String type);

    /**
     * Build a resolver that returns the same policy for every type.
     */
    static RetryPolicyResolver constant(RetryPolicy policy) {
        // The same instance is returned for every type, including null; a null policy is not
        // rejected here.
        return type -> policy;
    }
}
