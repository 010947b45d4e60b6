package io.ixlatra.appfuse.mail;

import java.util.Optional;

/**
 * 提供寄信設定 ({@link MailerSpec}) 的 SPI：預設設定，及可選的具名設定。
 * 部署沒有寄信設定時回傳 empty。
 */
@FunctionalInterface
public interface MailerSpecProvider {

    /**
     * @return the current default setting, or empty if none.
     */
    Optional<MailerSpec> currentDefault();

    /**
     * 依名稱解析寄信設定，找不到時回傳 empty。預設實作一律回傳 empty。
     *
     * @param configName 寄信設定名稱
     */
    default Optional<MailerSpec> byName(String configName) {
        // Providers that only supply a default need not override this; with the default, every
        // name resolves to empty.
        return Optional.empty();
    }
}
