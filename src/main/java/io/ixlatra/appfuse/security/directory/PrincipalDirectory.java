package io.ixlatra.appfuse.security.directory;

import java.util.List;
import java.util.Optional;

/**
 * Looks up authenticatable accounts by username, id or email.
 */
public interface PrincipalDirectory {

    Optional<? extends PrincipalView> findByUsername(String username);

    Optional<? extends PrincipalView> findById(String id);

    /**
     * Returns a list because one email may match several accounts; an empty list means no match.
     */
    List<? extends PrincipalView> findByEmail(String email);

    /**
     * All accounts that may authenticate through an interactive (browser, MFA,
     * OAuth) flow. Machine-only accounts, and accounts that opted out of
     * interactive access, are excluded.
     */
    List<? extends PrincipalView> findAllInteractive();
}
