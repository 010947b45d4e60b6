package io.ixlatra.appfuse.notification.preference;

import io.ixlatra.appfuse.notification.ChannelType;

import jakarta.persistence.Column;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.MappedSuperclass;

import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * Base entity for user notification preferences. Each row is a (user, type, channel) toggle.
 * Services can create their own concrete entity by extending this class.
 *
 * <p>This is a mapped superclass — it has no {@code @Entity} or {@code @Table}
 * annotations of its own. Concrete subclasses must add those annotations.</p>
 *
 * <p>Note: this class does NOT include {@code @Version} (optimistic locking).</p>
 */
@MappedSuperclass
@Getter
@Setter
@NoArgsConstructor
public abstract class NotificationPreferenceBase {

    /**
     * UUID kept as a 36-character string, generated on insert and never updated.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.UUID)
    @JdbcTypeCode(SqlTypes.VARCHAR)
    @Column(length = 36, nullable = false, updatable = false)
    private UUID id;

    /**
     * User ids longer than 36 characters do not fit this column.
     */
    @Column(name = "user_id", length = 36, nullable = false)
    private String userId;

    @Column(name = "notification_type", length = 100, nullable = false)
    private String type;

    /**
     * Stored by enum name, so renaming a ChannelType constant leaves existing rows unmatched.
     */
    @Enumerated(EnumType.STRING)
    @Column(length = 20, nullable = false)
    private ChannelType channel;

    /**
     * Defaults to true, matching the filter's treatment of a missing row.
     */
    @Column(nullable = false)
    private boolean enabled = true;
}
