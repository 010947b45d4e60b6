package io.ixlatra.appfuse.mail;

/**
 * 寄信設定 (不可變): outgoing mail identity and transport credentials.
 * Decoupled from any DB entity.
 */
public record MailerSpec(
        String id,              // stable identity (id)
        String revision,        // content revision (version)
        Transport transport,
        Smtp smtp,
        OAuth2 oauth2,
        String fromAddress,     // "寄件地址"
        String fromName,        // "寄件名稱" (nullable)
        String noticeSubjectPrefix) {

    /**
     * Names the transport kind that goes with the smtp and oauth2 records.
     */
    public enum Transport { SMTP, OAUTH2 }

    /**
     * SMTP 連線與帳密設定
     */
    public record Smtp(String host, int port, String username, String password,
                       boolean ssl, boolean starttls) {
    }

    /**
     * OAuth2 credentials
     */
    public record OAuth2(String clientId, String clientSecret, String tenantId,
                         String scope, String tokenEndpoint, String account) {
    }

    /**
     * FROM header — "寄件名稱 <寄件地址>"，無寄件名稱時僅為寄件地址
     */
    public String from() {
        // Example: fromName N and fromAddress A give "N <A>". A null or blank name gives just A.
        // The name is neither quoted nor encoded here.
        return (fromName == null || fromName.isBlank()) ? fromAddress : fromName + " <" + fromAddress + ">";
    }
}
