/*
 * Spring MailException subtype that carries only a message and adds nothing else.
 */
package io.ixlatra.appfuse.mail;

import org.springframework.mail.MailException;

public class MailUnavailableException extends MailException {

    public MailUnavailableException(String msg) {
        super(msg);
    }

}
