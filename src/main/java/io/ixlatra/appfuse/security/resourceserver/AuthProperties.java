package io.ixlatra.appfuse.security.resourceserver;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * {@code app.security.auth.*} — selects how the resource server trusts bearer tokens.
 *
 * <p>{@link #mode} names the token source, and the corresponding key material must be present.
 * The standard OAuth2 property {@code spring.security.oauth2.resourceserver.jwt.issuer-uri} is
 * consumed only in {@link AuthMode#FEDERATED}; the local RSA key is only used in
 * {@link AuthMode#STANDALONE}. Setting the mismatched property is a startup error.</p>
 *
 * <p>Default is {@link AuthMode#STANDALONE}. A federated deployment sets
 * {@code app.security.auth.mode=federated} AND {@code issuer-uri}.</p>
 */
@ConfigurationProperties(prefix = "app.security.auth")
public class AuthProperties {
    /**
     * Defaults to STANDALONE. A deployment that sets only issuer-uri therefore fails validateMode
     * at startup rather than switching to federated.
     */
    private AuthMode mode = AuthMode.STANDALONE;

    public AuthMode getMode() {
        return mode;
    }

    public void setMode(AuthMode mode) {
        this.mode = mode;
    }
}
