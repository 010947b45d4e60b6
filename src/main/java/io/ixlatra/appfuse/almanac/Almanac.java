/*
 * Bundles one HTTP client, a caller-supplied cache manager and a cache lifetime into a facade that
 * hands out calendar, location and address services. A nested builder collects the base URL,
 * credentials or an existing client, the cache manager and the lifetime. Its build() either reuses
 * the given client or creates one and records that it owns it. Each service is created on first
 * request and then reused, and all three share the same client, cache manager and lifetime.
 * Closing the facade closes the client only when the builder created it.
 */
package io.ixlatra.appfuse.almanac;

import io.ixlatra.appfuse.almanac.address.AddressService;
import io.ixlatra.appfuse.almanac.calendar.CalendarService;
import io.ixlatra.appfuse.almanac.location.LocationService;
import io.ixlatra.appfuse.cache.api.CacheManager;

import java.time.Duration;
import java.util.function.Supplier;

public class Almanac implements AutoCloseable {

    public static final Duration DEFAULT_TTL = Duration.ofDays(1);

    private final AlmanacClient client;

    /**
     * True only when build() created the client, so close() never shuts down a client the caller
     * passed in.
     */
    private final boolean ownsClient;

    private final CacheManager cacheManager;

    private final Duration ttl;

    private CalendarService calendarService;

    private LocationService locationService;

    private AddressService addressService;

    private Almanac(AlmanacClient client, boolean ownsClient, CacheManager cacheManager, Duration ttl) {
        this.client = client;
        this.ownsClient = ownsClient;
        this.cacheManager = cacheManager;
        this.ttl = ttl;
    }

    /**
     * Synchronized so that concurrent first calls create a single service, and later calls return
     * the same instance. The location and address accessors follow the same pattern.
     */
    public synchronized CalendarService calendar() {
        if (calendarService == null) {
            calendarService = new CalendarService(client, cacheManager, ttl);
        }
        return calendarService;
    }

    public synchronized LocationService location() {
        if (locationService == null) {
            locationService = new LocationService(client, cacheManager, ttl);
        }
        return locationService;
    }

    public synchronized AddressService address() {
        if (addressService == null) {
            addressService = new AddressService(client, cacheManager, ttl);
        }
        return addressService;
    }

    public AlmanacClient client() {
        return client;
    }

    @Override
    public void close() throws Exception {
        if (ownsClient) {
            client.close();
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private String baseUrl = AlmanacClient.DEFAULT_BASE_URL;

        private AlmanacCredentials credentials;

        private String apiKey;

        private Supplier<String> apiKeySupplier;

        private AlmanacClient client;

        private CacheManager cacheManager;

        private Duration ttl = DEFAULT_TTL;

        public Builder baseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public Builder apiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public Builder apiKey(Supplier<String> apiKeySupplier) {
            this.apiKeySupplier = apiKeySupplier;
            return this;
        }

        public Builder credentials(AlmanacCredentials credentials) {
            this.credentials = credentials;
            return this;
        }

        public Builder client(AlmanacClient client) {
            this.client = client;
            return this;
        }

        public Builder cacheManager(CacheManager cacheManager) {
            this.cacheManager = cacheManager;
            return this;
        }

        public Builder ttl(Duration ttl) {
            this.ttl = ttl;
            return this;
        }

        /**
         * Fails fast without a cache manager, since every service builds its cache from it. A
         * supplied client takes precedence, and in that case the base URL and credential setters
         * have no effect.
         */
        public Almanac build() {
            if (cacheManager == null) {
                throw new IllegalStateException(
                        "A CacheManager is required; call cacheManager(...) to provide one. "
                        + "Almanac does not create or default a cache."
                );
            }

            AlmanacClient resolvedClient = client;
            boolean ownsClient = false;
            if (resolvedClient == null) {
                resolvedClient = new AlmanacClient(baseUrl, resolveCredentials());
                ownsClient = true;
            }
            return new Almanac(resolvedClient, ownsClient, cacheManager, ttl);
        }

        /**
         * Picks credentials in this order: explicit credentials, then the key supplier, then the
         * fixed key. With none set it returns null, and the client then sends requests without
         * adding credentials.
         */
        private AlmanacCredentials resolveCredentials() {
            if (credentials != null) {
                return credentials;
            } else if (apiKeySupplier != null) {
                return new ApiKeyCredentials(apiKeySupplier);
            } else if (apiKey != null) {
                return new ApiKeyCredentials(apiKey);
            }
            return null;
        }
    }
}
