/*
 * Starts the Spring Boot example through the library bootstrap. Before that, it points app.home at
 * an app-home folder, but only when neither the app.home system property nor the APP_HOME
 * environment variable is set.
 */
package io.ixlatra.appfuse.example;

import io.ixlatra.appfuse.env.SpringApplicationBootstrap;

import java.nio.file.Files;
import java.nio.file.Path;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Starts the example through the library's bootstrap. app.home defaults to the example's own
 * app-home folder, whose conf/example.yml the library reads.
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        start(args);
    }

    static ConfigurableApplicationContext start(String... args) {
        if (System.getProperty("app.home") == null && System.getenv("APP_HOME") == null) {
            // The relative app-home folder is tried first and example/app-home second. This lets
            // the start work from inside the example folder and from the project root above it.
            Path home = Files.isDirectory(Path.of("app-home")) ? Path.of("app-home") : Path.of("example", "app-home");
            System.setProperty("app.home", home.toAbsolutePath().toString());
        }
        return SpringApplicationBootstrap.configure(new SpringApplicationBuilder(ExampleApplication.class), args).run(args);
    }
}
