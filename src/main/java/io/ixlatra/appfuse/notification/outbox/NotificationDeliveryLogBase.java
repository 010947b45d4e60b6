/*
 * Maps one delivery-attempt record onto columns that concrete entities inherit: a
 * provider-generated UUID key kept as text, the outbox row it belongs to, a copy of the type,
 * channel and address, the attempt number and outcome, and a capped detail string. The auditing
 * listener fills in the attempt time on insert.
 */
package io.ixlatra.appfuse.notification.outbox;

import io.ixlatra.appfuse.notification.ChannelType;

import jakarta.persistence.Column;
import jakarta.persistence.EntityListeners;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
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
 * One attempt to deliver a notification over one channel.
 *
 * <p>ORM-agnostic: all persistence metadata is on the {@link MappedSuperclass}
 * and inherited by the single-tenant or multi-tenant entity. Table name and
 * multi-tenancy wiring live on the concrete {@code @Entity}.
 */
@MappedSuperclass
@EntityListeners(AuditingEntityListener.class)
@Getter
@Setter
@NoArgsConstructor
public abstract class NotificationDeliveryLogBase {

    /**
     * Shared by the detail column length and setDetail, so detail text written through the setter
     * never exceeds the column.
     */
    public static final int MAX_DETAIL_LENGTH = 2000;

    @Id
    @GeneratedValue(strategy = GenerationType.UUID)
    @JdbcTypeCode(SqlTypes.VARCHAR)
    @Column(name = "id", length = 36, nullable = false, updatable = false)
    private UUID id;

    /**
     * Stored in the same 36-character text form as the outbox id; the repository lists attempts by
     * this value in attemptNo order.
     */
    @JdbcTypeCode(SqlTypes.VARCHAR)
    @Column(name = "outbox_id", length = 36, nullable = false)
    private UUID outboxId;

    @Column(name = "notification_type", length = 100, nullable = false)
    private String type;

    @Enumerated(EnumType.STRING)
    @Column(name = "channel", length = 20, nullable = false)
    private ChannelType channel;

    @Column(name = "recipient_address", length = 320, nullable = false)
    private String recipientAddress;

    @Column(name = "attempt_no", nullable = false)
    private int attemptNo;

    @Column(name = "success", nullable = false)
    private boolean success;

    @Column(name = "detail", length = MAX_DETAIL_LENGTH)
    private String detail;

    @CreatedDate
    @Column(name = "attempted_at", updatable = false, nullable = false)
    private Instant attemptedAt;

    public void setDetail(String detail) {
        // Lombok does not generate a setter here because one is declared, so every setter write is
        // capped: a 2500-character detail keeps its first 2000 characters, while null or shorter
        // text passes through unchanged.
        this.detail = (detail != null && detail.length() > MAX_DETAIL_LENGTH)
                ? detail.substring(0, MAX_DETAIL_LENGTH) : detail;
    }
}
