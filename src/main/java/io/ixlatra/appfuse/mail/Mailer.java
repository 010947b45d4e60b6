/*
 * Declares the sending contract: compose hands out a MimeMessageBuilder to assemble a message,
 * send delivers a finished MimeMessage and reports failure as an unchecked MailException, and
 * testConnection returns a MailConnectionTestResult. That result type only stores its five
 * constructor values, without validating them, and exposes them through getters.
 */
package io.ixlatra.appfuse.mail;

import jakarta.mail.internet.MimeMessage;

import org.springframework.mail.MailException;

/**
 * 發送郵件介面
 */
public interface Mailer {

    /**
     * 建立郵件建構器
     *
     * @return MimeMessageBuilder
     */
    public MimeMessageBuilder compose();

    /**
     * 發送郵件
     *
     * @param mimeMessage MimeMessage
     * @throws MailException 如果發送失敗
     */
    public void send(MimeMessage mimeMessage) throws MailException;

    /**
     * 測試郵件服務連接
     *
     * @return 連接測試結果
     */
    public MailConnectionTestResult testConnection();

    /**
     * 郵件連接測試結果
     */
    public class MailConnectionTestResult {
        private final boolean success;
        private final String message;
        private final String host;
        private final int port;
        private final String username;

        public MailConnectionTestResult(boolean success, String message, String host, int port, String username) {
            this.success = success;
            this.message = message;
            this.host = host;
            this.port = port;
            this.username = username;
        }

        public boolean isSuccess() {
            return success;
        }

        public String getMessage() {
            return message;
        }

        public String getHost() {
            return host;
        }

        public int getPort() {
            return port;
        }

        public String getUsername() {
            return username;
        }

        @Override
        public String toString() {
            // Each quoted %s field prints a null value as the text null, while port uses %d and so
            // always prints as a number.
            return String.format(
                    "MailConnectionTestResult{success=%s, message='%s', host='%s', port=%d, username='%s'}",
                    success, message, host, port, username
            );
        }
    }

}
