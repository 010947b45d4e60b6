package io.ixlatra.appfuse.security.link;

/**
 * How often a signed link may be redeemed.
 */
public enum LinkRedemption {

    /**
     * One-time use: the token is only valid if it can be consumed from the
     * store (atomically removed).
     */
    SINGLE_USE,

    /**
     * Reusable within its TTL (e.g. an incoming webhook link). Requires no
     * store; revocation is by TTL only.
     */
    REUSABLE
}
