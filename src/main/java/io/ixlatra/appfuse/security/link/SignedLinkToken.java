package io.ixlatra.appfuse.security.link;

import java.time.Instant;
import java.util.Map;

/**
 * The verified payload of a consumed signed link.
 *
 * @param subject    who the link was issued for
 * @param purpose    the flow this link served
 * @param target     the resource the link pointed at (may be {@code null})
 * @param attributes granted claims (empty if none)
 * @param jti        unique link identifier
 * @param issuedAt   when the link was issued (may be {@code null})
 * @param expiresAt  when the link expires (may be {@code null})
 * @param redemption the redemption policy carried in the token
 */
public record SignedLinkToken(
        String subject,
        String purpose,
        String target,
        Map<String, Object> attributes,
        String jti,
        Instant issuedAt,
        Instant expiresAt,
        LinkRedemption redemption) {
}
