/*
 * Hands out OAuth 2.0 access tokens for a given client configuration and caches them in memory,
 * keyed by client id, token endpoint and username. Both public getters go through getValidToken: a
 * cached token that has not expired is returned without locking; otherwise, under one lock, it
 * tries a refresh-token grant and then a fresh grant. The token endpoint is posted to as a form,
 * and the JSON reply is mapped into TokenResponse and then TokenInfo with an expiry one minute
 * early. Every failure is logged and turned into a null result instead of an exception.
 */
package io.ixlatra.appfuse.oauth2;

import java.time.Instant;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

import tools.jackson.databind.ObjectMapper;

/**
 * OAuth 2.0 認證管理器
 * 專門用於處理 OAuth 2.0 認證，獨立於其他認證流程
 */
@Slf4j
public class OAuth2Authenticator {

    /**
     * Built with default settings in the constructor and shared by all requests of this instance.
     */
    private final RestTemplate restTemplate;
    private final ObjectMapper objectMapper;

    // Token 快取
    private final ConcurrentHashMap<String, TokenInfo> tokenCache = new ConcurrentHashMap<>();
    /**
     * One lock covers every cache key, so token fetches for different configurations wait on each
     * other, not only fetches for the same key.
     */
    private final ReentrantLock tokenLock = new ReentrantLock();

    public OAuth2Authenticator() {
        this.restTemplate = new RestTemplate();
        this.objectMapper = new ObjectMapper();
    }

    /**
     * OAuth 2.0 配置
     */
    @Data
    public static class OAuth2Config {
        private String clientId;
        private String clientSecret;
        /**
         * Used both as the POST target and as part of the cache key.
         */
        private String tokenEndpoint;
        private String scope;
        private String grantType = "client_credentials"; // 默認使用客戶端憑證
        /**
         * Only read when building the cache key; it is never sent to the endpoint.
         */
        private String username;
        /**
         * Sent as the "tenant" form field, and only on a fresh grant, not on a refresh.
         */
        private String tenantId; // 多租戶支援（可選）
    }

    /**
     * Token 資訊
     */
    @Data
    public static class TokenInfo {
        private String accessToken;
        private String refreshToken;
        private String tokenType;
        private String scope;
        /**
         * Already moved back by 60 seconds from the server's lifetime when the token is built
         * here.
         */
        private Instant expiresAt;
    }

    /**
     * 取得 OAuth 2.0 access token
     */
    public String getAccessToken(OAuth2Config config) {
        // Returns null whenever neither a cached, a refreshed nor a new token is available.
        String cacheKey = getCacheKey(config);
        TokenInfo tokenInfo = getValidToken(cacheKey, config);
        return tokenInfo != null ? tokenInfo.getAccessToken() : null;
    }

    /**
     * 取得 Token 資訊
     */
    public TokenInfo getTokenInfo(OAuth2Config config) {
        String cacheKey = getCacheKey(config);
        return getValidToken(cacheKey, config);
    }

    /**
     * 清除特定 Token 快取
     */
    public void clearToken(OAuth2Config config) {
        String cacheKey = getCacheKey(config);
        // Only the local entry is dropped; the token is not revoked at the server, and the next
        // call fetches a new one.
        tokenCache.remove(cacheKey);
        log.debug("已清除 Token 快取: {}", cacheKey);
    }

    /**
     * 清除所有 Token 快取
     */
    public void clearAllTokens() {
        tokenCache.clear();
        log.debug("已清除所有 Token 快取");
    }

    /**
     * 取得有效的 Token
     */
    private TokenInfo getValidToken(String cacheKey, OAuth2Config config) {
        // 查找快取中的 Token
        TokenInfo cachedToken = tokenCache.get(cacheKey);
        // Fast path without the lock: a null expiresAt counts as not expired, so such an entry is
        // returned for as long as it is cached.
        if (cachedToken != null && !isTokenExpired(cachedToken)) {
            return cachedToken;
        }

        // 需要獲取新的 Token
        tokenLock.lock();
        // Another thread may have fetched a token while this one waited for the lock, so the cache
        // is read again before any network call.
        try {
            // Double-check pattern
            cachedToken = tokenCache.get(cacheKey);
            if (cachedToken != null && !isTokenExpired(cachedToken)) {
                return cachedToken;
            }

            // 嘗試刷新 Token
            if (cachedToken != null && cachedToken.getRefreshToken() != null) {
                // A refresh is tried only when an expired entry holds a refresh token; if it
                // yields null, control falls through to a full new grant.
                TokenInfo refreshedToken = refreshToken(cachedToken.getRefreshToken(), config);
                if (refreshedToken != null) {
                    tokenCache.put(cacheKey, refreshedToken);
                    return refreshedToken;
                }
            }

            // 重新請求 Token
            TokenInfo newToken = requestNewToken(config);
            // On failure nothing is written, so an expired entry stays in the cache and the next
            // call tries refresh and request again.
            if (newToken != null) {
                tokenCache.put(cacheKey, newToken);
                return newToken;
            }

            // Reached when the refresh and the new request both failed.
            return null;
        } finally {
            tokenLock.unlock();
        }
    }

    /**
     * 請求新的 Token
     */
    private TokenInfo requestNewToken(OAuth2Config config) {
        try {
            // 設置請求標頭
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

            // 構建請求參數
            MultiValueMap<String, String> body =
                    new LinkedMultiValueMap<>();
            // The refresh_token grant is built in its own method; here grant_type comes from the
            // config, by default client_credentials.
            body.add("grant_type", config.getGrantType());
            body.add("client_id", config.getClientId());
            body.add("client_secret", config.getClientSecret());
            body.add("scope", config.getScope());

            // The tenant field is added only when a tenant id is set.
            if (config.getTenantId() != null) {
                body.add("tenant", config.getTenantId());
            }

            HttpEntity<MultiValueMap<String, String>> request =
                    new HttpEntity<>(body, headers);

            // 發送請求
            log.debug("請求 OAuth 2 token: {}", config.getTokenEndpoint());
            // RestTemplate's default error handler throws on 4xx and 5xx replies, which the catch
            // below turns into null.
            ResponseEntity<String> response = restTemplate.postForEntity(
                    config.getTokenEndpoint(),
                    request,
                    String.class);

            // Only status 200 is accepted; any other 2xx status with a token body still yields
            // null.
            if (response.getStatusCode() == HttpStatus.OK) {
                // 使用 TokenResponse 來正確處理不同提供者的 token 回應格式
                TokenResponse tokenResponse =
                        objectMapper.readValue(response.getBody(), TokenResponse.class);

                // 驗證 token 回應有效性
                if (!tokenResponse.isValid()) {
                    log.error("收到無效的 token 回應: {}", response.getBody());
                    return null;
                }

                TokenInfo tokenInfo = new TokenInfo();
                tokenInfo.setAccessToken(tokenResponse.getAccessToken());
                tokenInfo.setRefreshToken(tokenResponse.getRefreshToken());
                // The 60-second margin renews a token before the server rejects it: expires_in
                // 3600 gives an expiry 3540 seconds from now, while expires_in 30 gives a time 30
                // seconds in the past, so the next lookup already treats it as expired.
                tokenInfo.setExpiresAt(Instant.now().plusSeconds(tokenResponse.getEffectiveExpiresIn() - 60)); // 提前 1 分鐘過期
                tokenInfo.setTokenType(tokenResponse.getNormalizedTokenType());
                tokenInfo.setScope(tokenResponse.getScope());

                log.info("成功取得 OAuth 2 token，過期時間: {}, 提供者特定字段: scope={}, resource={}",
                        tokenInfo.getExpiresAt(), tokenResponse.getScope(), tokenResponse.getResource());
                return tokenInfo;
            }

            return null;
        } catch (Exception e) {
            // Covers network errors, non-2xx statuses, JSON parse errors and exceptions from the
            // TokenResponse helpers alike.
            log.error("取得 OAuth 2 token 失敗", e);
            return null;
        }
    }

    /**
     * 刷新 Token
     */
    private TokenInfo refreshToken(String refreshToken, OAuth2Config config) {
        try {
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

            MultiValueMap<String, String> body =
                    new LinkedMultiValueMap<>();
            // Scope and tenant are not sent with a refresh, only client credentials and the
            // refresh token.
            body.add("grant_type", "refresh_token");
            body.add("client_id", config.getClientId());
            body.add("client_secret", config.getClientSecret());
            body.add("refresh_token", refreshToken);

            HttpEntity<MultiValueMap<String, String>> request =
                    new HttpEntity<>(body, headers);

            log.debug("刷新 OAuth 2 token");
            ResponseEntity<String> response = restTemplate.postForEntity(
                    config.getTokenEndpoint(),
                    request,
                    String.class);

            if (response.getStatusCode() == HttpStatus.OK) {
                // 使用 TokenResponse 來正確處理不同提供者的 token 回應格式
                TokenResponse tokenResponse =
                        objectMapper.readValue(response.getBody(), TokenResponse.class);

                // 驗證 token 回應有效性
                if (!tokenResponse.isValid()) {
                    log.error("刷新 token 收到無效回應: {}", response.getBody());
                    return null;
                }

                TokenInfo tokenInfo = new TokenInfo();
                tokenInfo.setAccessToken(tokenResponse.getAccessToken());
                // Keeping the old refresh token lets a later refresh still run when the server
                // does not rotate it.
                tokenInfo.setRefreshToken(tokenResponse.getRefreshToken() != null ?
                        tokenResponse.getRefreshToken() : refreshToken); // 如果沒有新的 refresh token，使用舊的
                tokenInfo.setExpiresAt(Instant.now().plusSeconds(tokenResponse.getEffectiveExpiresIn() - 60));
                tokenInfo.setTokenType(tokenResponse.getNormalizedTokenType());
                tokenInfo.setScope(tokenResponse.getScope());

                log.info("成功刷新 OAuth 2 token");
                return tokenInfo;
            }

            return null;
        } catch (Exception e) {
            log.error("刷新 OAuth 2 token 失敗", e);
            return null;
        }
    }

    /**
     * 檢查 Token 是否過期
     */
    private boolean isTokenExpired(TokenInfo tokenInfo) {
        // Expired only once the current time is strictly after expiresAt; a missing expiry never
        // counts as expired.
        return tokenInfo.getExpiresAt() != null &&
               Instant.now().isAfter(tokenInfo.getExpiresAt());
    }

    /**
     * 生成快取鍵
     */
    private String getCacheKey(OAuth2Config config) {
        // Scope, grant type and tenant are not in the key, so configurations that differ only in
        // them share a single entry. Example: client "app", endpoint E, no username gives
        // "app:E:system".
        return config.getClientId() + ":" + config.getTokenEndpoint() + ":" +
               (config.getUsername() != null ? config.getUsername() : "system");
    }

    /**
     * 統一的 Token 回應類，支援不同提供者的回應格式
     */
    @Data
    private static class TokenResponse {
        @com.fasterxml.jackson.annotation.JsonProperty("access_token")
        private String accessToken;

        @com.fasterxml.jackson.annotation.JsonProperty("refresh_token")
        private String refreshToken;

        @com.fasterxml.jackson.annotation.JsonProperty("token_type")
        private String tokenType;

        @com.fasterxml.jackson.annotation.JsonProperty("expires_in")
        private Long expiresIn;

        @com.fasterxml.jackson.annotation.JsonProperty("ext_expires_in")
        private Long extExpiresIn;

        @com.fasterxml.jackson.annotation.JsonProperty("scope")
        private String scope;

        @com.fasterxml.jackson.annotation.JsonProperty("resource")
        private String resource;

        @com.fasterxml.jackson.annotation.JsonProperty("id_token")
        private String idToken;

        /**
         * 取得有效的過期時間（秒）
         * 優先使用 expires_in，如果沒有則使用 ext_expires_in，最後使用預設值 3600
         */
        public long getEffectiveExpiresIn() {
            // Zero or negative values are skipped like missing ones; with expires_in 0 and
            // ext_expires_in 7200 the result is 7200.
            if (expiresIn != null && expiresIn > 0) {
                return expiresIn;
            }
            if (extExpiresIn != null && extExpiresIn > 0) {
                return extExpiresIn;
            }
            // 預設 1 小時
            return 3600;
        }

        /**
         * 驗證 token 回應的有效性
         */
        public boolean isValid() {
            // A token made only of whitespace is rejected as well as a missing one.
            return accessToken != null && !accessToken.trim().isEmpty();
        }

        /**
         * 取得標準化的 token_type（確保首字母大寫）
         */
        public String getNormalizedTokenType() {
            // Otherwise the first character is upper-cased and the rest lower-cased, so "bearer"
            // and "BEARER" both become "Bearer"; an empty string makes substring throw, which the
            // callers' catch blocks turn into a null token.
            if (tokenType == null) {
                return "Bearer";
            }
            // 確保首字母大寫（標準格式）
            return tokenType.substring(0, 1).toUpperCase() + tokenType.substring(1).toLowerCase();
        }
    }
}
