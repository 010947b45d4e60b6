/*
 * Records which principal classes may be restored from server sessions, each with a contract
 * string. The constructor rejects an empty map, blank contracts, interfaces, abstract classes, and
 * classes whose public subject() is still declared by AuthPrincipal. require() then checks a
 * principal at runtime: its exact class must be registered, its subject must be non-blank, and a
 * DefaultAuthPrincipal must report an explicit subject.
 */
package io.ixlatra.appfuse.security.auth;

import java.lang.reflect.Modifier;
import java.util.Map;

/** Validates principal contracts that can be restored from server Sessions. */
public final class SessionPrincipalRegistry {

  private final Map<Class<? extends AuthPrincipal>, String> contracts;

  public SessionPrincipalRegistry(Map<Class<? extends AuthPrincipal>, String> contracts) {
    // Map.copyOf throws NullPointerException on null keys or values, so a null contract fails
    // before isBlank is reached.
    this.contracts = Map.copyOf(contracts);
    if (contracts.isEmpty()) {
      throw new IllegalStateException("At least one immutable principal contract is required");
    }
    contracts.forEach(
        (type, contract) -> {
          try {
            // getMethod also finds an inherited public subject(); a declaring class of
            // AuthPrincipal means the type never overrides it.
            if (contract.isBlank()
                || type.isInterface()
                || Modifier.isAbstract(type.getModifiers())
                || type.getMethod("subject").getDeclaringClass() == AuthPrincipal.class) {
              throw new IllegalStateException(
                  "Principal must explicitly implement immutable account subject: " + type.getName());
            }
          } catch (NoSuchMethodException failure) {
            throw new IllegalStateException(failure);
          }
        });
  }

  public void require(AuthPrincipal principal) {
    // The lookup uses the exact runtime class, so a subclass of a registered type is not accepted.
    if (!contracts.containsKey(principal.getClass())
        || principal.subject() == null
        || principal.subject().isBlank()
        || principal instanceof DefaultAuthPrincipal value && !value.hasExplicitSubject()) {
      throw new IllegalStateException(
          "Principal lacks a registered explicit immutable account subject");
    }
  }
}
