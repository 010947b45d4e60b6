/*
 * Runs as a Spring Boot environment post-processor at highest precedence, before the configuration
 * files are read. It first checks that no config-file property source is present yet. It then
 * resolves an application name from a system property, an environment variable or the classpath
 * application files, and places a nine-entry list of optional locations for that name in front of
 * all property sources as spring.config.additional-location. Messages collect in a static deferred
 * log that only appears once replayDeferredLogs is called, which EnvironInitializer does later.
 */
package io.ixlatra.appfuse.env;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;

import org.springframework.boot.EnvironmentPostProcessor;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.YamlPropertySourceLoader;
import org.springframework.boot.logging.DeferredLog;
import org.springframework.core.Ordered;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.core.env.PropertySource;
import org.springframework.core.io.InputStreamResource;

/**
 * Adds the application-specific configuration files to {@code spring.config.additional-location}.
 *
 * <p>The application name is taken from the {@code spring.application.name} system property, environment
 * variable or the classpath application files. The added locations are, all optional:
 * {@code classpath:/{name}.{yml,yaml,properties}}, {@code classpath:/config/{name}.{yml,yaml,properties}} and
 * {@code {app.home}/conf/{name}.{yml,yaml,properties}}.</p>
 *
 * <p>Fails if configuration files have already been loaded when it runs.</p>
 */
// Logging is not initialized yet when this runs, so messages are deferred and replayed by EnvironInitializer.
public class EnvironConfigInjector implements EnvironmentPostProcessor, Ordered {
	
    /**
     * Shared by every call in the JVM; entries pile up here until they are replayed.
     */
    private static final DeferredLog logger = new DeferredLog();
    private static final String SPRING_APPLICATION_NAME = "spring.application.name";

    public static void replayDeferredLogs() {
        logger.replayTo(EnvironConfigInjector.class);
    }
    private static void info(String message, Object... args) {
        logger.info(formatMessage(message, args));
    }
    private static void error(String message, Object... args) {
        logger.error(formatMessage(message, args));
    }
    /**
     * Replaces each {} in turn with String.valueOf(arg), so "Application name: {}" with "shop"
     * gives "Application name: shop". quoteReplacement keeps a $ or \ in the argument literal. An
     * argument with no {} left to fill leaves the text unchanged.
     */
    private static String formatMessage(String message, Object... args) {
        String result = message;
        for (Object arg : args) {
            result = result.replaceFirst("\\{\\}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
        }
        return result;
    }

    @Override
    public int getOrder() {
        // Highest precedence puts this post-processor ahead of the one that loads the config data.
        return Ordered.HIGHEST_PRECEDENCE;
    }

    @Override
    public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
        info("====== Post-processing the environment ======");
        info("Current PropertySources at this point:");
        boolean configAlreadyLoaded = false;
        for (PropertySource<?> ps : environment.getPropertySources()) {
            info("{}", ps.getName());
            // Every source name is logged before the exception is thrown, so the log shows the
            // full list that triggered it.
            if (ps.getName().contains("Config resource") || ps.getName().contains("applicationConfig")) {
                error("ERROR: Config files already loaded! EnvironConfigInjector executed too late.");
                configAlreadyLoaded = true;
            }
        }

        // Throw exception after logging all property sources
        if (configAlreadyLoaded) {
            throw new IllegalStateException(
                    "EnvironConfigInjector executed after config files were loaded. Check the Order value and ensure it's higher priority than ConfigFileApplicationListener."
            );
        }

        String appName = resolveAppName();
        info("Application name: {}", (appName == null) ? "not found" : appName);

        if (appName != null) {
            // The first call here builds the Environ singleton, which resolves app.home and loads
            // its standalone files; conf() is appHome/conf.
            var environ = Environ.getInstance();

            String[] activeProfiles = environment.getActiveProfiles();
            if (activeProfiles.length > 0) {
                info("Active profiles: {}", Arrays.toString(activeProfiles));
            }

            String configLocation = resolveConfigLocation(appName, environ.conf(), activeProfiles);
            String existingLocation = environment.getProperty("spring.config.additional-location");
            // Any location already set is kept after the new ones. For example, "file:/x/" becomes
            // "optional:...,file:/x/".
            if (existingLocation != null && !existingLocation.isBlank()) {
                configLocation = configLocation + "," + existingLocation;
            }

            // The source is named environInitializer. addFirst lets its value win over any other
            // source that defines the same key.
            Properties props = new Properties();
            props.put("spring.config.additional-location", configLocation);

            // Use addFirst so that the property source has the highest priority.
            environment.getPropertySources().addFirst(new PropertiesPropertySource("environInitializer", props));
            info("Additional config location: {}", configLocation);
        }

        info("====== Environment has been post-processed ======");
    }

    private String resolveAppName() {
        // Lookup order: system property, then the dotted environment variable, then
        // SPRING_APPLICATION_NAME, then the classpath files.
        if (System.getProperty(SPRING_APPLICATION_NAME) != null) {
            return System.getProperty(SPRING_APPLICATION_NAME);
        }
        String fromEnvironment = System.getenv().getOrDefault(SPRING_APPLICATION_NAME, System.getenv("SPRING_APPLICATION_NAME"));
        if (fromEnvironment != null) {
            return fromEnvironment;
        }

        // 優先查找根目錄, 然後才是config目錄
        Path[] locations = {Path.of("/"),  Path.of("/config")};

        String[] filenames = {"application.yaml", "application.yml", "application.properties"};

        // The classpath root is searched before /config, and within each folder yaml, yml and
        // properties are tried in that order. The first file that exists and holds a non-null name
        // wins. The backslash replacement keeps classpath lookups using '/' when Path prints with
        // '\'.
        for (Path location : locations) {
            Optional<String> result = Arrays.stream(filenames)
                    .map(location::resolve)
                    .filter(resource -> Environ.class.getResource(resource.toString().replace('\\', '/')) != null)
                    .map(resource -> resource.toString().endsWith(".properties") ? loadFromProperties(resource) : loadFromYaml(resource))
                    .filter(Objects::nonNull)
                    .findFirst();

            // Return it if a result is found.
            if (result.isPresent()) {
                return result.get();
            }
        }

        return null;
    }

    /**
     * Only the first document of a multi-document YAML is read. A value that is not a String makes
     * the cast fail, and the catch logs that and returns null.
     */
    private String loadFromYaml(Path filename) {
        try (var in = Environ.class.getResourceAsStream(filename.toString().replace('\\', '/'))) {
            if (in == null) {
                return null;
            }

            YamlPropertySourceLoader loader = new YamlPropertySourceLoader();
            List<PropertySource<?>> propertySources = loader.load(filename.toString(), new InputStreamResource(in));

            if (propertySources.isEmpty()) {
                return null;
            }

            PropertySource<?> propertySource = propertySources.get(0);
            return (String) propertySource.getProperty(SPRING_APPLICATION_NAME);
        } catch (Exception e) {
            error("Error loading {} from YAML file: {}", SPRING_APPLICATION_NAME, filename, e);
        }
        return null;
    }

    private synchronized String loadFromProperties(Path filename) {
        // A missing stream or an absent key both yield null. Only IOException is caught here.
        try (var in = Environ.class.getResourceAsStream(filename.toString().replace('\\', '/'))) {
            if (in == null) {
                return null;
            }

            var props = new Properties();
            props.load(in);
            return props.getProperty(SPRING_APPLICATION_NAME);
        } catch (IOException e) {
            error("Error loading {} from properties file: {}", SPRING_APPLICATION_NAME, filename, e);
        }

        return null;
    }

    /**
     * For appName "shop" and conf /opt/app/conf this builds optional:classpath:/shop.yml, .yaml
     * and .properties, then the same three under classpath:/config/, then
     * optional:file:/opt/app/conf/shop.yml, .yaml and .properties. Later entries in the list
     * override earlier ones.
     */
    private String resolveConfigLocation(String appName, Path conf, String[] activeProfiles) {
        StringBuilder sb = new StringBuilder();
        
        // 定義支援的副檔名
        String[] extensions = {".yml", ".yaml", ".properties"};
        
        // 1. 先處理標準的 classpath (符合 Spring Boot 慣例)
        String[] locations = {
            "/",           // classpath:/
            "/config"      // classpath:/config
        };
        
        for (String location : locations) {
            for (String extension : extensions) {
                // "/" already ends with a slash, while "/config" gets one appended, so no path
                // ends up with a double slash.
                String path = (location.endsWith("/") ? location : location + "/") + appName + extension;
                sb.append("optional:classpath:").append(path).append(",");
            }
        }
        
        // 2. 處理外部配置檔案 - 這些會覆蓋 classpath 中的同名配置
        for (String extension : extensions) {
            Path path = conf.resolve(appName + extension);
            // toAbsolutePath fixes a relative conf folder against the working directory at the
            // moment this runs.
            sb.append("optional:file:").append(path.toAbsolutePath()).append(",");
        }
        
        // 移除最後一個逗號
        sb.deleteCharAt(sb.length() - 1);
        
        // All nine entries are always appended, so the builder is never empty when the trailing
        // comma is deleted.
        return sb.toString();
    }
}
