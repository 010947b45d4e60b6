package io.ixlatra.appfuse.security.auth;

/** How refresh credentials are rotated on refresh. */
public enum RefreshSessionRotationMode {
  STRICT,
  REUSABLE
}
