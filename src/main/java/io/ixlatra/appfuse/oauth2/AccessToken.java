package io.ixlatra.appfuse.oauth2;

import io.ixlatra.appfuse.json.ObjectMapperBuilder;

import java.time.Instant;
import java.util.Base64;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;

/**
 * OAuth2 Access Token 數據類
 * 支持 JWT 解析和過期驗證
 */
@Getter
@Setter
public class AccessToken {

    private final static ObjectMapper objectMapper = ObjectMapperBuilder.defaultObjectMapper();

    protected String access_token;
    protected Long expires_in;
    protected String token_type;
    protected Instant expiryDate;

    public String getAccessToken() {
        return access_token;
    }
    
    public String getTokenType() {
        return token_type;
    }

    /**
     * 獲取過期時間
     * 未設定時從 JWT payload 的 exp 欄位解析
     */
    public Instant getExpiryDate() throws JacksonException {
        // Parsed lazily and then cached: the first call reads "exp" from the JWT payload, the
        // second dot-separated part, base64url-encoded JSON, or else counts expires_in from now.
        // A value set beforehand is returned as is.
        if (expiryDate == null) {
            // 嘗試解析JWT token
            String[] chunks = access_token.split("\\.");
            Object expClaim = null;
            if (chunks.length > 1) {
                Base64.Decoder decoder = Base64.getUrlDecoder();
                Map<?, ?> payload = objectMapper.readValue(new String(decoder.decode(chunks[1])), Map.class);
                expClaim = payload == null ? null : payload.get("exp");
            }
            if (expClaim != null) {
                // "exp" is epoch seconds. For example, 1700000000 becomes 1700000000000 ms.
                long exp = Long.parseLong(expClaim.toString()) * 1000;
                expiryDate = Instant.ofEpochMilli(exp);
            } else if (expires_in != null) {
                expiryDate = Instant.now().plusSeconds(expires_in);
            }
        }
        return expiryDate;
    }

    /**
     * 檢查 token 是否有效（未過期）
     */
    public boolean isNotExpired() throws JacksonException {
        // Must be strictly after now, so an expiry equal to the current instant counts as expired.
        return getExpiryDate().isAfter(Instant.now());
    }
}
