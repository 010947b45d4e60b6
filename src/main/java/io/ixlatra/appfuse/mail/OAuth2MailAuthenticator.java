package io.ixlatra.appfuse.mail;

import io.ixlatra.appfuse.oauth2.OAuth2Authenticator;

import jakarta.mail.Authenticator;
import jakarta.mail.PasswordAuthentication;

import lombok.extern.slf4j.Slf4j;

/**
 * OAuth 2.0 SMTP 郵件認證器 此類別整合 Jakarta Mail 的 Authenticator 與 OAuth 2.0，
 * 在寄信認證時取得 Access Token 作為 SMTP AUTH 的密碼。
 *
 * < 使用範例 > OAuth2MailAuthenticator authenticator = new OAuth2MailAuthenticator(config);
 *
 * Properties props = new Properties();
 * props.put("mail.smtp.auth", "true"); props.put("mail.smtp.host", "smtp.gmail.com");
 * props.put("mail.smtp.port", "587"); props.put("mail.smtp.auth.mechanisms", "XOAUTH2");
 *
 * Session session = Session.getInstance(props, authenticator);
 */
@Slf4j
public class OAuth2MailAuthenticator extends Authenticator {

    private final OAuth2Authenticator.OAuth2Config config;
    private final OAuth2Authenticator oauth2Authenticator;

    /**
     * 建立新的 OAuth2MailAuthenticator 實例
     *
     * @param config OAuth 2.0 設定 (包含 client_id, client_secret, token endpoint 等)
     */
    public OAuth2MailAuthenticator(OAuth2Authenticator.OAuth2Config config) {
        this.config = config;
        // Each instance creates its own OAuth2Authenticator, so any token state it holds is not
        // shared with other instances.
        this.oauth2Authenticator = new OAuth2Authenticator();
    }

    /**
     * get the password authentication for SMTP. This method is called by Jakarta Mail when it
     * needs to authenticate to the SMTP server.
     *
     * @return PasswordAuthentication with the username and the access token, or null on failure
     */
    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        // Jakarta Mail calls this on each authentication. Returning null makes authentication fail
        // instead of throwing from here.
        try {
            // 取得 access token
            String accessToken = oauth2Authenticator.getAccessToken(config);

            if (accessToken == null) {
                return null;
            }

            // 在 SMTP AUTH 中，密碼欄位使用的是 Access Token（而非原始密碼） 使用者名稱則為授權的郵件帳號
            return new PasswordAuthentication(config.getUsername(), accessToken);

        } catch (Exception e) {
            // Every exception is caught and logged, so Jakarta Mail receives null rather than an
            // unchecked error.
            log.error("OAuth 2 郵件認證失敗", e);
            return null;
        }
    }

    /**
     * get token info for monitoring purposes
     *
     * @return TokenInfo
     */
    public OAuth2Authenticator.TokenInfo getTokenInfo() {
        return oauth2Authenticator.getTokenInfo(config);
    }

    /**
     * Clear cached tokens
     */
    public void clearToken() {
        oauth2Authenticator.clearToken(config);
    }

}
