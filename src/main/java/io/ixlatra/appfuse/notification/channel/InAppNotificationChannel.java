package io.ixlatra.appfuse.notification.channel;

import io.ixlatra.appfuse.notification.ChannelType;
import io.ixlatra.appfuse.notification.DeliveryResult;
import io.ixlatra.appfuse.notification.NotificationChannel;
import io.ixlatra.appfuse.notification.OutboundMessage;
import io.ixlatra.appfuse.notification.inapp.InAppNotificationBase;
import io.ixlatra.appfuse.notification.inapp.InAppNotificationRepositoryBase;

import java.util.Objects;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

/**
 * In-app {@link NotificationChannel}: persists the notification as a row of the
 * consuming project's {@link InAppNotificationBase} subclass.
 *
 * <p>The recipient is {@link OutboundMessage#recipientUserId()}, falling back to
 * the recipient address when no user id is set. Failures are captured into a
 * {@link DeliveryResult} rather than thrown.</p>
 *
 * @param <T> the consuming project's concrete {@link InAppNotificationBase} subclass
 */
@Slf4j
public class InAppNotificationChannel<T extends InAppNotificationBase> implements NotificationChannel {

    private final InAppNotificationRepositoryBase<T> repository;
    private final Supplier<T> entityFactory;

    /**
     * @param repository    repository that stores the notification entities
     * @param entityFactory a {@link Supplier} of a fresh, unsaved {@code T}
     */
    public InAppNotificationChannel(InAppNotificationRepositoryBase<T> repository, Supplier<T> entityFactory) {
        this.repository = Objects.requireNonNull(repository, "repository is required");
        this.entityFactory = Objects.requireNonNull(entityFactory, "entityFactory is required");
    }

    @Override
    public ChannelType type() {
        return ChannelType.IN_APP;
    }

    @Override
    public DeliveryResult send(OutboundMessage message) {
        // A non-null user id wins even when blank, and then the send fails. The address is used
        // only when the user id is null.
        String userId = message.recipientUserId() != null ? message.recipientUserId() : message.recipientAddress();
        if (userId == null || userId.isBlank()) {
            return DeliveryResult.failed("In-app recipient userId is missing");
        }
        try {
            // Each send takes a new unsaved entity from the factory, so every delivery stores its
            // own row.
            T entity = entityFactory.get();
            // The base entity declares user_id as at most 36 characters and subject as at most
            // 500, both non-null. A value the database rejects surfaces below as a failed result.
            entity.setUserId(userId);
            entity.setType(message.type());
            entity.setSubject(message.subject());
            entity.setBody(message.body());
            entity.setDeepLink(message.deepLink());
            repository.save(entity);
            return DeliveryResult.ok();
        } catch (Exception e) {
            // Factory and persistence exceptions are logged and returned as failed, never
            // rethrown.
            log.warn("In-app notification delivery failed (type={}, user={}): {}",
                    message.type(), userId, e.getMessage());
            return DeliveryResult.failed(e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }
}
