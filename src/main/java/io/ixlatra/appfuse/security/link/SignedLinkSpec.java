package io.ixlatra.appfuse.security.link;

import java.time.Duration;
import java.util.Map;

import lombok.Builder;

/**
 * Everything needed to mint a signed link.
 *
 * @param subject     who the link is for (a counterpart identifier, or a
 *                    guest/report/webhook identifier)
 * @param purpose     the flow this link serves (e.g.
 *                    {@code "report-submission"}, {@code "calendar-feed"})
 * @param target      the resource the link points at (e.g. a form id)
 * @param attributes  optional granted claims (e.g. {@code {"reportId": 42L}})
 * @param ttl         how long the link is valid
 * @param redemption  single-use or reusable-until-expiry
 */
@Builder
public record SignedLinkSpec(
        String subject,
        String purpose,
        String target,
        Map<String, Object> attributes,
        Duration ttl,
        LinkRedemption redemption) {
}
