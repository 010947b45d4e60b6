package io.ixlatra.appfuse.env;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.context.event.ApplicationEnvironmentPreparedEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.lang.NonNull;

/**
 * Responsible for:
 * 
 * <ul>
 * <li>replaying the deferred logs of {@link EnvironConfigInjector}</li>
 * <li>handing the prepared environment to {@link Environ} and logging its configuration</li>
 * </ul>
 */
@Slf4j
public class EnvironInitializer implements ApplicationListener<ApplicationEnvironmentPreparedEvent> {
    /**
     * Fires once the environment is prepared, after EnvironConfigInjector has buffered its
     * messages.
     */
    @Override
    public void onApplicationEvent(@NonNull ApplicationEnvironmentPreparedEvent event) {
        // Replay deferred logs from EnvironConfigInjector
        EnvironConfigInjector.replayDeferredLogs();

        Environ environ = Environ.getInstance();

        // get the ConfigurableEnvironment
        log.info("The application environment has been prepared.");
        ConfigurableEnvironment environment = event.getEnvironment();
        log.info("Active profiles: {}", String.join(", ", environment.getActiveProfiles()));
        // Must precede logConfiguration, which reads the Spring Environment set here.
        environ.config(environment);
        environ.logConfiguration();
    }
}
