package io.ixlatra.appfuse.notification.template;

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
import org.springframework.data.annotation.LastModifiedDate;
import org.springframework.data.jpa.domain.support.AuditingEntityListener;

/**
 * Base entity for notification templates stored in the database for DB-driven
 * delivery. Templates are looked up by (type, channel, locale). The {@code locale}
 * field accepts a language tag (e.g. "zh-TW") or the wildcard "*" for
 * a single template that applies regardless of recipient locale.
 *
 * <p>This is a mapped superclass — it has no {@code @Entity} or {@code @Table}
 * annotations of its own. Concrete subclasses must add those annotations.</p>
 *
 * <p>Note: this class does NOT include {@code @Version} (optimistic locking).</p>
 *
 * <p><strong>Required Spring configuration:</strong> {@code @EntityListeners(AuditingEntityListener.class)}
 * requires Spring Data JPA auditing to be enabled. Add
 * {@code @EnableJpaAuditing} to a {@code @Configuration} class. If not enabled,
 * {@link CreatedDate} and {@link LastModifiedDate} will not be populated.</p>
 */
@MappedSuperclass
@EntityListeners(AuditingEntityListener.class)
@Getter
@Setter
@NoArgsConstructor
public abstract class NotificationTemplateBase {

    /** Wildcard locale meaning the template applies to any locale. */
    public static final String ANY_LOCALE = "*";

    /**
     * UUID kept as a 36-character string, generated on insert and never updated.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.UUID)
    @JdbcTypeCode(SqlTypes.VARCHAR)
    @Column(length = 36, nullable = false, updatable = false)
    private UUID id;

    @Column(name = "notification_type", length = 100, nullable = false)
    private String type;

    @Enumerated(EnumType.STRING)
    @Column(length = 20, nullable = false)
    private ChannelType channel;

    /**
     * 35 characters holds language tags such as "zh-TW". A row saved without a locale defaults to
     * "*" and applies to every recipient.
     */
    @Column(length = 35, nullable = false)
    private String locale = ANY_LOCALE;

    /**
     * Subjects over 500 characters do not fit this column.
     */
    @Column(length = 500, nullable = false)
    private String subject;

    /**
     * Integer.MAX_VALUE makes the provider choose a large text column type instead of the default
     * 255-character limit.
     */
    @Column(nullable = false, length = Integer.MAX_VALUE)
    private String body;

    /**
     * Disabled rows are skipped by the resolver, which then tries the wildcard row and finally the
     * fallback resolver.
     */
    @Column(nullable = false)
    private boolean enabled = true;

    /**
     * Not nullable: unless auditing is enabled or the caller sets this field, a save violates the
     * constraint.
     */
    @CreatedDate
    @Column(name = "created_date", updatable = false, nullable = false)
    private Instant createdDate;

    /**
     * Same not-null rule as createdDate; auditing refreshes it on every update.
     */
    @LastModifiedDate
    @Column(name = "last_modified_date", nullable = false)
    private Instant lastModifiedDate;
}
