package io.ixlatra.appfuse.security.resourceserver;

/**
 * Which bearer tokens the resource server accepts.
 *
 * <ul>
 *   <li>{@link #STANDALONE} — tokens minted by this app. Verified locally with the app's RSA
 *       public key; authorities come from the token's {@code auth} claim.</li>
 *   <li>{@link #FEDERATED} — tokens minted by an external enterprise IdP, validated against
 *       its issuer (JWKS auto-discovered from {@code issuer-uri}). Authorities are derived
 *       from the IdP {@code scope} claim and a {@code roles} claim.</li>
 * </ul>
 *
 * <p>The two modes trust DIFFERENT key material, so they are mutually exclusive: a deployment
 * is standalone XOR federated, never both. See {@link ResourceServerFactory#validateMode}.</p>
 */
public enum AuthMode {
    /**
     * Default mode. It needs an RSA public key and rejects any configured issuer-uri.
     */
    STANDALONE,
    /**
     * Needs issuer-uri. The decoder is built from the issuer's metadata, and no access-token type
     * check is added.
     */
    FEDERATED
}
