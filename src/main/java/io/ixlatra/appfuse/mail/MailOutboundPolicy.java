package io.ixlatra.appfuse.mail;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * 對外寄信政策 (不可變)
 *
 * 對外發信的防火牆/除錯/重定向設定，作為 {@link Mailer} 的 value object；
 * 透過 {@link Builder} 建立，policy 本身不依賴 Spring。
 *
 * 外寄政策有三種：
 *
 *   1. firewalled          只寄到白名單網域，其餘封鎖
 *   2. debug-bypass        firewall 關閉、郵件寄到「真實收件人」（僅限正式環境）
 *   3. redirected-to-proxy 郵件改寄到單一測試信箱（展示/測試）
 *
 * @see Mailer#send(jakarta.mail.internet.MimeMessage)
 */
@Slf4j
public final class MailOutboundPolicy {

    private final boolean firewallActive;
    private final List<String> allowedDomains;
    private final boolean debugEnabled;
    private final boolean redirectActive;
    private final String redirectTo;
    private final String noticeSubjectPrefix;
    private final Map<String, String> noticeHeaders;

    private MailOutboundPolicy(boolean firewallActive, List<String> allowedDomains,
                               boolean debugEnabled, boolean redirectActive, String redirectTo,
                               String noticeSubjectPrefix, Map<String, String> noticeHeaders) {
        this.firewallActive      = firewallActive;
        // List.copyOf makes the list immutable, so later Builder calls cannot change a built
        // policy. Null elements never reach it because allowedDomains() skips them.
        this.allowedDomains      = List.copyOf(allowedDomains);
        this.debugEnabled        = debugEnabled;
        this.redirectActive      = redirectActive;
        this.redirectTo          = redirectTo;
        this.noticeSubjectPrefix = noticeSubjectPrefix;
        // Map.copyOf rejects null keys and values, so every notice header needs a non-null value.
        // The builder already drops blank names.
        this.noticeHeaders       = Map.copyOf(noticeHeaders);
    }

    public static Builder builder() {
        return new Builder();
    }

    /** 防火牆是否啟用 (啟用時僅允許 allowedDomains 網域) */
    public boolean isFirewallActive() {
        return firewallActive;
    }

    /** 防火牆允許的網域清單 (防火牆啟用時僅這些網域可收信) */
    public List<String> getAllowedDomains() {
        return allowedDomains;
    }

    /** 除錯模式是否啟用 */
    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    /** 是否啟用郵件重定向 */
    public boolean isRedirectActive() {
        return redirectActive;
    }

    /** 郵件重定向目標位址，測試與展示用；未啟用重定向時為 null */
    public String getRedirectTo() {
        return redirectTo;
    }

    /**
     * 主旨前綴（展示/訓練用）；未設定時為 null。
     */
    public String getNoticeSubjectPrefix() {
        return noticeSubjectPrefix;
    }

    /**
     * 通知標頭（展示/訓練用），key = header name，value = header value；空表示不加任何標頭。
     */
    public Map<String, String> getNoticeHeaders() {
        return noticeHeaders;
    }

    /** policy 摘要 （偵錯用） */
    public Map<String, Object> describe() {
        // Keys stay in insertion order. The redirect address and the notice settings are left out
        // of this summary.
        Map<String, Object> policy = new LinkedHashMap<>();
        policy.put("firewallActive", firewallActive);
        policy.put("allowedDomains", allowedDomains);
        policy.put("debugEnabled", debugEnabled);
        policy.put("redirectActive", redirectActive);
        return policy;
    }

    /**
     * Mutable builder that collects settings; build() validates the combination. Each finish()
     * copies the list and map, so one builder can produce several independent policies.
     */
    public static final class Builder {

        private boolean firewallEnabled = false;
        private final List<String> allowedDomains = new ArrayList<>();
        private boolean debugEnabled = false;
        private boolean redirectEnabled = false;
        private String redirectTo;
        private String noticeSubjectPrefix;
        private final Map<String, String> noticeHeaders = new LinkedHashMap<>();
        private boolean mailConfigured = false;

        private Builder() {
        }

        public Builder firewall(boolean enabled) {
            this.firewallEnabled = enabled;
            return this;
        }

        /** 加入允許的網域; 可多次呼叫累加 */
        public Builder allowedDomains(String... domains) {
            if (domains != null) {
                for (String domain : domains) {
                    if (domain != null && !domain.isBlank()) {
                        // Domains are trimmed but not lowercased or deduplicated, so a repeated
                        // domain appears twice.
                        this.allowedDomains.add(domain.trim());
                    }
                }
            }
            return this;
        }

        public Builder debug(boolean enabled) {
            this.debugEnabled = enabled;
            return this;
        }

        /** 設定郵件重定向 (測試與展示用); {@code to} 為 blank 時目標位址為 null。 */
        public Builder redirect(boolean enabled, String to) {
            this.redirectEnabled = enabled;
            // enabled=true with a blank address leaves redirectTo null, which build() treats as a
            // misconfigured redirect.
            this.redirectTo = (to != null && !to.isBlank()) ? to.trim() : null;
            return this;
        }

        public Builder redirectTo(String to) {
            // Redirect is enabled exactly when the address is non-blank, so this form never
            // triggers the blank-redirect error.
            return redirect(to != null && !to.isBlank(), to);
        }

        /** set the 主旨前綴 (展示/訓練用); Blank/null 表示不加前綴. */
        public Builder noticeSubjectPrefix(String prefix) {
            // The prefix is kept untrimmed, unlike domains and the redirect address, so
            // surrounding spaces survive.
            this.noticeSubjectPrefix = (prefix != null && !prefix.isBlank()) ? prefix : null;
            return this;
        }

        /** register one notice header (展示/訓練用); no-op for a blank name. */
        public Builder noticeHeader(String name, String value) {
            if (name != null && !name.isBlank()) {
                // A repeated name overwrites the earlier value and keeps its first position in
                // insertion order.
                this.noticeHeaders.put(name, value);
            }
            return this;
        }

        /** register a batch of notice headers (展示/訓練用)  */
        public Builder noticeHeaders(Map<String, String> headers) {
            if (headers != null) {
                headers.forEach(this::noticeHeader);
            }
            return this;
        }

        /**
         * declare whether classic mail (SMTP) is configured. When {@code true} a
         * misconfigured policy fails fast (exception); when {@code false} it degrades
         * with a warning.
         */
        public Builder mailConfigured(boolean configured) {
            this.mailConfigured = configured;
            return this;
        }

        /**
         * 建立 {@link MailOutboundPolicy}，並驗證設定組合。
         *
         * @throws IllegalStateException mailConfigured 為 true 且為下列 invalid combination:
         *                               <ul>
         *                                 <li>redirect enabled but the redirect address is blank</li>
         *                                 <li>firewall enabled but with no domains allowed</li>
         *                               </ul>
         */
        public MailOutboundPolicy build() {
            // redirect enabled but the redirect address is blank
            if (redirectEnabled && redirectTo == null) {
                // The blank-redirect case is checked first, so it never reaches the firewall
                // checks. When degrading, redirect is off and the firewall keeps its requested
                // state, even with an empty allow-list.
                if (mailConfigured) {
                    // classic SMTP: a misconfigured explicit outbound policy is fail-fast
                    throw new IllegalStateException("Mail redirect is enabled but the redirect address is blank — "
                            + "redirect would NOT take effect. Set the redirect target (reference wiring: "
                            + "app.mail.redirect.to) in the environment configuration.");
                }
                // no classic SMTP configured — degrade, don't fail to boot
                log.warn("Mail redirect enabled but the redirect address is blank — redirect NOT in effect.");
                return finish(firewallEnabled, false);
            }

            // At this point this always equals redirectEnabled, because the blank-address case has
            // already returned.
            boolean redirectActive = redirectEnabled && redirectTo != null;
            // Redirect takes precedence: the policy reports the firewall inactive even when
            // firewall(true) was set.
            if (redirectActive) {
                // Test/demo only — log the activation
                log.warn("Mail redirect ACTIVE — all outgoing mail captured to {} (firewall not in effect). "
                        + "Test/demo only; never in production.", redirectTo);
                // firewall is irrelevant under active redirect: no allowed-domains required
                return finish(false, true);
            }

            // allowed-domains required only when no other policy
            if (firewallEnabled && allowedDomains.isEmpty()) {
                // Firewall on with an empty allow-list: without classic SMTP this builds a policy
                // that blocks everything; with it, build() throws.
                if (!mailConfigured) {
                    // no classic SMTP configured — warn, don't fail-fast, so the app still boots
                    log.warn("Mail firewall ENABLED with an empty allow-list — ALL outgoing mail is blocked. If "
                            + "this deployment sends mail via per-scope settings, declare an outbound policy (reference "
                            + "wiring: app.mail.firewall.allowed-domains / firewall.enabled=false / "
                            + "app.mail.redirect.*).");
                    return finish(true, false);
                }
                // classic SMTP: an all-blocking firewall is fail-fast
                throw new IllegalStateException("Mail firewall is enabled with an empty allow-list — this blocks ALL mail. "
                        + "Declare an outbound policy in the environment configuration (reference wiring: "
                        + "add app.mail.firewall.allowed-domains for test, set "
                        + "app.mail.firewall.enabled=false for full send in production, or enable app.mail.redirect.*).");
            }

            // The debug flag plays no part in this choice; it is only carried into the policy.
            if (!firewallEnabled) {
                // debug-bypass (firewall off, real delivery) — production only
                log.warn("Mail firewall DISABLED — outgoing mail reaches REAL recipients. Production only.");
            } else {
                log.info("Mail firewall ENABLED — allowed domains: {}", allowedDomains);
            }
            return finish(firewallEnabled, false);
        }

        /** redirectTo is kept only when the redirect is active. */
        private MailOutboundPolicy finish(boolean firewallActive, boolean redirectActive) {
            // allowedDomains is stored even when the firewall is inactive, so readers should check
            // isFirewallActive() first.
            return new MailOutboundPolicy(firewallActive, allowedDomains,
                    debugEnabled, redirectActive, redirectActive ? redirectTo : null,
                    noticeSubjectPrefix, noticeHeaders);
        }
    }
}
