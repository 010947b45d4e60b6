/*
 * Supplies concrete JPA entities and Spring Data repositories for the five notification base
 * classes, so the notification tests have tables and queries to run against. Each nested entity
 * adds nothing but the @Entity marker. Each repository binds its base interface's type parameter
 * to the matching entity. NotificationJobsTest finds these nested interfaces through
 * considerNestedRepositories.
 */
package io.ixlatra.appfuse.notification;

import io.ixlatra.appfuse.notification.inapp.InAppNotificationBase;
import io.ixlatra.appfuse.notification.inapp.InAppNotificationRepositoryBase;
import io.ixlatra.appfuse.notification.outbox.NotificationDeliveryLogBase;
import io.ixlatra.appfuse.notification.outbox.NotificationDeliveryLogRepositoryBase;
import io.ixlatra.appfuse.notification.outbox.NotificationOutboxBase;
import io.ixlatra.appfuse.notification.outbox.NotificationOutboxRepositoryBase;
import io.ixlatra.appfuse.notification.preference.NotificationPreferenceBase;
import io.ixlatra.appfuse.notification.preference.NotificationPreferenceRepositoryBase;
import io.ixlatra.appfuse.notification.template.NotificationTemplateBase;
import io.ixlatra.appfuse.notification.template.NotificationTemplateRepositoryBase;

import jakarta.persistence.Entity;

/** The application's side of the notification model: one entity and repository per base. */
final class NotificationEntities {

    /**
     * The private constructor keeps the holder from being instantiated; only its nested types are
     * used.
     */
    private NotificationEntities() {
    }

    /**
     * Static, so each entity can be created without an outer instance, as the Outbox::new,
     * InApp::new and DeliveryLog::new references in the tests require.
     */
    @Entity
    public static class Outbox extends NotificationOutboxBase {
    }

    @Entity
    public static class DeliveryLog extends NotificationDeliveryLogBase {
    }

    @Entity
    public static class InApp extends InAppNotificationBase {
    }

    @Entity
    public static class Preference extends NotificationPreferenceBase {
    }

    @Entity
    public static class Template extends NotificationTemplateBase {
    }

    /**
     * Each repository fixes its base's type parameter to the matching entity, so calls such as
     * countByUserIdAndReadFalse in the tests work on that entity.
     */
    public interface OutboxRepository extends NotificationOutboxRepositoryBase<Outbox> {
    }

    public interface DeliveryLogRepository extends NotificationDeliveryLogRepositoryBase<DeliveryLog> {
    }

    public interface InAppRepository extends InAppNotificationRepositoryBase<InApp> {
    }

    public interface PreferenceRepository extends NotificationPreferenceRepositoryBase<Preference> {
    }

    public interface TemplateRepository extends NotificationTemplateRepositoryBase<Template> {
    }
}
