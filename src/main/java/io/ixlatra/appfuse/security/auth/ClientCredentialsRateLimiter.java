package io.ixlatra.appfuse.security.auth;

/**
 * Decides whether a machine client may request another token now.
 */
public interface ClientCredentialsRateLimiter {

	boolean allow(String clientId);
}
