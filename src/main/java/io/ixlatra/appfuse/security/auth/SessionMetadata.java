package io.ixlatra.appfuse.security.auth;

import java.time.Instant;
import java.util.UUID;

/** Non-secret metadata for a completed session credential. */
public record SessionMetadata(
    UUID sessionId, Instant issuedAt, Instant accessExpiresAt, Instant absoluteSessionExpiresAt) {}
