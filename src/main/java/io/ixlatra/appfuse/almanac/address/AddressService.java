/*
 * Looks up cities, towns and villages through the almanac client and caches each fetched list
 * under a string key in one named cache. The three fetch methods check the cache first, call the
 * API on a miss and store a copy of the result. The find and by-name methods filter those same
 * lists, so repeated lookups reuse the cached data instead of calling the API again. Name lookups
 * normalize one character variant and then compare exactly.
 */
package io.ixlatra.appfuse.almanac.address;

import io.ixlatra.appfuse.almanac.AlmanacClient;
import io.ixlatra.appfuse.cache.api.Cache;
import io.ixlatra.appfuse.cache.api.CacheManager;
import io.ixlatra.appfuse.cache.builder.CacheBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class AddressService {

    private static final String CACHE_NAME = "almanac-address";

    private static final String CITIES_KEY = "cities";

    private static final String TOWNS_KEY_PREFIX = "towns:";

    private static final String VILLAGES_KEY_PREFIX = "villages:";

    private final AlmanacClient client;

    /**
     * Values are raw ArrayLists because the cache is built from class tokens. Keys carry a prefix
     * for each level, so "villages:" plus city "A1", a colon and town "B2" gives "villages:A1:B2".
     */
    private final Cache<String, ArrayList> cache;

    public AddressService(AlmanacClient client, CacheManager cacheManager, Duration ttl) {
        this.client = client;
        this.cache = CacheBuilder.newCache(cacheManager, CACHE_NAME, String.class, ArrayList.class)
                .heap(64)
                .persistentDisk(50)
                .ttl(ttl)
                .build();
    }

    public List<City> findAllCities() {
        // A hit returns the cached list itself. A miss returns the API's list while caching an
        // ArrayList copy, so the first call and later calls hand back different instances.
        ArrayList cached = cache.get(CITIES_KEY);
        if (cached != null) {
            return cached;
        }
        List<City> cities = client.getList("/address/cities", City.class);
        cache.put(CITIES_KEY, new ArrayList<>(cities));
        return cities;
    }

    public List<Town> findAllTownsByCity(String cityCode) {
        String key = TOWNS_KEY_PREFIX + cityCode;
        ArrayList cached = cache.get(key);
        if (cached != null) {
            return cached;
        }
        List<Town> towns = client.getList("/address/cities/" + cityCode + "/towns", Town.class);
        cache.put(key, new ArrayList<>(towns));
        return towns;
    }

    public List<Village> findAllVillagesByTown(String cityCode, String townCode) {
        String key = VILLAGES_KEY_PREFIX + cityCode + ":" + townCode;
        ArrayList cached = cache.get(key);
        if (cached != null) {
            return cached;
        }
        List<Village> villages = client.getList(
                "/address/cities/" + cityCode + "/towns/" + townCode + "/villages", Village.class);
        cache.put(key, new ArrayList<>(villages));
        return villages;
    }

    public List<String> findAllRoadsByTown(String cityCode, String townCode) {
        // Not supported; always returns an empty list.
        return Collections.emptyList();
    }

    public Optional<City> findCity(String cityCode) {
        return findAllCities().stream().filter(city -> cityCode.equals(city.code())).findFirst();
    }

    public Optional<City> findCityByName(String name) {
        String normalized = normalize(name);
        // Matching is exact and case-sensitive after normalization, and the first city with that
        // name wins.
        return findAllCities().stream().filter(city -> city.name().equals(normalized)).findFirst();
    }

    public Optional<Town> findTown(String cityCode, String townCode) {
        return findAllTownsByCity(cityCode).stream().filter(town -> townCode.equals(town.code())).findFirst();
    }

    public Optional<Town> findTownByName(String cityName, String townName) {
        // An unknown city returns empty right away, without fetching any towns.
        Optional<City> city = findCityByName(cityName);
        if (city.isEmpty()) {
            return Optional.empty();
        }
        String normalizedTown = normalize(townName);
        return findAllTownsByCity(city.get().code()).stream()
                .filter(town -> town.name().equals(normalizedTown))
                .findFirst();
    }

    public List<Town> findAllTownsByCityName(String cityName) {
        return findCityByName(cityName)
                .map(city -> findAllTownsByCity(city.code()))
                .orElseGet(Collections::emptyList);
    }

    public List<Village> findAllVillagesByTownName(String cityName, String townName) {
        // Uses the town's own city code from the fetched record instead of resolving the city name
        // a second time.
        return findTownByName(cityName, townName)
                .map(town -> findAllVillagesByTown(town.cityCode(), town.code()))
                .orElseGet(Collections::emptyList);
    }

    /**
     * Replaces every 台 with 臺, so names written with 台 match entries that use 臺. A null name
     * passes through unchanged.
     */
    private static String normalize(String name) {
        return name == null ? null : name.replace('台', '臺');
    }
}
