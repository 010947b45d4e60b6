/*
 * Indexes a fixed set of public endpoints by origin and by scope, alongside a set of retired
 * origins, and rejects inconsistent configurations at construction. Origin and scope lookups are
 * plain map reads, while byAuthority and isRetiredAuthority canonicalize a raw authority against
 * each stored origin's scheme before comparing it.
 */
package io.ixlatra.appfuse.web.url;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class PublicEndpointRegistry {
  private final Map<PublicOrigin, PublicEndpoint> byOrigin;
  private final Map<String, PublicEndpoint> byScope;
  private final List<PublicEndpoint> entries;
  private final Set<PublicOrigin> retired;

  public PublicEndpointRegistry(Collection<PublicEndpoint> entries, Set<PublicOrigin> retired) {
    this.entries = List.copyOf(entries); this.retired = Set.copyOf(retired);
    byOrigin = new LinkedHashMap<>(); byScope = new LinkedHashMap<>();
    HashSet<String> ids = new HashSet<>();
    // Each entry needs a unique id, origin and scope, with a null scope stored under the empty
    // key, and its origin must not be retired; putIfAbsent fills the indexes as part of the check.
    for (PublicEndpoint entry : entries)
      if (!ids.add(entry.id()) || byOrigin.putIfAbsent(entry.origin(), entry) != null
        || byScope.putIfAbsent(entry.scopeId() == null ? "" : entry.scopeId(), entry) != null
        || retired.contains(entry.origin()))
        throw new IllegalArgumentException("Duplicate endpoint identity, scope or origin, or active/retired conflict");
    // Combined with the uniqueness check, exactly one endpoint has a null scope, and platform
    // returns it.
    if (!byScope.containsKey("")) throw new IllegalArgumentException("Platform endpoint is required");
  }

  public List<PublicEndpoint> entries() { return entries; }
  public Set<PublicOrigin> retiredOrigins() { return retired; }
  public Optional<PublicEndpoint> byOrigin(PublicOrigin origin) { return Optional.ofNullable(byOrigin.get(origin)); }
  public Optional<PublicEndpoint> byScope(String scopeId) {
    return scopeId == null ? Optional.empty() : Optional.ofNullable(byScope.get(scopeId));
  }
  public PublicEndpoint platform() { return byScope.get(""); }

  /**
   * Canonicalizing per stored scheme means "Example.com:443" finds an https origin stored as
   * example.com; an invalid authority makes canonicalAuthority throw rather than yield an empty
   * result.
   */
  public Optional<PublicEndpoint> byAuthority(String authority) {
    return byOrigin.entrySet().stream().filter(e -> e.getKey().authority().equals(
      PublicOrigin.canonicalAuthority(authority, e.getKey().scheme()))).map(Map.Entry::getValue).findFirst();
  }

  public boolean isRetiredAuthority(String authority) {
    return retired.stream().anyMatch(o -> o.authority().equals(
      PublicOrigin.canonicalAuthority(authority, o.scheme())));
  }
}
