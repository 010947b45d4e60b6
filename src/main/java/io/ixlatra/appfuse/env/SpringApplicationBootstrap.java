/*
 * Works out the Spring application name before startup and, when one is found, points Spring Boot
 * at extra optional config files named after it. The name is looked up in this order: command-line
 * arguments, the JVM system property, environment variables, and finally application files on the
 * classpath. The config locations are built from the working directory, its config subdirectory
 * and the directory returned by Environ's conf(). An EnvironInitializer listener is added to the
 * builder in every case.
 */
package io.ixlatra.appfuse.env;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.env.YamlPropertySourceLoader;
import org.springframework.core.env.PropertySource;
import org.springframework.core.io.InputStreamResource;

@Slf4j
public class SpringApplicationBootstrap {

    /**
     * With no resolvable name, the builder only gains the listener and keeps no extra config
     * location.
     */
    public static SpringApplicationBuilder configure(SpringApplicationBuilder builder, String[] args) {
        log.info("====== Bootstrapping the application  ======");

        String appName = resolveAppName(args);
        log.info("Application name: {}", appName==null? "not found": appName);

        if (appName != null) {
            Environ environ = Environ.getInstance();
            Path conf = environ.conf();
            String configLocation = resolveConfigLocation(appName, conf);
            // The whole comma-separated list goes in as one property, which the builder adds to
            // the application's default properties.
            builder.properties("spring.config.additional-location="+configLocation);
            log.info("Additional config location: {}", configLocation);
        }
        log.info("====== The application has been bootstrapped ======");
        return builder.listeners(new EnvironInitializer());
    }

    public static SpringApplicationBuilder configure(SpringApplicationBuilder builder) {
        // With no arguments, the name can come only from system properties, the environment or
        // classpath files.
        return configure(builder, new String[0]);
    }   

    private SpringApplicationBootstrap() {
    }

    private static String resolveAppName(String[] args) {
        // The first matching argument wins, so "--spring.application.name=billing" yields
        // "billing" and later duplicates are ignored.
        for(String arg: args) {
            // command-line argument carrying the application name
            if (arg.startsWith("--spring.application.name=")) {
                return arg.substring("--spring.application.name=".length());
            }
        }

        // The exact key "spring.application.name" in the environment is preferred over
        // SPRING_APPLICATION_NAME. Both are read here, but the system property below still takes
        // precedence.
        String fromEnvironment = System.getenv().getOrDefault("spring.application.name", System.getenv("SPRING_APPLICATION_NAME"));
        if (System.getProperty("spring.application.name")!=null) {
            return System.getProperty("spring.application.name");
        } else if (fromEnvironment!=null) {
            return fromEnvironment;
        }

        // The /config directory is searched before the root, and within each the files are tried
        // as yaml, yml, then properties. A file that exists but has no name yields null, is
        // filtered out, and the search goes on. Backslashes are replaced so Windows-style resolved
        // paths such as \config\application.yaml become valid classpath resource names.
        Path[] locations = {Path.of("/config"), Path.of("/")};
        String[] filenames = {"application.yaml", "application.yml", "application.properties"};

        for (Path location : locations) {
            Optional<String> result = Arrays.stream(filenames)
                    .map(location::resolve)
                    .filter(resource -> Environ.class.getResource(resource.toString().replace('\\', '/')) != null)
                    .map(resource -> resource.toString().endsWith(".properties") ? loadFromProperties(resource) : loadFromYaml(resource))
                    .filter(Objects::nonNull)
                    .findFirst();
            if (result.isPresent()) {
                return result.get();
            }
        }
        // A null result tells configure to skip the extra config location.
        return null;
    }

    private static String loadFromYaml(Path filename) {
        try (InputStream in = Environ.class.getResourceAsStream(filename.toString().replace('\\', '/'))) {
            if (in == null) {
                return null;
            }
            YamlPropertySourceLoader loader = new YamlPropertySourceLoader();            
            List<PropertySource<?>> propertySources = loader.load(filename.toString(), new InputStreamResource(in));
            if (propertySources.isEmpty()) {
                return null;
            }

            // Only the first document of a multi-document YAML file is consulted.
            PropertySource<?> propertySource = propertySources.get(0);
            return  (String) propertySource.getProperty("spring.application.name");
        } catch (Exception e) {
            log.error("Error loading spring.application.name from YAML file: {}", filename, e);
        }
        return null;
    }

    private static synchronized String loadFromProperties(Path filename) {
        try (InputStream in = Environ.class.getResourceAsStream(filename.toString().replace('\\', '/'))) {
            if (in == null) {
                return null;
            }
            Properties props = new Properties();
            props.load(in);
            return props.getProperty("spring.application.name");
        } catch (IOException e) {
            // A read failure is logged and gives null, so the caller moves on to the next
            // candidate file.
            log.error("Error loading spring.application.name from properties file: {}", filename, e);
        }
        return null;
    }

    /**
     * For appName "billing" and conf "/etc/app", this gives nine entries: billing.yml,
     * billing.yaml and billing.properties under the absolute working directory, then the same
     * three under its config subdirectory, then under /etc/app. Each one is prefixed
     * "optional:file:" so Spring skips files that are missing.
     */
    private static String resolveConfigLocation(String appName, Path conf) {
        StringBuilder sb = new StringBuilder();
        String[] extensions = {".yml", ".yaml", ".properties"};
        String[] locations = {"", "config"};
        for (String location: locations) {
            for(String extension: extensions) {
                Path path = Path.of(location).resolve(appName+extension);
                sb.append("optional:file:").append(path.toAbsolutePath()).append(",");
            }
        }
        
        for(String extension: extensions) {
            Path path = conf.resolve(appName + extension);
            sb.append("optional:file:").append(path.toAbsolutePath()).append(",");
        }
        // The loops always append nine entries, each ending in a comma, so there is always a
        // trailing comma to drop here.
        sb.deleteCharAt(sb.length()-1);
        return sb.toString();
    }    
}
