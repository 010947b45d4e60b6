/*
 * Contract for adding, checking and removing blacklisted token strings.
 */
package io.ixlatra.appfuse.security.blacklist.store;

public interface TokenBlacklistStore {
    void add(String token);

    boolean contains(String token);

    void remove(String token);
}
