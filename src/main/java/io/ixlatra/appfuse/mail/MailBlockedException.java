/*
 * Spring MailException subtype carrying only a message, letting callers catch blocked outbound
 * mail separately.
 */
package io.ixlatra.appfuse.mail;

import org.springframework.mail.MailException;

/**
 * 外寄信件被防火牆封鎖的例外
 *
 * 當外寄信件被封鎖時，呼叫方可透過此例外明確得知並提示使用者。
 *
 * @see MailOutboundPolicy
 */
public class MailBlockedException extends MailException {
    public MailBlockedException(String msg) {
        super(msg);
    }
}
