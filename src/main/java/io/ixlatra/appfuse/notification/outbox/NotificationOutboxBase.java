package io.ixlatra.appfuse.notification.outbox;

import io.ixlatra.appfuse.exception.ConflictException;
import io.ixlatra.appfuse.notification.ChannelType;

import jakarta.persistence.Column;
import jakarta.persistence.EntityListeners;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.PersistenceException;
import jakarta.persistence.PrePersist;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;
import org.springframework.data.annotation.CreatedDate;
import org.springframework.data.annotation.LastModifiedDate;
import org.springframework.data.jpa.domain.support.AuditingEntityListener;

/**
 * One user-facing notification accepted for durable delivery, dispatched by
 * {@link NotificationOutboxDispatcher}.
 *
 * <p>ORM-agnostic: all persistence metadata is on the {@link MappedSuperclass}
 * and inherited by the single-tenant or multi-tenant entity. Table name, lifecycle
 * hooks, and multi-tenancy wiring live on the concrete {@code @Entity}.
 *
 * <p>State machine: {@code PENDING → SENDING → SENT}, or {@code SENDING → FAILED
 * → SENDING → …}, ending at {@code SENT} or {@code DEAD} once retries are
 * exhausted. A row claimed by a crashed worker stays {@code SENDING} and is
 * reclaimed after the claim timeout - delivery is at-least-once.
 */
@MappedSuperclass
@EntityListeners(AuditingEntityListener.class)
@Getter
@Setter
@NoArgsConstructor
public abstract class NotificationOutboxBase implements OutboxView {

    /** Cap on {@link #lastError}. */
    public static final int MAX_ERROR_LENGTH = 2000;

    /**
     * The UUID is stored as 36-character text, so outbox_id in the log uses the same form.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.UUID)
    @JdbcTypeCode(SqlTypes.VARCHAR)
    @Column(name = "id", length = 36, nullable = false, updatable = false)
    private UUID id;

    @Column(name = "notification_type", length = 100, nullable = false)
    private String type;

    @Enumerated(EnumType.STRING)
    @Column(name = "channel", length = 20, nullable = false)
    private ChannelType channel;

    /** Null when the notification has no single user recipient. */
    @Column(name = "recipient_user_id", length = 36)
    private String recipientUserId;

    @Column(name = "recipient_address", length = 320, nullable = false)
    private String recipientAddress;

    /** Optional CC recipient addresses as a JSON array string. */
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    @Column(name = "cc_recipient_addresses", length = Integer.MAX_VALUE)
    private String ccRecipientAddressesJson = "[]";

    @Column(name = "subject", length = Integer.MAX_VALUE, nullable = false)
    private String subject;

    @Column(name = "body", nullable = false, length = Integer.MAX_VALUE)
    private String body;

    @Column(name = "deep_link", length = Integer.MAX_VALUE)
    private String deepLink;

    @Column(name = "dedupe_key", length = 200, nullable = false)
    private String dedupeKey;

    /**
     * A new row starts as PENDING, so initializeNextAttemptAt makes it due when it is created.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "status", length = 20, nullable = false)
    private OutboxStatus status = OutboxStatus.PENDING;

    @Column(name = "attempts", nullable = false)
    private int attempts = 0;

    /**
     * With the default of 5, recordFailure dead-letters the row on its fifth failed attempt.
     */
    @Column(name = "max_attempts", nullable = false)
    private int maxAttempts = 5;

    /** When the row is next eligible for dispatch; pushed out with exponential backoff after each failure. */
    @Column(name = "next_attempt_at")
    private Instant nextAttemptAt;

    /** Latest time the notification may be delivered; after it the row is suppressed. */
    @Column(name = "delivery_expires_at")
    private Instant deliveryExpiresAt;

    @Column(name = "last_error", length = MAX_ERROR_LENGTH)
    private String lastError;

    @CreatedDate
    @Column(name = "created_date", updatable = false, nullable = false)
    private Instant createdDate;

    @LastModifiedDate
    @Column(name = "last_modified_date", nullable = false)
    private Instant lastModifiedDate;

    @Column(name = "sent_at")
    private Instant sentAt;

    @Override
    public List<String> getCcRecipientAddresses() {
        // Decoded from the JSON column on every call; the raw string has no Lombok getter or
        // setter, so callers only see the list.
        return RecipientAddressListCodec.decode(ccRecipientAddressesJson);
    }

    public void setCcRecipientAddresses(List<String> addresses) {
        // Stores the encoded form; the getter decodes it again when it is read.
        this.ccRecipientAddressesJson = RecipientAddressListCodec.encode(addresses);
    }

    @PrePersist
    protected void initializeNextAttemptAt() {
        // Only dispatchable rows get a due time. findDueForDispatch and claim both require
        // nextAttemptAt <= now, so a null value would never match.
        if ((status == OutboxStatus.PENDING || status == OutboxStatus.FAILED) && nextAttemptAt == null) {
            // Depends on the auditing listener in @EntityListeners running before this entity
            // callback. Without it there is no timestamp to copy.
            if (createdDate == null) {
                throw new PersistenceException("JPA auditing must populate createdDate before persisting a dispatchable notification outbox row");
            }
            // Reuse the auditing timestamp so the row is due as soon as it is created.
            nextAttemptAt = createdDate;
        }
    }

    public void markSent(Instant sentAt) {
        this.status = OutboxStatus.SENT;
        this.sentAt = sentAt;
        // Cleared so the row no longer matches any due query.
        this.nextAttemptAt = null;
        this.lastError = null;
    }

    /** Marks the notification as intentionally dropped by policy instead of retryable failure. */
    public void markSuppressed(String error) {
        this.status = OutboxStatus.SUPPRESSED;
        this.nextAttemptAt = null;
        this.lastError = truncate(error);
    }

    /**
     * Records a failed attempt. Stays {@link OutboxStatus#FAILED} with the given
     * next attempt time until {@link #maxAttempts} is reached, then dead-letters.
     */
    public void recordFailure(String error, Instant nextAttemptTime) {
        // attempts counts failed attempts. Once it reaches maxAttempts the row becomes DEAD and
        // nextAttemptTime is ignored.
        this.attempts++;
        this.lastError = truncate(error);
        if (this.attempts >= this.maxAttempts) {
            this.status = OutboxStatus.DEAD;
            this.nextAttemptAt = null;
        } else {
            this.status = OutboxStatus.FAILED;
            this.nextAttemptAt = nextAttemptTime;
        }
    }

    /**
     * Re-arms the row so the dispatcher picks it up again with a fresh attempt
     * count. A no-op on {@code PENDING} (already queued); rejects a row that is
     * currently {@code SENDING}.
     */
    public void requeue(Instant nextAttemptAt) {
        // A SENDING row may be in the middle of delivery. Re-arming it would let a second worker
        // claim it while the first is still sending.
        if (this.status == OutboxStatus.SENDING) {
            throw new ConflictException("Cannot requeue a notification that is currently being delivered (SENDING)");
        }
        // Returning early keeps the current attempt count and due time.
        if (this.status == OutboxStatus.PENDING) {
            return;
        }
        // Reached from SENT, FAILED, DEAD or SUPPRESSED. sentAt is cleared so a row that was
        // already sent is treated as undelivered again.
        this.status = OutboxStatus.PENDING;
        this.attempts = 0;
        this.nextAttemptAt = nextAttemptAt;
        this.lastError = null;
        this.sentAt = null;
    }

    /**
     * Null stays null; text longer than MAX_ERROR_LENGTH keeps its first 2000 characters.
     */
    private static String truncate(String value) {
        if (value == null) {
            return null;
        }
        return value.length() <= MAX_ERROR_LENGTH ? value : value.substring(0, MAX_ERROR_LENGTH);
    }
}
