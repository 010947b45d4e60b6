package io.ixlatra.appfuse.almanac.location;

import io.ixlatra.appfuse.almanac.AlmanacClient;
import io.ixlatra.appfuse.cache.api.Cache;
import io.ixlatra.appfuse.cache.api.CacheManager;
import io.ixlatra.appfuse.cache.builder.CacheBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides country and subdivision (state/province) lookups backed by the
 * almanac-api.
 *
 * <p>Supports ISO 3166-1 alpha-2 to alpha-3 country code conversion,
 * subdivision lookup by name, and retrieval of the full country list or
 * all subdivisions for a given country.
 *
 * <p>All responses are cached in the almanac-location heap and disk cache
 * with a configurable TTL.
 */
public class LocationService {

    private static final String CACHE_NAME           = "almanac-location";
    private static final String COUNTRIES_KEY        = "countries";
    private static final String SUBDIVISIONS_KEY_PREFIX = "subdivisions:";

    private final AlmanacClient                        client;
    /**
     * Raw value type because one cache holds two kinds of list: Country entries under
     * COUNTRIES_KEY and Subdivision entries under prefixed keys. Reads are not type-checked.
     */
    private final Cache<String, ArrayList> cache;

    /**
     * Creates a new {@code LocationService}.
     *
     * @param client       the almanac-api HTTP client
     * @param cacheManager the Ixlatra cache manager for heap and disk caching
     * @param ttl          cache TTL for country/subdivision data
     */
    public LocationService(AlmanacClient client, CacheManager cacheManager, Duration ttl) {
        this.client = client;
        // The country list and every per-country subdivision list share this one cache and the
        // same TTL.
        this.cache  = CacheBuilder.newCache(cacheManager, CACHE_NAME, String.class, ArrayList.class)
                .heap(16)
                .persistentDisk(20)
                .ttl(ttl)
                .build();
    }

    /**
     * Converts an ISO 3166-1 alpha-2 country code to its alpha-3 equivalent.
     *
     * @param iso2Code the two-letter country code (e.g. {@code US}), or {@code null}
     * @return the three-letter country code (e.g. {@code USA}), or {@code null} if not found
     */
    public String convertISO2CountryToISO3(String iso2Code) {
        if (iso2Code == null) return null;
        // Matching is exact after upper-casing, so "us" finds the entry whose alpha2 is "US".
        String uppercased = iso2Code.toUpperCase();
        return findAllCountries().stream()
                .filter(c -> uppercased.equals(c.alpha2()))
                .map(Country::alpha3)
                .findFirst()
                .orElse(null);
    }

    /**
     * Converts an ISO 3166-1 alpha-3 country code to its alpha-2 equivalent.
     *
     * @param iso3Code the three-letter country code (e.g. {@code USA}), or {@code null}
     * @return the two-letter country code (e.g. {@code US}), or {@code null} if not found
     */
    public String convertISO3CountryToISO2(String iso3Code) {
        if (iso3Code == null) return null;
        String uppercased = iso3Code.toUpperCase();
        return findAllCountries().stream()
                .filter(c -> uppercased.equals(c.alpha3()))
                .map(Country::alpha2)
                .findFirst()
                .orElse(null);
    }

    /**
     * Searches the subdivisions for {@code iso2Code} by name
     * (case-insensitive substring match) and returns the subdivision
     * portion of the code, without the country prefix.
     *
     * @param iso2Code two-letter country code (for example {@code US}), or {@code null}
     * @param name     subdivision name to search for (for example {@code New York}),
     *                 or {@code null}
     * @return the matching subdivision code (for example {@code NY}),
     *         or {@code null} if not found
     */
    public String findSubdivisionCodeByISO2AndName(String iso2Code, String name) {
        if (iso2Code == null || name == null) return null;
        String nameLower = name.toLowerCase();
        // Returns the first match in list order, so a short name can match several entries. For
        // example, "York" matches any name containing it. Entries without a name are skipped.
        return findSubdivisions(iso2Code).stream()
                .filter(s -> s.name() != null && s.name().toLowerCase().contains(nameLower))
                .map(LocationService::stripCountryPrefix)
                .findFirst()
                .orElse(null);
    }

    /**
     * Returns all countries known to the almanac-api.
     *
     * @return list of country entries
     */
    public List<Country> findAllCountries() {
        // An empty list from the API is cached and returned too, because only null counts as a
        // miss. There is no locking, so concurrent misses may each call the API.
        ArrayList cached = cache.get(COUNTRIES_KEY);
        if (cached != null) return cached;
        List<Country> fresh = client.getList("/location/countries", Country.class);
        // Stores a copy, so later changes to the returned list do not alter the cache entry.
        cache.put(COUNTRIES_KEY, new ArrayList(fresh));
        return fresh;
    }

    /**
     * Returns all subdivisions (states, provinces, etc.) for
     * the given ISO 3166-1 alpha-2 country code.
     *
     * @param iso2Code two-letter country code (for example {@code US}); must not be null
     * @return list of {@link Subdivision} entries with
     *         code, country, name, and type
     */
    public List<Subdivision> findSubdivisions(String iso2Code) {
        // A null code throws here. Upper-casing makes "us" and "US" share one key, for example
        // "subdivisions:US", and one request path.
        String upper = iso2Code.toUpperCase();
        String cacheKey = SUBDIVISIONS_KEY_PREFIX + upper;
        ArrayList cached = cache.get(cacheKey);
        if (cached != null) return cached;
        List<Subdivision> fresh = client.getList(
                "/location/countries/" + upper + "/subdivisions", Subdivision.class);
        cache.put(cacheKey, new ArrayList(fresh));
        return fresh;
    }

    /** Removes the leading country prefix from a subdivision code. */
    private static String stripCountryPrefix(Subdivision s) {
        String code = s.code();
        // Splits at the first dash only, so "US-CA" gives "CA". A code with no dash is returned
        // whole, and a null code throws.
        int dash = code.indexOf('-');
        return dash >= 0 ? code.substring(dash + 1) : code;
    }
}
