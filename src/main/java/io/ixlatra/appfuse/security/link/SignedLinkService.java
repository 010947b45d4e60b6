package io.ixlatra.appfuse.security.link;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.ixlatra.appfuse.exception.VerificationException;
import io.ixlatra.appfuse.security.link.store.SignedLinkStore;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import lombok.AllArgsConstructor;

/**
 * Time-limited, tamper-proof links (signed URLs) for things like magic links,
 * calendar feeds, unsubscribe, guest access and incoming webhooks — anywhere
 * the secret must travel <b>in</b> the URL with no session or password.
 *
 * <p>The link is a short-lived, asymmetrically signed JWT. Its signature
 * guarantees it was minted by the app; a unique id enforces single use.
 *
 * <p>The redemption policy comes from {@link SignedLinkSpec}:
 * <ul>
 *   <li>{@link LinkRedemption#SINGLE_USE SINGLE_USE} — default; registered in
 *       the {@link SignedLinkStore} on issue and consumed on redemption.</li>
 *   <li>{@link LinkRedemption#REUSABLE REUSABLE} — valid until expiry; never
 *       registered in the store.</li>
 * </ul>
 */
@AllArgsConstructor
public class SignedLinkService {

    public static final String CLAIM_PURPOSE = "purpose";
    public static final String CLAIM_TARGET = "target";
    public static final String CLAIM_REDEMPTION = "redemption";
    public static final String CLAIM_ATTRIBUTES = "attributes";

    /** Distinguishes a signed link from the other app-issued JWT families. */
    public static final String CLAIM_TOKEN_TYPE = "tokenType";
    public static final String TOKEN_TYPE_SIGNED_LINK = "signed-link";

    private final PrivateKey signingKey;
    private final PublicKey verificationKey;
    private final SignedLinkStore store;

    /**
     * Issues a signed link token for the supplied spec.
     */
    public String issue(SignedLinkSpec spec) {
        if (spec == null) {
            throw new IllegalArgumentException("spec must not be null");
        }
        if (spec.subject() == null || spec.subject().isBlank()) {
            throw new IllegalArgumentException("subject must not be blank");
        }
        if (spec.purpose() == null || spec.purpose().isBlank()) {
            throw new IllegalArgumentException("purpose must not be blank");
        }
        Duration ttl = spec.ttl();
        if (ttl == null || ttl.isZero() || ttl.isNegative()) {
            throw new IllegalArgumentException("ttl must be positive");
        }
        // A missing policy means single-use. This matches parseRedemption, which treats a token
        // without the claim the same way.
        LinkRedemption redemption = spec.redemption() != null
                ? spec.redemption()
                : LinkRedemption.SINGLE_USE;
        // The claim is always written, as an empty map when no attributes are given.
        Map<String, Object> attributes = spec.attributes() != null
                ? spec.attributes()
                : Map.of();

        String jti = UUID.randomUUID().toString();
        Instant now = Instant.now();
        // Expiry is absolute, e.g. issued at 10:00 with a 15-minute TTL gives an exp claim of
        // 10:15.
        Instant expiry = now.plus(ttl);

        String token = Jwts.builder()
                .id(jti)
                .subject(spec.subject())
                .claim(CLAIM_PURPOSE, spec.purpose())
                .claim(CLAIM_TARGET, spec.target())
                .claim(CLAIM_REDEMPTION, redemption.name())
                .claim(CLAIM_ATTRIBUTES, attributes)
                .claim(CLAIM_TOKEN_TYPE, TOKEN_TYPE_SIGNED_LINK)
                .issuedAt(Date.from(now))
                .expiration(Date.from(expiry))
                .signWith(signingKey)
                .compact();

        // Registration comes after signing. If the store throws, the token is never returned, so
        // no single-use link exists that the store does not know about.
        if (redemption == LinkRedemption.SINGLE_USE) {
            // The TTL goes with the id so the store entry can lapse with the token's own expiry.
            store.register(jti, ttl);
        }
        return token;
    }

    /**
     * Validates a link token without binding to a purpose.
     */
    public SignedLinkToken consume(String rawToken) {
        // An empty set disables purpose binding, so this overload accepts a token of any purpose.
        return consume(rawToken, Set.of());
    }

    /**
     * Validates a link token and binds the caller to the token purpose.
     */
    public SignedLinkToken consume(String rawToken, String expectedPurpose) {
        // A blank purpose is rejected rather than mapped to an empty set. Otherwise a caller
        // meaning to bind a purpose would silently accept every purpose.
        if (expectedPurpose == null || expectedPurpose.isBlank()) {
            throw new IllegalArgumentException("expectedPurpose must not be blank");
        }
        return consume(rawToken, Set.of(expectedPurpose));
    }

    /**
     * Validates a link token and binds the caller to the token purpose.
     */
    public SignedLinkToken consume(String rawToken, Set<String> expectedPurposes) {
        return consume(rawToken, expectedPurposes, token -> {
        });
    }

    /**
     * Validates a link token, binds the caller to the token purpose, allows
     * application-specific accepted payload checks before consumption, and
     * consumes the token once those checks pass.
     */
    public SignedLinkToken consume(String rawToken,
                                   Set<String> expectedPurposes,
                                   Consumer<SignedLinkToken> validator) {
        if (rawToken == null || rawToken.isBlank()) {
            throw new VerificationException("Link token must not be blank");
        }

        Claims claims;
        try {
            // The parser checks the signature against the verification key and rejects expired
            // tokens. Every such JwtException becomes a VerificationException.
            claims = Jwts.parser()
                    .verifyWith(verificationKey)
                    .build()
                    .parseSignedClaims(rawToken)
                    .getPayload();
        } catch (JwtException e) { // signature/parse/format/expired
            // Block: short-circuit invalid tokens before claim inspection.
            throw new VerificationException(
                    "Signed link token validation failed: " + e.getMessage(), e);
        }

        // Block: signed link tokens must not be accepted as other app-issued JWTs.
        String tokenType = claims.get(CLAIM_TOKEN_TYPE, String.class);
        if (!TOKEN_TYPE_SIGNED_LINK.equals(tokenType)) {
            throw new VerificationException("Invalid link token family");
        }

        String subject = claims.getSubject();
        String purpose = claims.get(CLAIM_PURPOSE, String.class);
        // Block: malformed link claims cannot identify a counterpart or flow.
        if (subject == null || subject.isBlank()
                || purpose == null || purpose.isBlank()) {
            throw new VerificationException("Malformed link token");
        }
        // A null or empty set skips this check.
        if (expectedPurposes != null
                && !expectedPurposes.isEmpty()
                && !expectedPurposes.contains(purpose)) {
            // Block: a token from another link flow cannot be replayed here.
            throw new VerificationException("Unexpected link purpose");
        }

        LinkRedemption redemption = parseRedemption(claims.get(CLAIM_REDEMPTION, String.class));
        String jti = claims.getId();
        SignedLinkToken token = toToken(claims, redemption, jti);

        // The validator runs before the store is touched. A payload it rejects by throwing leaves
        // a single-use token unconsumed and still redeemable.
        Objects.requireNonNull(validator, "validator").accept(token);

        // Reusable tokens never reach the store, so they can be replayed any number of times until
        // they expire.
        if (redemption == LinkRedemption.SINGLE_USE) {
            // Block: single-use tokens can mutate state only through one atomic claim.
            if (jti == null || !store.consume(jti)) {
                throw new VerificationException("Link has already been used or has expired");
            }
        }

        return token;
    }

    private SignedLinkToken toToken(Claims claims, LinkRedemption redemption, String jti) {
        @SuppressWarnings("unchecked")
        Map<String, Object> attributes = claims.get(CLAIM_ATTRIBUTES, Map.class);

        Instant issuedAt = claims.getIssuedAt() != null
                ? claims.getIssuedAt().toInstant() : null;
        Instant expiresAt = claims.getExpiration() != null
                ? claims.getExpiration().toInstant() : null;

        return new SignedLinkToken(
                claims.getSubject(),
                claims.get(CLAIM_PURPOSE, String.class),
                claims.get(CLAIM_TARGET, String.class),
                attributes != null ? Map.copyOf(attributes) : Map.of(),
                jti,
                issuedAt,
                expiresAt,
                redemption);
    }

    private LinkRedemption parseRedemption(String value) {
        if (value == null) {
            return LinkRedemption.SINGLE_USE;
        }
        try {
            // valueOf is case-sensitive and matches the exact redemption.name() written at issue.
            return LinkRedemption.valueOf(value);
        } catch (IllegalArgumentException e) {
            // Block: unknown redemption claim is not a supported authorization mode.
            throw new VerificationException("Unknown link redemption policy: ${0}", value);
        }
    }
}
