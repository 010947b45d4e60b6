/*
 * Builds read-only diagnostic maps of the Spring environment for display. snapshot() assembles, in
 * a fixed order, a timestamp, the application name, profiles, property source names, grouped
 * configuration values and a datasource check. trace() walks the property sources in precedence
 * order for one key. Both methods pass every value through ConfigValueMasker before it enters the
 * result. Config values are grouped under a name chosen by groupOf, and isBuiltin keeps framework
 * keys out of the application listing.
 */
package io.ixlatra.appfuse.platforminfo;

import io.ixlatra.appfuse.env.ConfigValueMasker;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.env.OriginTrackedMapPropertySource;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.PropertySource;

@Slf4j
public final class ConfigurationDiagnostics {

    /**
     * Top-level key segments treated as framework-owned; isBuiltin matches only the whole first
     * segment against this set.
     */
    private static final Set<String> BUILTIN_TOP =
            Set.of("spring", "server", "management", "logging", "springdoc");

    private final ConfigurableEnvironment environment;
    private final DataSource dataSource;
    /**
     * Keys always reported by buildConfig, even when no source sets them.
     */
    private final List<String> includedBuiltinProperties;

    /**
     * @param includedBuiltinProperties keys whose effective value is shown even when not set in any
     *                                  file, so the snapshot proves the effective setting (e.g.
     *                                  {@code spring.servlet.multipart.max-file-size}).
     */
    public ConfigurationDiagnostics(ConfigurableEnvironment environment,
                                    DataSource dataSource,
                                    List<String> includedBuiltinProperties) {
        this.environment = Objects.requireNonNull(environment, "environment");
        this.dataSource = Objects.requireNonNull(dataSource, "dataSource");
        // The copy decouples this list from the caller's list; List.copyOf also rejects null
        // elements.
        this.includedBuiltinProperties = List.copyOf(
                Objects.requireNonNull(includedBuiltinProperties, "includedBuiltinProperties"));
    }

    /** Full snapshot: environment + property sources + config + checks. */
    public Map<String, Object> snapshot() {
        // LinkedHashMap keeps insertion order, so sections appear in the output in the order they
        // are put here.
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        result.put("timestamp", Instant.now().toString());
        // Null when the property is unset; LinkedHashMap accepts the null value.
        result.put("application", environment.getProperty("spring.application.name"));
        result.put("profiles", buildProfiles());
        result.put("propertySources", buildPropertySources());
        result.put("config", buildConfig());
        result.put("checks", buildChecks());
        return result;
    }

    /** Trace a single property: every source that defines it (winner first) + the resolved value. */
    public Map<String, Object> trace(String name) {
        Objects.requireNonNull(name, "name");
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        result.put("property", name);
        ArrayList<Map<String, Object>> occurrences = new ArrayList<>();
        // getPropertySources iterates highest precedence first, so the first matching source is
        // the one whose value wins.
        for (PropertySource<?> source : environment.getPropertySources()) {
            // In Spring Boot, the source with this name is an adapter over all other sources;
            // counting it would list every key twice and always mark the adapter as winning.
            if ("configurationProperties".equals(source.getName())) {
                continue;
            }
            if (source.containsProperty(name)) {
                LinkedHashMap<String, Object> occurrence = new LinkedHashMap<>();
                occurrence.put("source", source.getName());
                occurrence.put("value", maskValue(name, source.getProperty(name)));
                // True only for the first match, because the list is still empty at that point.
                occurrence.put("winning", occurrences.isEmpty());
                occurrences.add(occurrence);
            }
        }
        // A NOT_FOUND result carries no effectiveValue, resolvedFrom or occurrences keys.
        if (occurrences.isEmpty()) {
            result.put("status", "NOT_FOUND");
            result.put("message", "No property source contains: " + name);
            return result;
        }
        // Environment.getProperty resolves ${...} placeholders, so this can differ from the raw
        // occurrence values.
        result.put("effectiveValue", maskValue(name, environment.getProperty(name)));
        result.put("resolvedFrom", occurrences.getFirst().get("source"));
        result.put("occurrences", occurrences);
        result.put("_note", "occurrences ordered by precedence; the first 'winning' source "
                + "determines the value, later ones are shadowed. occurrence values are raw "
                + "(may contain ${...}); effectiveValue is placeholder-resolved");
        return result;
    }

    private Map<String, Object> buildProfiles() {
        LinkedHashMap<String, Object> profiles = new LinkedHashMap<>();
        profiles.put("active", List.of(environment.getActiveProfiles()));
        profiles.put("default", List.of(environment.getDefaultProfiles()));
        return profiles;
    }

    private Map<String, Object> buildPropertySources() {
        ArrayList<String> names = new ArrayList<>();
        // Lists every source, including the configurationProperties adapter that trace skips.
        for (PropertySource<?> source : environment.getPropertySources()) {
            names.add(source.getName());
        }
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        result.put("_note", "ordered by precedence — earlier sources override later ones");
        result.put("sources", names);
        return result;
    }

    /**
     * Maps group name to key and shown value. If a key is put by both loops, the second value
     * replaces the first but keeps the first's position in the group.
     */
    private Map<String, Map<String, Object>> buildConfig() {
        LinkedHashMap<String, Map<String, Object>> config = new LinkedHashMap<>();
        // Curated built-in properties — shown even when unset.
        for (String key : includedBuiltinProperties) {
            String value = environment.getProperty(key);
            // An unset key is shown as the literal "<not set>" rather than null, which keeps it
            // visible in the output.
            Object shown = (value == null) ? "<not set>" : maskValue(key, value);
            config.computeIfAbsent(groupOf(key), ignored -> new LinkedHashMap<>()).put(key, shown);
        }
        // Every application property (any non-builtin key the config files define).
        for (String key : collectApplicationPropertyKeys()) {
            // The value is the resolved effective one, which may come from a higher-precedence
            // non-file source than the file that defined the key.
            config.computeIfAbsent(groupOf(key), ignored -> new LinkedHashMap<>())
                    .put(key, maskValue(key, environment.getProperty(key)));
        }
        return config;
    }

    /** Keys the application config files (file-backed property sources) actually define, excluding built-in groups. */
    private Set<String> collectApplicationPropertyKeys() {
        // The TreeSet removes keys defined in several files and sorts them, so each group lists
        // its keys alphabetically.
        TreeSet<String> keys = new TreeSet<>();
        for (PropertySource<?> source : environment.getPropertySources()) {
            // Spring Boot loads config files into OriginTrackedMapPropertySource, so keys that
            // exist only in environment variables or system properties are not collected here.
            if (source instanceof OriginTrackedMapPropertySource fileSource) {
                for (String name : fileSource.getPropertyNames()) {
                    if (!isBuiltin(name)) {
                        keys.add(name);
                    }
                }
            }
        }
        return keys;
    }

    private Map<String, Object> buildChecks() {
        LinkedHashMap<String, Object> checks = new LinkedHashMap<>();
        // Try-with-resources closes the connection; the catch also covers getConnection itself
        // failing.
        try (Connection connection = dataSource.getConnection()) {
            // isValid takes its timeout in seconds.
            checks.put("datasource.connectivity", connection.isValid(2) ? "OK" : "INVALID");
            DatabaseMetaData metadata = connection.getMetaData();
            checks.put("datasource.database",
                    metadata.getDatabaseProductName() + " " + metadata.getDatabaseProductVersion());
        } catch (Exception e) {
            log.error("Datasource connectivity check failed", e);
            checks.put("datasource.connectivity", "FAILED");
            checks.put("datasource.error", e.getClass().getSimpleName());
        }
        return checks;
    }

    /**
     * Examples: "server.port" and "server" give "server"; "spring.datasource.url" gives
     * "datasource"; "myapp.feature.on" gives "feature"; "timeout" has no dot and gives "misc".
     */
    private String groupOf(String key) {
        if (key.startsWith("server.") || key.equals("server")) {
            return "server";
        }
        String[] parts = key.split("\\.");
        return (parts.length >= 2) ? parts[1] : "misc";
    }

    /**
     * Examples: "spring" and "springdoc.api-docs.path" count as built-in; "springx.a" does not,
     * because the whole top segment must match.
     */
    private boolean isBuiltin(String key) {
        int dot = key.indexOf('.');
        String top = (dot < 0) ? key : key.substring(0, dot);
        return BUILTIN_TOP.contains(top);
    }

    /**
     * Masking is decided by ConfigValueMasker from the key name together with the value.
     */
    private Object maskValue(String name, Object value) {
        return ConfigValueMasker.mask(name, value);
    }

}
