/*
 * Carries one mail delivery request and normalizes its addresses while it is built. The primary
 * address and every CC address are trimmed and rejected if they are null, blank, or contain a CR
 * or LF, so any envelope that exists holds only checked addresses.
 */
package io.ixlatra.appfuse.notification.channel;

import java.util.List;
import java.util.Objects;

/**
 * Mail delivery request whose primary and CC recipients are trimmed and
 * validated on construction.
 */
public record EmailEnvelope(String to, List<String> cc, String subject,
        String htmlBody, String deliveryId) {

    public EmailEnvelope {
        to = validateAddress(to, "to");
        // A null cc list throws, and an empty list is allowed. The mapped result is an
        // unmodifiable list.
        cc = Objects.requireNonNull(cc, "cc is required").stream()
                .map(address -> validateAddress(address, "cc"))
                .toList();
    }

    /**
     * Leaves deliveryId null.
     */
    public EmailEnvelope(String to, List<String> cc, String subject, String htmlBody) {
        this(to, cc, subject, htmlBody, null);
    }

    private static String validateAddress(String address, String field) {
        Objects.requireNonNull(address, field + " address is required");
        String normalized = address.trim();
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException(field + " address must not be blank");
        }
        if (normalized.indexOf('\r') >= 0 || normalized.indexOf('\n') >= 0) {
            throw new IllegalArgumentException(field + " address must not contain line breaks");
        }
        return normalized;
    }

}
