/*
 * Stores the verified public endpoint as a servlet request attribute keyed by this class's name,
 * and reads it back. bind may be repeated only with an equal endpoint, and current throws until an
 * endpoint has been bound.
 */
package io.ixlatra.appfuse.web.url;

import jakarta.servlet.http.HttpServletRequest;

public final class PublicEndpointRequest {
  private static final String ATTRIBUTE = PublicEndpointRequest.class.getName();
  private PublicEndpointRequest() {}
  public static void bind(HttpServletRequest request, PublicEndpoint endpoint) {
    if (request.getAttribute(ATTRIBUTE) != null && !current(request).equals(endpoint))
      throw new IllegalStateException("Public endpoint is already bound");
    request.setAttribute(ATTRIBUTE, endpoint);
  }
  public static PublicEndpoint current(HttpServletRequest request) {
    if (request.getAttribute(ATTRIBUTE) instanceof PublicEndpoint endpoint) return endpoint;
    throw new IllegalStateException("Public endpoint ingress has not been verified");
  }
}
