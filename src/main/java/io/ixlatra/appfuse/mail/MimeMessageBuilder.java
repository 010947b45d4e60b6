/*
 * Wraps a Spring MimeMessageHelper around one MimeMessage created from a JavaMailSender, so
 * callers chain address, subject, body and attachment calls and then either take the message with
 * build or deliver it with send. Every setter writes straight into that same message, and each
 * checked MessagingException, UnsupportedEncodingException or IOException is rethrown as an
 * unchecked MailException. The attachment overloads skip null inputs instead of failing. Reusing
 * an instance keeps adding to the same message rather than starting a new one.
 */
package io.ixlatra.appfuse.mail;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.io.ByteArrayResource;
import org.springframework.lang.NonNull;
import org.springframework.mail.MailException;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;

/**
 * MimeMessage 的流暢建構器。可自由組合 from/to/cc、主旨、純文字或 HTML 內容與各種附件來源
 * （File、檔案路徑、byte[]、InputStream），簡化郵件構建流程。
 */
@Slf4j
public class MimeMessageBuilder {

    private final JavaMailSender mailSender;
    private final MimeMessage mimeMessage;
    private final MimeMessageHelper helper;

    /**
     * Multipart mode is needed by the attachment methods, because the helper refuses attachments
     * otherwise; UTF-8 is the encoding the helper applies to subject and text.
     */
    private MimeMessageBuilder(JavaMailSender mailSender) throws MessagingException {
        this.mailSender = mailSender;
        this.mimeMessage = mailSender.createMimeMessage();
        this.helper = new MimeMessageHelper(mimeMessage, true, "UTF-8");
    }

    public static MimeMessageBuilder create(JavaMailSender mailSender) {
        try {
            return new MimeMessageBuilder(mailSender);
        } catch (MessagingException e) {
            // MailException is abstract in Spring, so an empty anonymous subclass is thrown to
            // turn the checked exception into an unchecked one while keeping it as the cause.
            throw new MailException("Failed to create MimeMessageBuilder", e) {};
        }
    }

    public MimeMessageBuilder from(@NonNull String from) {
        try {
            helper.setFrom(from);
            return this;
        } catch (MessagingException e) {
            throw new MailException("Failed to set from", e) {};
        }
    }

    public MimeMessageBuilder to(@NonNull String to) {
        try {
            helper.addTo(to);
            return this;
        } catch (MessagingException e) {
            throw new MailException("Failed to add to", e) {};
        }
    }

    /**
     * Encoding the display name can throw UnsupportedEncodingException, which is wrapped the same
     * way as helper failures.
     */
    public MimeMessageBuilder to(String to, String name) {
        try {
            helper.addTo(new InternetAddress(to, name));
            return this;
        } catch (MessagingException | UnsupportedEncodingException e) {
            throw new MailException("Failed to add to", e) {};
        }
    }

    public MimeMessageBuilder cc(@NonNull String cc) {
        try {
            helper.addCc(cc);
            return this;
        } catch (MessagingException e) {
            throw new MailException("Failed to add cc", e) {};
        }
    }

    public MimeMessageBuilder cc(String cc, String name) {
        try {
            helper.addCc(new InternetAddress(cc, name));
            return this;
        } catch (MessagingException | UnsupportedEncodingException e) {
            throw new MailException("Failed to add cc", e) {};
        }
    }

    public MimeMessageBuilder bcc(@NonNull String bcc) {
        try {
            helper.addBcc(bcc);
            return this;
        } catch (MessagingException e) {
            throw new MailException("Failed to add bcc", e) {};
        }
    }

    public MimeMessageBuilder bcc(String bcc, String name) {
        try {
            helper.addBcc(new InternetAddress(bcc, name));
            return this;
        } catch (MessagingException | UnsupportedEncodingException e) {
            throw new MailException("Failed to add bcc", e) {};
        }
    }

    public MimeMessageBuilder subject(@NonNull String subject) {
        try {
            helper.setSubject(subject);
            return this;
        } catch (MessagingException e) {
            throw new MailException("Failed to set subject", e) {};
        }
    }

    public MimeMessageBuilder text(@NonNull String content) {
        try {
            // text, html and content all call setText on the same body, so the last call wins;
            // calling text and then html leaves only the HTML body.
            helper.setText(content, false);
            return this;
        } catch (MessagingException e) {
            throw new MailException("Failed to set text", e) {};
        }
    }

    public MimeMessageBuilder html(@NonNull String content) {
        try {
            helper.setText(content, true);
            return this;
        } catch (MessagingException e) {
            throw new MailException("Failed to set HTML", e) {};
        }
    }

    public MimeMessageBuilder content(@NonNull String content, boolean isHtml) {
        try {
            helper.setText(content, isHtml);
            return this;
        } catch (MessagingException e) {
            throw new MailException("Failed to set content", e) {};
        }
    }

    public MimeMessageBuilder attachment(String attachmentName, String attachmentPath) {
        // A null name or path skips the attachment silently rather than throwing, so callers get
        // no signal that nothing was attached.
        if (attachmentName != null && attachmentPath != null) {
            try {
                helper.addAttachment(attachmentName, new File(attachmentPath));
            } catch (MessagingException e) {
                throw new MailException("Failed to add attachment", e) {};
            }
        }
        return this;
    }

    public MimeMessageBuilder attachment(String attachmentName, File file) {
        if (attachmentName != null && file != null) {
            try {
                helper.addAttachment(attachmentName, file);
            } catch (MessagingException e) {
                throw new MailException("Failed to add attachment", e) {};
            }
        }
        return this;
    }

    public MimeMessageBuilder attachment(String attachmentName, byte[] data, String contentType) {
        if (attachmentName != null && data != null && contentType != null) {
            try {
                // contentType is required in this overload: a null one skips the attachment just
                // like a null name or data.
                helper.addAttachment(attachmentName, new ByteArrayResource(data), contentType);
            } catch (MessagingException e) {
                throw new MailException("Failed to add attachment", e) {};
            }
        }
        return this;
    }

    public MimeMessageBuilder attachment(InputStream inputStream, String filename) {
        // Passing a null content type makes the three-argument overload use the helper's
        // two-argument addAttachment, which derives the type from the filename.
        return attachment(inputStream, filename, null);
    }

    public MimeMessageBuilder attachment(InputStream inputStream, String filename, String contentType) {
        if (inputStream != null && filename != null) {
            try {
                // The whole stream is read into memory before attaching, so the attachment no
                // longer depends on the stream; this method never closes the stream, leaving that
                // to the caller.
                byte[] data = inputStream.readAllBytes();
                if (contentType != null) {
                    helper.addAttachment(filename, new ByteArrayResource(data), contentType);
                } else {
                    helper.addAttachment(filename, new ByteArrayResource(data));
                }
                log.debug("成功添加附件: {} (大小: {} bytes)", filename, data.length);
            } catch (IOException e) {
                throw new MailException("Failed to read attachment data from InputStream", e) {};
            } catch (MessagingException e) {
                throw new MailException("Failed to add attachment", e) {};
            }
        } else {
            // Unlike the other attachment overloads, this one logs a warning when it skips.
            log.warn("InputStream or filename is null, skipping attachment");
        }
        return this;
    }

    /**
     * Returns the same message object on every call, so later builder calls still change a message
     * already taken.
     */
    public MimeMessage build() {
        log.debug("MimeMessage 建立完成");
        return mimeMessage;
    }

    /**
     * Delivers through the JavaMailSender given to create; any failure it throws propagates as is,
     * and the success log runs only after send returns.
     */
    public void send() {
        MimeMessage message = build();
        mailSender.send(message);
        log.info("MimeMessage 發送成功");
    }
}
