/*
 * Single-method callback reporting whether the endpoint with a given id is available.
 */
package io.ixlatra.appfuse.web.url;

@FunctionalInterface
public interface PublicEndpointAvailability {
  boolean available(String endpointId);
}
