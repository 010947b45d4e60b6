/*
 * Collects OAuth 2.0 client settings through chained setters and turns them into an
 * OAuth2MailAuthenticator. Builders come only from forGmail or forOffice365, which preset the
 * token endpoint and scope; setters called afterwards override those presets. build checks the
 * required fields, copies every field into a new OAuth2Config and wraps it, so the same builder
 * can produce several authenticators.
 */
package io.ixlatra.appfuse.mail;

import io.ixlatra.appfuse.oauth2.OAuth2Authenticator;

import lombok.extern.slf4j.Slf4j;

/**
 * OAuth2MailAuthenticator Builder （流暢 API）
 */
@Slf4j
public class OAuth2MailAuthenticatorBuilder {

    private String clientId;
    private String clientSecret;
    private String username;
    private String scope;
    private String tokenEndpoint;
    private String tenantId;
    /**
     * Used unless grantType is called; build passes it through even if it is later set to null.
     */
    private String grantType = "client_credentials"; // default

    private OAuth2MailAuthenticatorBuilder() {
        // Private constructor, use builder methods
    }

    /**
     * create a builder for Gmail
     */
    public static OAuth2MailAuthenticatorBuilder forGmail() {
        OAuth2MailAuthenticatorBuilder builder = new OAuth2MailAuthenticatorBuilder();
        // The presets cover only endpoint and scope; clientId, clientSecret and username must
        // still be set or build throws.
        builder.tokenEndpoint = "https://oauth2.googleapis.com/token";
        builder.scope = "https://www.googleapis.com/auth/gmail.send";
        return builder;
    }

    /**
     * create a builder for Office 365
     */
    public static OAuth2MailAuthenticatorBuilder forOffice365(String tenantId) {
        OAuth2MailAuthenticatorBuilder builder = new OAuth2MailAuthenticatorBuilder();
        // The tenant is fixed into the endpoint here, so a later tenantId call changes only the
        // tenantId field, not the endpoint; for tenant t1 the path after the host becomes t1
        // followed by /oauth2/v2.0/token.
        builder.tokenEndpoint = "https://login.microsoftonline.com/" + tenantId + "/oauth2/v2.0/token";
        builder.scope = "https://outlook.office365.com/.default";
        builder.tenantId = tenantId;
        return builder;
    }

    /**
     * set tenant ID
     */
    public OAuth2MailAuthenticatorBuilder tenantId(String tenantId) {
        this.tenantId = tenantId;
        return this;
    }

    /**
     * set client ID
     */
    public OAuth2MailAuthenticatorBuilder clientId(String clientId) {
        this.clientId = clientId;
        return this;
    }

    /**
     * set client Secret
     */
    public OAuth2MailAuthenticatorBuilder clientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
        return this;
    }

    /**
     * set username (email account)
     */
    public OAuth2MailAuthenticatorBuilder username(String username) {
        this.username = username;
        return this;
    }

    /**
     * set OAuth 2.0 scope
     */
    public OAuth2MailAuthenticatorBuilder scope(String scope) {
        this.scope = scope;
        return this;
    }

    /**
     * set the token endpoint
     */
    public OAuth2MailAuthenticatorBuilder tokenEndpoint(String tokenEndpoint) {
        this.tokenEndpoint = tokenEndpoint;
        return this;
    }

    /**
     * set grant type
     */
    public OAuth2MailAuthenticatorBuilder grantType(String grantType) {
        this.grantType = grantType;
        return this;
    }

    /**
     * build OAuth2MailAuthenticator
     *
     * @return OAuth2MailAuthenticator
     * @throws IllegalArgumentException 如果必要的設定缺失
     */
    public OAuth2MailAuthenticator build() {
        // verify required configuration
        if (clientId == null || clientId.trim().isEmpty()) {
            throw new IllegalArgumentException("Client ID 不能為空");
        }
        if (clientSecret == null || clientSecret.trim().isEmpty()) {
            throw new IllegalArgumentException("Client Secret 不能為空");
        }
        if (username == null || username.trim().isEmpty()) {
            throw new IllegalArgumentException("Username 不能為空");
        }

        // build OAuth2Config
        OAuth2Authenticator.OAuth2Config config = new OAuth2Authenticator.OAuth2Config();
        // Values are copied as given, untrimmed, so surrounding spaces that passed the blank check
        // reach the config.
        config.setClientId(clientId);
        config.setClientSecret(clientSecret);
        config.setTokenEndpoint(tokenEndpoint);
        config.setScope(scope);
        config.setGrantType(grantType);
        config.setUsername(username);
        config.setTenantId(tenantId);

        // The log line carries endpoint, scope and username, not the client secret.
        log.debug("建立 OAuth2MailAuthenticator: endpoint={}, scope={}, username={}",
                tokenEndpoint, scope, username);

        return new OAuth2MailAuthenticator(config);
    }

}
