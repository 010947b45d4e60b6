package io.ixlatra.appfuse.security.auth;

/** Login context carrying the previous refresh credential. */
public record SessionIssuanceContext(String previousRefreshCredential) {}
