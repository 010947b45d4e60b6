/*
 * Describes one public endpoint: an id, an optional scope, its server URL, frontend URLs keyed by
 * app name and a set of OIDC registration ids. The compact constructor checks identity and keeps
 * immutable copies of the map and set; origin and binding are derived from the server's base URI,
 * and frontend looks up one app or throws.
 */
package io.ixlatra.appfuse.web.url;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

public record PublicEndpoint(String id, String scopeId, PublicServerUrl server,
  Map<String, PublicServerUrl> frontends, Set<String> oidcRegistrationIds) {
  public PublicEndpoint {
    // A null scopeId is allowed, but an empty or blank one is rejected.
    if (id == null || id.isBlank() || scopeId != null && scopeId.isBlank())
      throw new IllegalArgumentException("Endpoint identity must not be blank");
    Objects.requireNonNull(server, "server");
    frontends = Map.copyOf(frontends);
    oidcRegistrationIds = Set.copyOf(oidcRegistrationIds);
  }

  public PublicOrigin origin() {
    return new PublicOrigin(server.baseUri().getScheme(), server.baseUri().getRawAuthority());
  }

  public PublicEndpointBinding binding() {
    return new PublicEndpointBinding(id, scopeId, server.baseUri().toASCIIString());
  }

  public PublicServerUrl frontend(String app) {
    PublicServerUrl url = app == null ? null : frontends.get(app);
    if (url == null) throw new IllegalArgumentException("No frontend is registered for this endpoint and app");
    return url;
  }
}
