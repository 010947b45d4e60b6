package io.ixlatra.appfuse.security.auth;

/** Administrative capabilities required to enable a bounded Session family profile. */
public enum SessionStoreCapability {
  /**
   * SessionFamilyProfile requires all of these, not just one.
   */
  FAMILY_LOOKUP,
  PRINCIPAL_REVOCATION,
  POLICY_REVOCATION
}
