package io.ixlatra.appfuse.notification.inapp;

import jakarta.persistence.Column;
import jakarta.persistence.EntityListeners;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.MappedSuperclass;

import java.time.Instant;
import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;
import org.springframework.data.annotation.CreatedDate;
import org.springframework.data.jpa.domain.support.AuditingEntityListener;

/**
 * Mapped-superclass base for a consuming project's own in-app notification
 * table, holding the fields a per-user notification delivery needs.
 */
@MappedSuperclass
@EntityListeners(AuditingEntityListener.class)
@Getter
@Setter
@NoArgsConstructor
public abstract class InAppNotificationBase {

    /**
     * Generated on first save and stored as its 36-character text form. It cannot be updated
     * afterwards.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.UUID)
    @JdbcTypeCode(SqlTypes.VARCHAR)
    @Column(length = 36, nullable = false, updatable = false)
    private UUID id;

    /**
     * Limited to 36 characters, the same as the id column. A longer user id does not fit.
     */
    @Column(name = "user_id", length = 36, nullable = false)
    private String userId;

    @Column(name = "notification_type", length = 100, nullable = false)
    private String type;

    @Column(length = 500, nullable = false)
    private String subject;

    @Column(nullable = false, length = Integer.MAX_VALUE)
    private String body;

    /** Optional deep link back into the consuming app. */
    @Column(name = "deep_link", length = 2000)
    private String deepLink;

    /**
     * Setting this through the Lombok setter leaves readAt untouched; markRead sets both.
     */
    @Column(name = "is_read", nullable = false)
    private boolean read = false;

    /**
     * Filled on insert by AuditingEntityListener only when Spring Data JPA auditing is enabled.
     * Otherwise it stays null and the non-null column rejects the row.
     */
    @CreatedDate
    @Column(name = "created_date", updatable = false, nullable = false)
    private Instant createdDate;

    /** Set when {@link #read} flips from {@code false} to {@code true}. */
    @Column(name = "read_at")
    private Instant readAt;

    /** Marks this notification read at {@code when} — no-op if already read. */
    public void markRead(Instant when) {
        // The guard keeps the first readAt. A later call with another time changes nothing.
        if (!read) {
            this.read = true;
            this.readAt = when;
        }
    }
}
