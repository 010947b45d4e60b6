package io.ixlatra.appfuse.security.directory;

import java.util.List;
import java.util.Optional;

/**
 * Read-only view of an authenticatable account.
 */
public interface PrincipalView {

    String username();

    /**
     * Stable account id. It may differ from the login username; defaults to it.
     */
    default String id() {
        // Implementations whose stable id differs from the login name must override this.
        return username();
    }

    String displayName();

    default Optional<String> tenantId() {
        return Optional.empty();
    }

    /**
     * Email address of the account, if known.
     */
    default Optional<String> email() {
        return Optional.empty();
    }

    /**
     * Whether this account may authenticate through an interactive (browser,
     * MFA, OAuth) flow. Machine-only accounts (e.g. API clients) return
     * {@code false}.
     */
    default boolean interactiveLoginAllowed() {
        // Defaults to allowed, so a machine-only account stays in interactive flows unless its
        // view overrides this.
        return true;
    }

    Optional<String> primaryRoleName();

    List<String> roleNames();

    List<String> authorityNames();
}
