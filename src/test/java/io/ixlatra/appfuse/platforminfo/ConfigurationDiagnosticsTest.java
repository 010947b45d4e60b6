/*
 * Exercises ConfigurationDiagnostics against a real Spring StandardEnvironment and an in-memory H2
 * data source. It checks that snapshot() reports active profiles, property source names, grouped
 * configuration with secrets masked and unset keys marked, and a datasource connectivity result.
 * It also checks that trace() names the source a key resolved from, or reports NOT_FOUND for an
 * unknown key.
 */
package io.ixlatra.appfuse.platforminfo;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Test;
import org.springframework.boot.env.OriginTrackedMapPropertySource;
import org.springframework.core.env.StandardEnvironment;

class ConfigurationDiagnosticsTest {

    @Test
    @SuppressWarnings("unchecked")
    void snapshotAndTraceReportSourcesMaskedConfigAndDatabase() {
        StandardEnvironment env = new StandardEnvironment();
        env.setActiveProfiles("dev");
        // addFirst gives this source the highest precedence, so trace attributes app.db.password
        // to it by name.
        env.getPropertySources().addFirst(new OriginTrackedMapPropertySource("Config resource 'demo.yml'",
                Map.of("app.db.password", "hunter2", "app.title", "Demo", "spring.main.banner-mode", "off")));
        JdbcDataSource dataSource = new JdbcDataSource();
        // DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive for the whole JVM instead of
        // dropping it when its last connection closes.
        dataSource.setURL("jdbc:h2:mem:diag;DB_CLOSE_DELAY=-1");

        // server.port is in the passed key list but set in no source, so it shows as "<not set>",
        // while the password from the source is masked to six asterisks.
        Map<String, Object> snapshot = new ConfigurationDiagnostics(env, dataSource, List.of("spring.main.banner-mode", "server.port")).snapshot();
        assertThat((Map<String, Object>) snapshot.get("profiles")).containsEntry("active", List.of("dev"));
        assertThat((Map<String, Object>) snapshot.get("propertySources")).extractingByKey("sources")
                .asInstanceOf(org.assertj.core.api.InstanceOfAssertFactories.LIST).contains("Config resource 'demo.yml'");
        Map<String, Map<String, Object>> config = (Map<String, Map<String, Object>>) snapshot.get("config");
        assertThat(config.get("db")).containsEntry("app.db.password", "******");
        assertThat(config.get("server")).containsEntry("server.port", "<not set>");
        assertThat((Map<String, Object>) snapshot.get("checks")).containsEntry("datasource.connectivity", "OK");

        Map<String, Object> trace = new ConfigurationDiagnostics(env, dataSource, List.of()).trace("app.db.password");
        assertThat(trace).containsEntry("effectiveValue", "******").containsEntry("resolvedFrom", "Config resource 'demo.yml'");
        assertThat(new ConfigurationDiagnostics(env, dataSource, List.of()).trace("nope")).containsEntry("status", "NOT_FOUND");
    }
}
