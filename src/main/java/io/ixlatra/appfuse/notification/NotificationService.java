/*
 * Turns one notification request into outbox rows, one for each recipient and channel pair that
 * passes every check, then hands each row id to the dispatcher. notify first checks request-level
 * limits and picks the channels and recipients. For each pair it then runs the opt-out, address,
 * dedupe, rendering and CC steps before saving a row through OutboxStore, which pairs the
 * repository with its row factory. Rendered subject, body and deep link go through the payload
 * cipher before they are stored. Row ids are collected and dispatched only after the loop ends, so
 * an exception partway through leaves this call's saved rows undispatched by it.
 */
package io.ixlatra.appfuse.notification;

import io.ixlatra.appfuse.notification.outbox.NotificationOutboxBase;
import io.ixlatra.appfuse.notification.outbox.NotificationOutboxDispatcher;
import io.ixlatra.appfuse.notification.outbox.NotificationOutboxRepositoryBase;
import io.ixlatra.appfuse.notification.outbox.RetryPolicyResolver;
import io.ixlatra.appfuse.security.crypto.TextCipher;
import io.ixlatra.appfuse.security.tenant.TenantContext;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Clock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

/**
 * Notification-as-a-library facade.
 *
 * <p>On {@link #notify(NotificationRequest)} it resolves recipients (if not supplied), filters them
 * by user preference, dedupes, renders a template per channel, saves an outbox row for each
 * recipient/channel, and only after all rows are saved asks the {@link NotificationOutboxDispatcher}
 * to deliver them asynchronously. To avoid duplicate rows for the same request, supply a {@code dedupeKey}.
 *
 * <p>The tenant passed to the resolver and preference filter comes from
 * {@link io.ixlatra.appfuse.security.tenant.TenantContext} (null when none is set). Dedupe lookups use
 * {@link NotificationOutboxRepositoryBase#findByDedupeKey}.
 */
@Slf4j
public class NotificationService {

    /**
     * Length and count limits checked by notify and its helpers. Going over any of them throws
     * IllegalArgumentException; nothing is truncated.
     */
    private static final int MAX_TYPE_LENGTH = 100;
    private static final int MAX_USER_ID_LENGTH = 36;
    private static final int MAX_RECIPIENT_ADDRESS_LENGTH = 320;
    private static final int MAX_CC_RECIPIENTS = 100;
    private static final int MAX_SUBJECT_LENGTH = 500;
    private static final int MAX_DEEP_LINK_LENGTH = 2000;
    private static final int MAX_REQUEST_DEDUPE_KEY_LENGTH = 100;
    /**
     * Limit for a stored dedupe key. The hashed form is at most 100 + 1 + 6 + 1 + 64 = 172
     * characters (longest request key, IN_APP, 64 hex digits), so only the plaintext legacy form
     * is tested against it.
     */
    private static final int MAX_STORED_DEDUPE_KEY_LENGTH = 200;

    /**
     * Model key under which the resolved deep link is passed to the template.
     */
    public static final String MODEL_KEY_DEEP_LINK = "deepLink";

    private final RecipientResolver recipientResolver;
    private final NotificationTemplateResolver templateResolver;
    /**
     * Holds the repository and the factory together so that their entity types stay matched.
     */
    private final OutboxStore<?> outboxStore;
    private final NotificationOutboxDispatcher dispatcher;
    /**
     * May be null. resolveDeepLink then uses only the request's own link.
     */
    private final NotificationDeepLinkProvider deepLinkProvider;
    /**
     * May be null, and then every recipient and channel passes.
     */
    private final NotificationPreferenceFilter preferenceFilter;
    /**
     * Used only when the request names no channels.
     */
    private final Set<ChannelType> defaultChannels;
    private final RetryPolicyResolver retryPolicyResolver;
    private final Clock clock;
    private final TextCipher payloadCipher;

    public <T extends NotificationOutboxBase> NotificationService(
            RecipientResolver recipientResolver,
            NotificationTemplateResolver templateResolver,
            NotificationOutboxRepositoryBase<T> outboxRepository,
            Supplier<T> outboxFactory,
            NotificationOutboxDispatcher dispatcher,
            NotificationDeepLinkProvider deepLinkProvider,
            NotificationPreferenceFilter preferenceFilter,
            Set<ChannelType> defaultChannels,
            RetryPolicyResolver retryPolicyResolver,
            Clock clock) {
        // Same as the full constructor, with TextCipher.identity() as the payload cipher. The
        // clock is still required.
        this(recipientResolver, templateResolver, outboxRepository, outboxFactory, dispatcher,
                deepLinkProvider, preferenceFilter, defaultChannels, retryPolicyResolver, clock, TextCipher.identity());
    }

    public <T extends NotificationOutboxBase> NotificationService(
            RecipientResolver recipientResolver,
            NotificationTemplateResolver templateResolver,
            NotificationOutboxRepositoryBase<T> outboxRepository,
            Supplier<T> outboxFactory,
            NotificationOutboxDispatcher dispatcher,
            NotificationDeepLinkProvider deepLinkProvider,
            NotificationPreferenceFilter preferenceFilter,
            Set<ChannelType> defaultChannels,
            RetryPolicyResolver retryPolicyResolver,
            Clock clock,
            TextCipher payloadCipher) {
        // Only clock and payloadCipher are null-checked here. The repository and factory are
        // wrapped into one OutboxStore.
        this.recipientResolver = recipientResolver;
        this.templateResolver = templateResolver;
        this.outboxStore = new OutboxStore<>(outboxRepository, outboxFactory);
        this.dispatcher = dispatcher;
        this.deepLinkProvider = deepLinkProvider;
        this.preferenceFilter = preferenceFilter;
        this.defaultChannels = defaultChannels;
        this.retryPolicyResolver = retryPolicyResolver;
        this.clock = java.util.Objects.requireNonNull(clock, "clock is required");
        this.payloadCipher = java.util.Objects.requireNonNull(payloadCipher, "payloadCipher is required");
    }

    /**
     * Enqueues (and dispatches) a notification for every resolved, opted-in recipient on every channel.
     *
     * <p><b>Tenant</b>: recipient resolution and opt-out lookup receive the caller's current
     * {@link TenantContext} tenant id, so a single call covers one tenant.
     */
    public void notify(NotificationRequest request) {
        // These request-level checks run before any lookup or save. A bad type, deep link, dedupe
        // key or CC count therefore fails with nothing written.
        Objects.requireNonNull(request, "request is required");
        Objects.requireNonNull(request.type(), "notification type is required");
        requireMaxLength(request.type(), "notification type", MAX_TYPE_LENGTH);
        requireMaxLength(request.deepLink(), "notification deep link", MAX_DEEP_LINK_LENGTH);
        requireMaxLength(request.dedupeKey(), "notification dedupe key", MAX_REQUEST_DEDUPE_KEY_LENGTH);
        if (request.ccRecipients() != null && request.ccRecipients().size() > MAX_CC_RECIPIENTS) {
            throw new IllegalArgumentException("notification CC recipients must not exceed " + MAX_CC_RECIPIENTS);
        }
        // A null model becomes an empty map. It is never changed, because each recipient works on
        // its own copy.
        Map<String, Object> model = request.model() != null ? request.model() : Map.of();
        // Explicit channels replace the defaults entirely; they are not added to them.
        Set<ChannelType> channels = (request.channels() != null && !request.channels().isEmpty())
                ? request.channels() : defaultChannels;
        // Null when no tenant is set. It is passed as-is to the resolver and to the preference
        // filter.
        String tenantId = TenantContext.getTenantIdOrNull();

        // The resolver is consulted only when the request lists no recipients.
        List<Recipient> recipients = (request.recipients() != null && !request.recipients().isEmpty())
                ? request.recipients()
                : recipientResolver.resolve(request.type(), model, tenantId);

        // Having nothing to send is logged and the method returns normally; it is not an error.
        if (recipients == null || recipients.isEmpty()) {
            log.info("[AUDIT] Notification '{}' resolved no recipients (nothing sent)", request.type());
            return;
        }

        // Parsed once. It is used for recipients whose own locale is null, and it is itself null
        // when localeName is blank.
        Locale baseLocale = parseLocale(request.localeName());
        List<UUID> toDispatch = new ArrayList<>();
        for (Recipient recipient : recipients) {
            // These checks run per recipient inside the loop. An exception here can therefore come
            // after earlier recipients' rows were already saved.
            Objects.requireNonNull(recipient, "notification recipient is required");
            requireMaxLength(recipient.userId(), "notification recipient user id", MAX_USER_ID_LENGTH);
            // Checked again because a link from the provider skips the request-level check.
            String deepLink = requireMaxLength(resolveDeepLink(request, recipient, model),
                    "notification deep link", MAX_DEEP_LINK_LENGTH);
            // Each recipient gets its own copy, so one recipient's deep link never appears in
            // another's model.
            Map<String, Object> recipientModel = new HashMap<>(model);
            if (deepLink != null) recipientModel.put(MODEL_KEY_DEEP_LINK, deepLink);
            Locale locale = recipient.locale() != null ? recipient.locale() : baseLocale;

            for (ChannelType channel : channels) {
                // Opt-out is checked before the address, so an opted-out user is skipped even when
                // an address exists.
                if (preferenceFilter != null && !preferenceFilter.isEnabled(request.type(), recipient, channel, tenantId)) {
                    log.debug("[AUDIT] Notification '{}' opted out (channel={}, user={})",
                            request.type(), channel, recipient.userId());
                    continue;
                }
                // A blank address counts as missing. The channel is skipped for this recipient
                // only.
                String rawAddress = recipient.addressFor(channel);
                if (rawAddress == null || rawAddress.isBlank()) {
                    log.debug("[AUDIT] Notification '{}' skipped: no {} address for user {}",
                            request.type(), channel, recipient.userId());
                    continue;
                }
                // EMAIL addresses are trimmed and checked for line breaks. Other channels keep the
                // raw value and only its length is checked.
                String address = normalizedDeliveryAddress(rawAddress, channel);

                // Null when the request has no dedupe key. In that case no lookup is made and a
                // fresh standalone key is used.
                DedupeKeys explicitDedupeKeys = composeDedupeKeys(request.dedupeKey(), channel, address);
                if (explicitDedupeKeys != null && outboxStore.dedupeExists(explicitDedupeKeys)) {
                    log.debug("[AUDIT] Notification '{}' deduped (key={})",
                            request.type(), explicitDedupeKeys.current());
                    continue;
                }
                // The hashed current form is what gets stored, so a later request with the same
                // key finds it on its first lookup.
                String dedupeKey = explicitDedupeKeys != null ? explicitDedupeKeys.current() : newStandaloneDedupeKey();

                // Rendering comes after the dedupe check, so a deduped pair does no template work.
                RenderedTemplate rendered = templateResolver.render(request.type(), channel, locale, recipientModel);
                validateRenderedTemplate(rendered);
                // The CC list is worked out per recipient and only for EMAIL. Other channels store
                // an empty list.
                List<String> ccAddresses = channel == ChannelType.EMAIL
                        ? resolveCcAddresses(request, recipient, tenantId)
                        : List.of();

                // The lambda fills the row that the store's factory creates. The saved entity's id
                // is what gets dispatched.
                UUID id = outboxStore.save(row -> populateRow(row, request, channel, recipient, address,
                        ccAddresses, dedupeKey, rendered, deepLink));
                toDispatch.add(id);
            }
        }
        // Dispatch only after every row has been saved.
        for (UUID id : toDispatch) {
            // Ids are dispatched in save order. An exception from dispatchAsync stops the
            // remaining ids from being handed over.
            dispatcher.dispatchAsync(id);
        }
    }

    /**
     * The request's link wins over the provider. The provider sees the caller's model, which has
     * no deepLink entry.
     */
    private String resolveDeepLink(NotificationRequest request, Recipient recipient, Map<String, Object> model) {
        if (request.deepLink() != null) return request.deepLink();
        if (deepLinkProvider != null) return deepLinkProvider.deepLinkFor(request.type(), recipient, model);
        return null;
    }

    /**
     * Copies the request, recipient and rendered content onto a fresh outbox row. Called only from
     * the save lambda in notify.
     */
    private void populateRow(
            NotificationOutboxBase row,
            NotificationRequest request,
            ChannelType channel,
            Recipient recipient,
            String address,
            List<String> ccAddresses,
            String dedupeKey,
            RenderedTemplate rendered,
            String deepLink) {
        row.setType(request.type());
        row.setChannel(channel);
        row.setRecipientUserId(recipient.userId());
        row.setRecipientAddress(address);
        row.setCcRecipientAddresses(ccAddresses);
        // Subject, body and deep link are stored through the payload cipher.
        row.setSubject(payloadCipher.encrypt(rendered.subject()));
        row.setBody(payloadCipher.encrypt(rendered.body()));
        row.setDeepLink(payloadCipher.encrypt(deepLink));
        row.setDedupeKey(dedupeKey);
        // Per-type retry policy; the row is eligible for delivery immediately.
        row.setMaxAttempts(retryPolicyResolver.forType(request.type()).maxAttempts());
        // Taken from the injected clock, so a fixed Clock gives a fixed, predictable first-attempt
        // time.
        row.setNextAttemptAt(clock.instant());
    }

    private List<String> resolveCcAddresses(NotificationRequest request, Recipient primaryRecipient, String tenantId) {
        if (request.ccRecipients() == null || request.ccRecipients().isEmpty()) return List.of();
        String primaryAddress = normalizedAddress(primaryRecipient.email(), "to");
        Set<String> seen = new HashSet<>();
        if (primaryAddress != null) seen.add(primaryAddress.toLowerCase(Locale.ROOT));
        List<String> addresses = new ArrayList<>();
        for (Recipient recipient : request.ccRecipients()) {
            if (recipient == null) continue;
            if (preferenceFilter != null && !preferenceFilter.isEnabled(request.type(), recipient, ChannelType.EMAIL, tenantId)) {
                log.debug("[AUDIT] Notification '{}' CC opted out (channel=EMAIL, user={})",
                        request.type(), recipient.userId());
                continue;
            }
            String address = normalizedAddress(recipient.email(), "cc");
            if (address == null) continue;
            String normalized = address.toLowerCase(Locale.ROOT);
            if (seen.add(normalized)) addresses.add(address);
        }
        // Returns an unmodifiable copy, in first-seen order.
        return List.copyOf(addresses);
    }

    /**
     * Returns null for a null or blank address, otherwise the trimmed address. Line breaks throw
     * instead of being stripped. field ("to" or "cc") names the role in the error message.
     */
    private String normalizedAddress(String address, String field) {
        if (address == null || address.isBlank()) return null;
        String normalized = address.trim();
        if (normalized.indexOf('\r') >= 0 || normalized.indexOf('\n') >= 0) {
            throw new IllegalArgumentException(field + " email address must not contain line breaks");
        }
        return requireMaxLength(normalized, field + " email address", MAX_RECIPIENT_ADDRESS_LENGTH);
    }

    private String normalizedDeliveryAddress(String address, ChannelType channel) {
        if (channel == ChannelType.EMAIL) return normalizedAddress(address, "to");
        return requireMaxLength(address, "notification recipient address", MAX_RECIPIENT_ADDRESS_LENGTH);
    }

    /**
     * Composes the recipient/channel dedupe keys. The current format stores a hash of the address so long
     * addresses cannot push the key past the 200-character stored limit. The older plaintext-address
     * form is also probed when it fits within that limit.
     */
    private DedupeKeys composeDedupeKeys(String requestDedupeKey, ChannelType channel, String address) {
        if (requestDedupeKey == null || requestDedupeKey.isBlank()) return null;
        String prefix = requestDedupeKey + ":" + channel.name() + ":";
        // Hashes the address exactly as given, so addresses that differ only in letter case give
        // different keys.
        String current = prefix + sha256(address);
        String legacy = prefix + address;
        // The legacy form is dropped when it is over 200 characters, since no stored key can be
        // that long.
        return new DedupeKeys(current, legacy.length() <= MAX_STORED_DEDUPE_KEY_LENGTH ? legacy : null);
    }

    /**
     * Returns the lower-case hex of the SHA-256 digest of the UTF-8 bytes, always 64 characters.
     */
    private static String sha256(String value) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected at runtime.
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }

    /**
     * Subject and body are both required, but only the subject has a length limit here.
     */
    private static void validateRenderedTemplate(RenderedTemplate rendered) {
        Objects.requireNonNull(rendered, "rendered notification template is required");
        Objects.requireNonNull(rendered.subject(), "rendered notification subject is required");
        Objects.requireNonNull(rendered.body(), "rendered notification body is required");
        requireMaxLength(rendered.subject(), "rendered notification subject", MAX_SUBJECT_LENGTH);
    }

    /**
     * A null value passes unchanged. Returning the value lets callers check and assign in one
     * expression. Example: a 101-character type gives "notification type must not exceed 100
     * characters".
     */
    private static String requireMaxLength(String value, String field, int maxLength) {
        if (value != null && value.length() > maxLength) {
            throw new IllegalArgumentException(field + " must not exceed " + maxLength + " characters");
        }
        return value;
    }

    /**
     * current is the hashed form that gets stored. legacy is the plaintext-address form, or null
     * when it is too long.
     */
    private record DedupeKeys(String current, String legacy) {}

    /** Namespace for no-dedupeKey enqueues; each such request gets a fresh random suffix. */
    public static final String STANDALONE_DEDUPE_PREFIX = "~standalone:";

    /**
     * Builds a fresh, unique dedupe key for an enqueue without a request dedupe key.
     */
    private String newStandaloneDedupeKey() {
        // A random UUID per row, so standalone rows never match each other. They are also never
        // looked up.
        return STANDALONE_DEDUPE_PREFIX + UUID.randomUUID();
    }

    /**
     * A blank name means no request locale. A language tag such as en-US is parsed by
     * Locale.forLanguageTag.
     */
    private Locale parseLocale(String localeName) {
        if (localeName == null || localeName.isBlank()) return null;
        return Locale.forLanguageTag(localeName);
    }

    /**
     * Carries an outbox repository and its row factory as a single typed unit, so the factory produces
     * the concrete entity type the bound repository persists.
     */
    private record OutboxStore<T extends NotificationOutboxBase>(
            NotificationOutboxRepositoryBase<T> repository, Supplier<T> factory) {

        /**
         * The hashed key is probed first. The legacy key costs a second lookup only when it is
         * present.
         */
        boolean dedupeExists(DedupeKeys dedupeKeys) {
            if (repository.findByDedupeKey(dedupeKeys.current()).isPresent()) return true;
            return dedupeKeys.legacy() != null
                    && repository.findByDedupeKey(dedupeKeys.legacy()).isPresent();
        }

        /**
         * The factory creates the concrete entity, populate fills it through the base type, and
         * the entity returned by the repository supplies the id.
         */
        UUID save(Consumer<NotificationOutboxBase> populate) {
            T row = factory.get();
            populate.accept(row);
            return repository.save(row).getId();
        }
    }
}
