/*
 * Checks application configuration in two runs. First the Environ singleton reads the conf files
 * under app.home on its own, through typed accessors and the standard folders below it. Then a
 * Spring Boot start through SpringApplicationBootstrap hands the same values to the Spring
 * environment and to Environ, masking secret values in the startup log.
 */
package io.ixlatra.appfuse.env;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Path;
import java.time.LocalTime;
import java.util.TimeZone;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * app.home points at src/test/resources/app-home (surefire sets it); the application is "demo".
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@ExtendWith(OutputCaptureExtension.class)
class EnvironStartupTest {

    static {
        // Set in a static initializer so the application name exists as a system property before
        // either test reaches Environ.
        System.setProperty("spring.application.name", "demo");
    }

    @SpringBootConfiguration
    static class App {
    }

    /**
     * Order 1 makes the standalone read happen before the Spring start in the second test.
     */
    @Test
    @Order(1)
    void standaloneEnvironReadsConfFilesWithTypedAccessors() {
        Environ environ = Environ.getInstance();
        assertThat(environ.appHome()).isEqualTo(Path.of(System.getProperty("app.home")));
        assertThat(environ.property("demo.greeting")).isEqualTo("hello from conf");
        assertThat(environ.propertyAsInteger("demo.retries")).isEqualTo(3);
        assertThat(environ.propertyAsLong("demo.retries")).isEqualTo(3L);
        assertThat(environ.propertyAsDouble("demo.ratio")).isEqualTo(0.5);
        assertThat(environ.propertyAsBoolean("demo.enabled")).isTrue();
        assertThat(environ.propertyAsArray("demo.hosts")).containsExactly("a", "b");
        // The value comes from the conf files, so the null default is not used.
        assertThat(environ.propertyAsTimeZone("demo.zone", null)).isEqualTo(TimeZone.getTimeZone("Asia/Taipei"));
        assertThat(environ.propertyAsLocalTime("demo.start")).isEqualTo(LocalTime.of(8, 30));
        // The key is absent, so the result rests on the fallback var/x.
        assertThat(environ.propertyAsPath("demo.missing", "var/x")).isNotNull();
        assertThat(environ.conf()).isEqualTo(environ.appHome().resolve("conf"));
        assertThat(environ.data()).isEqualTo(environ.appHome().resolve("var/data"));
        assertThat(environ.tmp()).isEqualTo(environ.appHome().resolve("var/tmp"));
        assertThat(environ.log()).isEqualTo(environ.appHome().resolve("var/logs"));
    }

    @Test
    @Order(2)
    void springStartHandsConfFilesToEnvironmentAndEnviron(CapturedOutput output) {
        String[] args = {"--spring.application.name=demo"};
        // A non-web application with the same name argument is enough to load the conf files into
        // the environment.
        try (ConfigurableApplicationContext context = SpringApplicationBootstrap
                .configure(new SpringApplicationBuilder(App.class).web(WebApplicationType.NONE), args)
                .run(args)) {
            assertThat(context.getEnvironment().getProperty("demo.greeting")).isEqualTo("hello from conf");
            assertThat(Environ.getInstance().property("demo.greeting")).isEqualTo("hello from conf");
            assertThat(Environ.getInstance().appName()).isEqualTo("demo");
        }
        // The startup output lists properties with the password shown as six asterisks, and the
        // raw value never appears.
        assertThat(output).contains("Post-processing the environment", "demo.password=******").doesNotContain("s3cret");
        assertThat(ConfigValueMasker.mask("client_secret", "x")).isEqualTo("******");
        assertThat(ConfigValueMasker.mask("demo.greeting", "hi")).isEqualTo("hi");
    }
}
