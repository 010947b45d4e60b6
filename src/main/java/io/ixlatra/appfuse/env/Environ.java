package io.ixlatra.appfuse.env;

import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalTime;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.env.YamlPropertySourceLoader;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.EnumerablePropertySource;
import org.springframework.core.env.PropertySource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.InputStreamResource;
import org.springframework.core.io.Resource;
import org.springframework.lang.NonNull;

/**
 * Environ: Application Environment Configuration Manager (singleton).
 *
 * <p>Resolves the application home from the {@code app.home} system property or the {@code APP_HOME}
 * environment variable (falling back to the user home) and provides access to properties and to the
 * standard folders below the application home.</p>
 *
 * <ul>
 * <li><b>Spring Framework Mode</b>: once {@link #config(ConfigurableEnvironment)} has been called,
 * properties are read from Spring's Environment</li>
 * <li><b>Standalone Mode</b>: before that, properties are read from configuration files loaded at
 * construction time</li>
 * </ul>
 *
 * In standalone mode, files are loaded in the following order, with later files overriding earlier ones:
 * <ol>
 * <li>classpath:/application.{yaml,yml,properties}</li>
 * <li>classpath:/config/application.{yaml,yml,properties}</li>
 * <li>classpath:/{application.name}.{yaml,yml,properties}</li>
 * <li>classpath:/config/{application.name}.{yaml,yml,properties}</li>
 * <li>{app.home}/conf/{application.name}.{yaml,yml,properties}</li>
 * </ol>
 * The application name is taken from the {@code spring.application.name} system property, environment
 * variable or the already loaded properties.
 */
@Slf4j
public class Environ {

    // ==================== CONSTANTS ====================

    private static final String USER_HOME_KEY = "user.home";
    /**
     * Read once at class load and used as the fallback application home.
     */
    private static final Path USER_HOME = Path.of(System.getProperty(USER_HOME_KEY));

    private static final String CONF_FOLDER = "conf";
    private static final String TMP_FOLDER = "var/tmp";
    private static final String DATA_FOLDER = "var/data";
    private static final String INDEX_FOLDER = "var/index";
    private static final String TPL_FOLDER = "var/tpl";
    private static final String LOG_FOLDER = "var/logs";
    private static final String CACHE_FOLDER = "var/cache";
    private static final String BACKUP_FOLDER = "var/backup";

    private static final String CLASSPATH_PREFIX = "classpath:";
    private static final String CLASSPATH_ROOT = CLASSPATH_PREFIX + "/";
    private static final String CLASSPATH_CONFIG = CLASSPATH_PREFIX + "/config/";
    private static final String FILE_PREFIX = "file:";
    private static final String YAML_EXT = ".yaml";
    private static final String YML_EXT = ".yml";
    private static final String PROPERTIES_EXT = ".properties";
    private static final String SPRING_APP_NAME = "spring.application.name";

    private static final String APPLICATION = "application";

    private static final String UNRESOLVED = "<unresolved>";

    /**
     * Matches only the backslash form of a drive prefix, for example "C:\data", at the very start
     * of the string.
     */
    private static final Pattern WINABSOLUTEFILEPATHPATTERN = Pattern.compile("^[a-zA-Z]:\\\\");

    // ==================== FIELDS ====================

    private final Path appHome;
    private ConfigurableEnvironment environment;
    /**
     * Stays null until config is called. From then on, every property accessor reads the Spring
     * Environment and no longer consults the loaded file values.
     */
    private final Map<String, Object> standaloneProperties;

    // ==================== SINGLETON PATTERN ====================

    private static class SingletonHolder {
        /**
         * The holder class is initialized on the first getInstance call, and JVM class
         * initialization guarantees the constructor runs exactly once.
         */
        private static final Environ INSTANCE = new Environ();
    }

    public static Environ getInstance() {
        return SingletonHolder.INSTANCE;
    }

    // ==================== CONSTRUCTOR ====================

    private Environ() {
        // The system property wins over the environment variable. If both are absent, or the path
        // does not exist, the user home is used.
        String resolvedAppHome = System.getProperty("app.home", System.getenv("APP_HOME"));
        this.appHome = toPath(resolvedAppHome, USER_HOME);

        // Writes the resolved home back so later readers of app.home see the same directory, even
        // when it came from APP_HOME or the user-home fallback.
        System.setProperty("app.home", appHome.toString());
        this.standaloneProperties = new LinkedHashMap<>();

        log.info("Application Home: {}", appHome);

        // Must run after appHome is set, because the last loading stage resolves files under
        // conf().
        loadStandaloneConfiguration();
    }

    /**
     * Only a leading "~" is expanded, for example "~/app" becomes "/home/u/app". A path that does
     * not exist falls back to the default, so a mistyped home quietly becomes the user home.
     */
    private Path toPath(String value, Path defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        if (value.startsWith("~")) {
            value = System.getProperty(USER_HOME_KEY) + value.substring(1);
        }
        Path path = Paths.get(value);
        return Files.exists(path) ? path : defaultValue;
    }

    // ==================== CONFIGURATION & APP INFO ====================

    public void config(ConfigurableEnvironment environment) {
        // After this call the file values loaded at construction stay in memory but are no longer
        // consulted by any accessor.
        this.environment = environment;
    }

    public String appName() {
        return property(SPRING_APP_NAME);
    }

    public Path appHome() {
        return appHome;
    }

    // ==================== PROPERTY ACCESS ====================

    public boolean containsProperty(@NonNull String key) {
        if (environment != null) {
            return environment.containsProperty(key);
        }
        return standaloneProperties.containsKey(key);
    }

    public String property(@NonNull String key) {
        return property(key, null);
    }

    public String property(@NonNull String key, String defaultValue) {
        if (environment != null) {
            return environment.getProperty(key, defaultValue);
        }
        // YAML values can be stored as non-strings such as Integer or Boolean. They are returned
        // through toString, so 8080 reads as "8080".
        Object value = standaloneProperties.get(key);
        return value != null ? value.toString() : defaultValue;
    }

    // ==================== TYPED PROPERTY ACCESS ====================

    public Integer propertyAsInteger(@NonNull String key, Integer defaultValue) {
        if (environment != null) {
            return environment.getProperty(key, Integer.class, defaultValue);
        }
        // Standalone mode - manual conversion
        String value = property(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            // Integer.valueOf does not trim, so "42 " fails and the default is returned.
            // Double.valueOf, by contrast, accepts surrounding spaces.
            return Integer.valueOf(value);
        } catch (NumberFormatException e) {
            log.warn("Cannot convert property '{}' with value '{}' to Integer", key, value);
            return defaultValue;
        }
    }

    public Integer propertyAsInteger(@NonNull String key) {
        return propertyAsInteger(key, null);
    }

    public Long propertyAsLong(@NonNull String key, Long defaultValue) {
        if (environment != null) {
            return environment.getProperty(key, Long.class, defaultValue);
        }
        // Standalone mode - manual conversion
        String value = property(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Long.valueOf(value);
        } catch (NumberFormatException e) {
            log.warn("Cannot convert property '{}' with value '{}' to Long", key, value);
            return defaultValue;
        }
    }

    public Long propertyAsLong(@NonNull String key) {
        return propertyAsLong(key, null);
    }

    public Double propertyAsDouble(@NonNull String key, Double defaultValue) {
        if (environment != null) {
            return environment.getProperty(key, Double.class, defaultValue);
        }
        // Standalone mode - manual conversion
        String value = property(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Double.valueOf(value);
        } catch (NumberFormatException e) {
            log.warn("Cannot convert property '{}' with value '{}' to Double", key, value);
            return defaultValue;
        }
    }

    public Double propertyAsDouble(@NonNull String key) {
        return propertyAsDouble(key, null);
    }

    public boolean propertyAsBoolean(@NonNull String key, Boolean defaultValue) {
        if (environment != null) {
            return environment.getProperty(key, Boolean.class, defaultValue);
        }

        // Standalone mode - manual conversion
        String value = property(key);
        if (value == null) {
            return defaultValue;
        }

        // Only "true", in any letter case, gives true. Values such as "yes" or "1" give false.
        return Boolean.parseBoolean(value);
    }

    public boolean propertyAsBoolean(@NonNull String key) {
        return propertyAsBoolean(key, false);
    }

    /**
     * Extracts a property from the application configuration and converts it to a String array. - "communication.providers=gpush,telegram,aws" ->
     * {"gpush", "telegram", "aws"} - "communication.providers=" -> {} - Property not exist -> defaultValue
     * 
     * @param key          property key
     * @param defaultValue the default value if the key is not found
     * @return array of trimmed strings parsed from the comma-separated property value, or the default value if the key is not found
     */
    public String[] propertyAsArray(@NonNull String key, String[] defaultValue) {
        // Checked first so that an absent key returns the default, while a key that is present but
        // blank returns an empty array.
        if (!containsProperty(key)) {
            return defaultValue;
        }

        String s = property(key, "").trim();
        if (s.isEmpty()) {
            return new String[] {};
        }

        // Splitting drops trailing empty parts but keeps inner ones. For example, "a, b," gives
        // {"a","b"}, while "a,,b" gives {"a","","b"}.
        String value[] = s.split(",");
        for (int i = 0; i < value.length; i++) {
            value[i] = value[i].trim();
        }
        return value;
    }

    public String[] propertyAsArray(@NonNull String key) {
        return propertyAsArray(key, new String[] {});
    }

    public Path propertyAsPath(@NonNull String key, String defaultValue, boolean create) {
        // Null here only when the key is absent and no default was given.
        String value = property(key, defaultValue);
        if (value == null) {
            throw new IllegalArgumentException("Property '" + key + "' is not set and no default value provided");
        }
        Path path = resolvePath(value);
        if (create) {
            createFolder(path);
        }
        return path;
    }

    /**
     * Resolves a path string into a Path object. Handles multiple formats: - User home (~) - Relative paths - Absolute paths (Unix/Windows)
     * - Relative to appHome
     * 
     * @param value the path string to resolve
     * @return resolved Path object
     */
    private Path resolvePath(@NonNull String value) {
        if (value.startsWith("~")) {
            return Paths.get(value.replaceFirst("~", Matcher.quoteReplacement(System.getProperty(USER_HOME_KEY))));
        } else if (value.startsWith("\\.")) {
            return appHome.resolve(value);
        } else if (value.startsWith("/") || WINABSOLUTEFILEPATHPATTERN.matcher(value).find()) {
            return Paths.get(value);
        } else {
            return appHome.resolve(value);
        }
    }

    /**
     * Exception thrown when folder creation fails.
     */
    public static class FolderCreationException extends RuntimeException {
        public FolderCreationException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private void createFolder(Path dir) {
        try {
            // Creating an already existing directory succeeds. A regular file already at that path
            // raises an IOException, which is then wrapped.
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new FolderCreationException("Failed to create directory", e);
        }
    }

    public Path propertyAsPath(@NonNull String key, String defaultValue) {
        return propertyAsPath(key, defaultValue, false);
    }

    public TimeZone propertyAsTimeZone(@NonNull String key, TimeZone defaultValue) {
        String value = property(key);
        // TimeZone.getTimeZone returns GMT for an unknown ID rather than the default, so a
        // misspelled zone silently becomes GMT.
        return value == null ? defaultValue : TimeZone.getTimeZone(value);
    }

    /**
     * Parses the property as an ISO local time, e.g. 08:00.
     * 
     * @param key
     * @param defaultValue
     * @return the parsed time, or the default value if the property is not set
     */
    public LocalTime propertyAsLocalTime(@NonNull String key, LocalTime defaultValue) {
        String value = property(key);
        // Unlike the numeric getters, a malformed value is not caught here and throws
        // DateTimeParseException.
        return value == null ? defaultValue : LocalTime.parse(value);
    }

    public LocalTime propertyAsLocalTime(@NonNull String key) {
        return propertyAsLocalTime(key, null);
    }

    // ==================== FOLDER PATH ACCESSORS ====================

    public Path conf() {
        // The folder accessors only compute paths under appHome and never create directories.
        return appHome.resolve(CONF_FOLDER);
    }

    public Path conf(String filename) {
        return conf().resolve(filename);
    }

    public Path data() {
        return appHome.resolve(DATA_FOLDER);
    }

    public Path index() {
        return appHome.resolve(INDEX_FOLDER);
    }

    public Path tpl() {
        return appHome.resolve(TPL_FOLDER);
    }

    public Path log() {
        return appHome.resolve(LOG_FOLDER);
    }

    public Path cache() {
        return appHome.resolve(CACHE_FOLDER);
    }

    public Path tmp() {
        return appHome.resolve(TMP_FOLDER);
    }

    public Path backup() {
        return appHome.resolve(BACKUP_FOLDER);
    }

    // ==================== JAVA INFO ====================

    public String getJavaVersion() {
        RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
        return (String) runtimeMxBean.getSystemProperties().get("java.version");
    }

    public String getJavaVendor() {
        RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
        return (String) runtimeMxBean.getSystemProperties().get("java.vendor");
    }

    // ==================== LOGGING & CONFIGURATION ====================

    public void logConfiguration() {
        log.info("====== 應用程式所有配置屬性 (PropertySources) 開始 ======");
        log.info("{}={}", "app.home", appHome());

        if (environment != null) {
            printEnvironmentProperties();
        } else {
            printStandaloneProperties();
        }

        log.info("====== 應用程式所有配置屬性 (PropertySources) 結束 ======");
    }

    private void printEnvironmentProperties() {
        // A sorted set, so a key defined in several config files appears once, in alphabetical
        // order.
        Set<String> configResourceKeys = new TreeSet<>();

        for (PropertySource<?> propertySource : environment.getPropertySources()) {
            if (propertySource instanceof EnumerablePropertySource<?> enumerableSource) {
                // Spring Boot names file-based sources "Config resource ...". Only those are shown
                // at info level and collected for the merged summary.
                boolean isConfigFileSource = propertySource.getName().contains("Config resource");
                printPropertySource(enumerableSource, isConfigFileSource, configResourceKeys);
            }
        }

        printMergedConfig(configResourceKeys);
    }

    private void printPropertySource(@NonNull EnumerablePropertySource<?> enumerableSource, boolean isConfigFileSource,
            @NonNull Set<String> configResourceKeys) {
        // Non-file sources, such as system properties and the OS environment, go to debug to keep
        // them out of normal logs.
        if (isConfigFileSource) {
            log.info("--- PropertySource: " + enumerableSource.getName() + " ---");
            Collections.addAll(configResourceKeys, enumerableSource.getPropertyNames());
        } else {
            log.debug("--- PropertySource: " + enumerableSource.getName() + " ---");
        }

        for (String key : enumerableSource.getPropertyNames()) {
            /*
             * The logged value is the final resolved value from the environment. Sensitive keys are masked without reading the
             * value, and values with unresolvable placeholders are logged as a marker instead of failing.
             */
            Object finalValue = propertyForLog(key);
            if (isConfigFileSource) {
                log.info("{}={}", key, finalValue);
            } else {
                log.debug("{}={}", key, finalValue);
            }
        }
    }

    private void printMergedConfig(@NonNull Set<String> configResourceKeys) {
        // The merged section is printed only when at least one config-file source was seen.
        if (!configResourceKeys.isEmpty()) {
            log.info("====== 合併後的設定檔最終結果 (Final Merged Config) ======");
            for (String key : configResourceKeys) {
                log.info("{}={}", key, propertyForLog(key));
            }
        }
    }

    private Object propertyForLog(String key) {
        // Sensitive keys are masked before any lookup, so their placeholders are never resolved
        // and never fail.
        if (ConfigValueMasker.isSensitive(key)) {
            return "******";
        }
        // A failure on one key is turned into a marker, so the remaining keys are still logged.
        try {
            return ConfigValueMasker.mask(key, environment.getProperty(key));
        } catch (RuntimeException ex) {
            log.warn("Property '{}' has an unresolvable placeholder; logged as {} ({})", key, UNRESOLVED, ex.getMessage());
            return UNRESOLVED;
        }
    }

    private void printStandaloneProperties() {
        log.info("--- Standalone Properties ---");
        for (Map.Entry<String, Object> entry : standaloneProperties.entrySet()) {
            // No placeholder resolution happens in standalone mode, so no exception handling is
            // needed here.
            log.info("{}={}", entry.getKey(), ConfigValueMasker.mask(entry.getKey(), entry.getValue()));
        }
    }

    // ==================== STANDALONE CONFIGURATION LOADING ====================

    private void loadStandaloneConfiguration() {
        log.info("====== Loading standalone configuration ======");

        // 1. Load default application files
        String[] baseConfigFiles = {CLASSPATH_ROOT + APPLICATION + YAML_EXT,
                CLASSPATH_ROOT + APPLICATION + YML_EXT,
                CLASSPATH_ROOT + APPLICATION + PROPERTIES_EXT,
                CLASSPATH_CONFIG + APPLICATION + YAML_EXT,
                CLASSPATH_CONFIG + APPLICATION + YML_EXT,
                CLASSPATH_CONFIG + APPLICATION + PROPERTIES_EXT};
        // Load order is priority order, because each file overwrites earlier keys in the map.
        // Within one folder .yaml loads first and .properties last, so a key in
        // application.properties beats the same key in application.yml.
        for (String configLocation : baseConfigFiles) {
            loadPropertiesFromLocation(configLocation);
        }

        // 2. Resolve application name and load application-specific files
        String resolvedAppName = resolveApplicationName();
        log.info("Resolved application name: {}", resolvedAppName);

        // The name is resolved only after the base files load, so a spring.application.name set
        // inside application.yml can still select the app-specific files. With no name, only the
        // base files are used.
        if (resolvedAppName != null) {
            // 2.1 Load default app-specific files
            String[] appSpecificConfigFiles = {CLASSPATH_ROOT + resolvedAppName + YAML_EXT,
                    CLASSPATH_ROOT + resolvedAppName + YML_EXT,
                    CLASSPATH_ROOT + resolvedAppName + PROPERTIES_EXT,
                    CLASSPATH_CONFIG + resolvedAppName + YAML_EXT,
                    CLASSPATH_CONFIG + resolvedAppName + YML_EXT,
                    CLASSPATH_CONFIG + resolvedAppName + PROPERTIES_EXT};
            for (String configLocation : appSpecificConfigFiles) {
                loadPropertiesFromLocation(configLocation);
            }

            // 3. Load conf directory files - highest priority
            Path confDir = conf();
            // conf() depends on appHome, which the constructor sets before this loading runs.
            // These files load last and therefore override every classpath file.
            String[] fileConfigFiles = {confDir.resolve(resolvedAppName + YAML_EXT).toString(),
                    confDir.resolve(resolvedAppName + YML_EXT).toString(),
                    confDir.resolve(resolvedAppName + PROPERTIES_EXT).toString()};
            for (String configLocation : fileConfigFiles) {
                // The prefix makes createResource build a FileSystemResource from the absolute
                // path string.
                loadPropertiesFromLocation(FILE_PREFIX + configLocation);
            }
        }

        log.info("====== Standalone configuration loaded ======");
    }

    private String resolveApplicationName() {
        // Precedence is system property first, then environment variable, then a value from the
        // already loaded base files.
        String appName = System.getProperty(SPRING_APP_NAME);
        if (appName != null) {
            return appName;
        }
        // Try environment variable
        appName = System.getenv().getOrDefault(SPRING_APP_NAME, System.getenv("SPRING_APPLICATION_NAME"));
        if (appName != null) {
            return appName;
        }
        // Try loaded properties
        appName = (String) standaloneProperties.get(SPRING_APP_NAME);
        if (appName != null) {
            return appName;
        }
        return null;
    }

    private void loadPropertiesFromLocation(@NonNull String location) {
        try {
            Resource resource = createResource(location);
            // A missing file is simply skipped. Read or parse failures are caught below and logged
            // as a warning, so they do not stop the files that follow.
            if (resource.exists()) {
                log.debug("Loading properties from: {}", location);
                // The file type is chosen by suffix alone. Any other suffix is ignored.
                if (location.endsWith(PROPERTIES_EXT)) {
                    loadPropertiesFile(resource);
                } else if (location.endsWith(YAML_EXT) || location.endsWith(YML_EXT)) {
                    loadYamlFile(resource);
                }
            }
        } catch (Exception e) {
            // Files that cannot be read are skipped
            log.warn("Failed to load configuration from {}: {}", location, e.getMessage());
        }
    }

    private Resource createResource(@NonNull String location) {
        if (location.startsWith(CLASSPATH_PREFIX)) {
            // Strips "classpath:", leaving for example "/application.yaml". ClassPathResource
            // drops the leading slash and looks the name up from the classpath root.
            return new ClassPathResource(location.substring(CLASSPATH_PREFIX.length()));
        } else if (location.startsWith(FILE_PREFIX)) {
            return new FileSystemResource(location.substring(FILE_PREFIX.length()));
        } else {
            return new FileSystemResource(location);
        }
    }

    private void loadPropertiesFile(@NonNull Resource resource) throws IOException {
        try (InputStream inputStream = resource.getInputStream()) {
            Properties props = new Properties();
            props.load(inputStream);

            // Store properties
            for (String key : props.stringPropertyNames()) {
                // Values from a .properties file are always strings. A key repeated from an
                // earlier file is overwritten.
                standaloneProperties.put(key, props.getProperty(key));
            }
        }
    }

    private void loadYamlFile(@NonNull Resource resource) throws IOException {
        try (InputStream inputStream = resource.getInputStream()) {
            YamlPropertySourceLoader loader = new YamlPropertySourceLoader();
            // Each YAML document separated by "---" becomes its own source. They are merged in
            // order, so a later document in the same file overrides an earlier one.
            List<PropertySource<?>> propertySources = loader.load(resource.toString(), new InputStreamResource(inputStream));

            for (PropertySource<?> propertySource : propertySources) {
                if (propertySource instanceof EnumerablePropertySource<?> enumerable) {
                    for (String key : enumerable.getPropertyNames()) {
                        Object value = enumerable.getProperty(key);
                        // Null values are not stored, so a value for that key from an earlier file
                        // stays in place.
                        if (value != null) {
                            standaloneProperties.put(key, value);
                        }
                    }
                }
            }
        }
    }

    // ==================== UTILITY METHODS ====================

    /**
     * Checks whether a property is defined, in the Spring environment once configured, otherwise in the standalone properties.
     * 
     * @param key Property key (preserves original case)
     * @return true if the property is defined
     */
    public boolean standaloneContainsProperty(@NonNull String key) {
        if (environment != null) {
            return environment.containsProperty(key);
        }
        return standaloneProperties.containsKey(key);
    }

    /**
     * Get a property value, from the Spring environment once configured, otherwise from the standalone properties.
     * 
     * @param key Property key (preserves original case)
     * @return Property value or null if not found
     */
    public String standaloneProperty(@NonNull String key) {
        return standaloneProperty(key, null);
    }

    /**
     * Get a property value, from the Spring environment once configured, otherwise from the standalone properties.
     * 
     * @param key          Property key (preserves original case)
     * @param defaultValue Default value if property not found
     * @return Property value or default value
     */
    public String standaloneProperty(@NonNull String key, String defaultValue) {
        if (environment != null) {
            return environment.getProperty(key, defaultValue);
        }
        Object value = standaloneProperties.get(key);
        return value != null ? value.toString() : defaultValue;
    }

    /**
     * Get an integer property via {@link #standaloneProperty(String)}
     */
    public Integer standalonePropertyAsInteger(@NonNull String key, Integer defaultValue) {
        // Parses the string itself in both modes rather than using Spring's typed conversion. A
        // bad value is logged and the default is returned.
        String value = standaloneProperty(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.valueOf(value);
        } catch (NumberFormatException e) {
            log.warn("Cannot convert property '{}' with value '{}' to Integer", key, value);
            return defaultValue;
        }
    }

    /**
     * Get an integer property via {@link #standaloneProperty(String)}
     */
    public Integer standalonePropertyAsInteger(@NonNull String key) {
        return standalonePropertyAsInteger(key, null);
    }

    /**
     * Get a boolean property via {@link #standaloneProperty(String)}
     */
    public boolean standalonePropertyAsBoolean(@NonNull String key, Boolean defaultValue) {
        String value = standaloneProperty(key);
        if (value == null) {
            return defaultValue;
        }

        return Boolean.parseBoolean(value);
    }

    /**
     * Get a boolean property via {@link #standaloneProperty(String)}
     */
    public boolean standalonePropertyAsBoolean(@NonNull String key) {
        return standalonePropertyAsBoolean(key, false);
    }

}
