/*
 * Exposes whether endpoints are enabled, the current endpoint, its binding, and a binding
 * requirement check.
 */
package io.ixlatra.appfuse.web.url;

public interface PublicEndpointContext {
  boolean enabled();
  PublicEndpoint current();
  PublicEndpointBinding binding();
  void requireBinding(PublicEndpointBinding binding);
}
