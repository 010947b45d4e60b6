/*
 * Exercises the audit module against in-memory H2 databases. It covers an asynchronous JDBC-backed
 * event repository, its enable switch and drop counters, a JPA-backed repository with a JSON data
 * converter, Envers revisions stamped from the security context, and the snapshot codec. The async
 * tests go through store because add can return before the write and may drop the event. Each test
 * uses its own database name, so no table state is shared between tests.
 */
package io.ixlatra.appfuse.audit;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import io.ixlatra.appfuse.audit.entity.AuditPrincipalKind;
import io.ixlatra.appfuse.audit.entity.AuditSource;
import io.ixlatra.appfuse.security.auth.DefaultAuthPrincipal;

import com.zaxxer.hikari.HikariDataSource;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;

import java.sql.Connection;
import java.sql.Statement;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.hibernate.jpa.HibernatePersistenceConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.actuate.audit.AuditEvent;
import org.springframework.boot.actuate.audit.listener.AuditApplicationEvent;
import org.springframework.data.jpa.repository.support.JpaRepositoryFactory;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.SharedEntityManagerCreator;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

class AuditJobsTest {

    /**
     * Envers stamps revisions from the thread's security context, so it is cleared after each test
     * to keep one test's authentication out of the next.
     */
    @AfterEach
    void clear() {
        SecurityContextHolder.clearContext();
    }

    /**
     * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after connections close. The
     * table columns match, by name, the mapping built in startedRepository.
     */
    private static HikariDataSource dataSource(String name) throws Exception {
        HikariDataSource dataSource = new HikariDataSource();
        dataSource.setJdbcUrl("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1");
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            statement.execute("create table audit_log (id varchar(36) primary key, principal varchar(100), "
                    + "kind varchar(100), payload clob, happened_at timestamp with time zone)");
        }
        return dataSource;
    }

    /** Adds the event and waits until it is stored; add may drop an event while the writer holds its lock. */
    private static void store(AsyncAuditEventRepository repository, AuditEvent event) throws Exception {
        // Up to 10 add attempts, each polled 40 times at 50 ms, so about 2 s per attempt and about
        // 20 s before giving up.
        for (int attempt = 0; attempt < 10; attempt++) {
            repository.add(event);
            for (int i = 0; i < 40; i++) {
                // Polls by principal and type with no time bound; the first non-empty result
                // counts as stored.
                if (repository.find(event.getPrincipal(), null, event.getType()).size() > 0) {
                    return;
                }
                Thread.sleep(50);
            }
        }
        throw new AssertionError("event was never stored: " + event.getType());
    }

    private static AuditEvent event(String principal, String type, Map<String, Object> data) {
        // Goes through AuditApplicationEvent so the event gets the same timestamp and data
        // handling as a published Spring Boot audit event.
        return new AuditApplicationEvent(principal, type, data).getAuditEvent();
    }

    private static AsyncAuditEventRepository startedRepository(HikariDataSource dataSource) {
        // Mapping arguments are the table name, then the id, principal, type, data and timestamp
        // columns, matching the table created in dataSource.
        AsyncAuditEventRepository repository = new AsyncAuditEventRepository(
                new JdbcAuditStorage(dataSource, new AuditJdbcMapping("audit_log", "id", "principal", "kind", "payload", "happened_at")),
                AuditWriteSettings.defaults());
        // The repository is started before the test adds any event.
        repository.start();
        return repository;
    }

    @Test
    void asyncJdbcSinkWritesAndReadsEventsBack() throws Exception {
        try (HikariDataSource dataSource = dataSource("async1")) {
            AsyncAuditEventRepository repository = startedRepository(dataSource);
            // One second earlier than now, so both events fall after this bound when it is used as
            // the time filter below.
            Instant before = Instant.now().minusSeconds(1);
            store(repository, event("ann", "LOGIN", Map.of("ip", "127.0.0.1")));
            store(repository, event("ann", "LOGOUT", Map.of()));

            List<AuditEvent> found = repository.find("ann", null, null);
            // containsExactly also checks that find returns events in the order they were stored.
            assertThat(found).extracting(AuditEvent::getType).containsExactly("LOGIN", "LOGOUT");
            assertThat(found.get(0).getType()).isEqualTo("LOGIN");
            assertThat(found.get(0).getData()).containsEntry("ip", "127.0.0.1");
            assertThat(repository.find("ann", before, "LOGIN")).hasSize(1);
            assertThat(repository.find("bob", null, null)).isEmpty();
            // Stops before closing; isRunning must report false afterwards.
            repository.stop();
            repository.close();
            assertThat(repository.isRunning()).isFalse();
        }
    }

    @Test
    void auditSwitchStopsWritesAndStatusReportsCounts() throws Exception {
        try (HikariDataSource dataSource = dataSource("async2")) {
            AsyncAuditEventRepository repository = startedRepository(dataSource);
            AuditControl control = repository;
            // Passes "admin" as the actor for the switch; the returned status already reflects the
            // disabled state.
            AuditStatus off = control.setEnabled(false, "admin");
            assertThat(off.enabled()).isFalse();
            repository.add(event("ann", "IGNORED", Map.of()));
            // dropped as DISABLED, or as BUSY while the writer held the gate to log the switch
            Map<String, Long> dropped = control.status().counters();
            assertThat(dropped.get("DISABLED") + dropped.get("BUSY")).isEqualTo(1L);
            // Re-enables before the next store, which would otherwise retry until it fails.
            control.setEnabled(true);
            store(repository, event("ann", "KEPT", Map.of()));

            // Only KEPT is found, which confirms the event added while disabled was never written.
            assertThat(repository.find("ann", null, null)).extracting(AuditEvent::getType).containsExactly("KEPT");
            assertThat(control.status().enabled()).isTrue();
            // the writer counts WRITTEN just after the commit that find already sees
            await().atMost(Duration.ofSeconds(5)).until(() -> control.status().counters().get("WRITTEN") == 1L);
            repository.close();
        }
    }

    @Test
    void jpaRepositoryStoresDataAsJsonAndEnversRecordsTheChangeContext() {
        // Builds the entity manager factory directly without persistence.xml, and has Hibernate
        // create the schema for the three entities.
        EntityManagerFactory emf = new HibernatePersistenceConfiguration("audit")
                .managedClasses(AuditRecord.class, Invoice.class, ChangeRevision.class)
                .jdbcUrl("jdbc:h2:mem:auditjpa;DB_CLOSE_DELAY=-1")
                .property("jakarta.persistence.schema-generation.database.action", "create")
                .createEntityManagerFactory();
        try {
            JpaTransactionManager txManager = new JpaTransactionManager(emf);
            EntityManager shared = SharedEntityManagerCreator.createSharedEntityManager(emf);
            // The shared entity manager joins transactions opened by txManager, so the hand-built
            // Spring Data repository runs inside the repository's transactions.
            AuditRecordRepository records = new JpaRepositoryFactory(shared).getRepository(AuditRecordRepository.class);
            // AuditRecord::new is the factory the repository uses to create a row for each event.
            PersistentAuditEventRepository<AuditRecord> repository = new PersistentAuditEventRepository<>(records, AuditRecord::new, txManager);

            // Data holds an Integer and a String; the assertion below expects rows to come back as
            // the Integer 12 after the JSON round trip.
            repository.add(event("ann", "EXPORT", Map.of("rows", 12, "format", "csv")));
            List<AuditEvent> found = repository.find("ann", null, "EXPORT");
            assertThat(found).singleElement().satisfies(e -> assertThat(e.getData()).containsEntry("format", "csv").containsEntry("rows", 12));
            // A null column converts to an empty map, and a map is written as compact JSON with no
            // spaces.
            assertThat(new AuditEventDataConverter().convertToEntityAttribute(null)).isEmpty();
            assertThat(new AuditEventDataConverter().convertToDatabaseColumn(Map.of("a", 1))).isEqualTo("{\"a\":1}");

            try (EntityManager em = emf.createEntityManager()) {
                // Authentication is set before the first commit, so that revision records subject
                // "ann" as a USER principal.
                SecurityContextHolder.getContext().setAuthentication(UsernamePasswordAuthenticationToken.authenticated(
                        new DefaultAuthPrincipal("ann", null, List.of()), null, List.of()));
                em.getTransaction().begin();
                em.persist(new Invoice(1L, "10.00"));
                em.getTransaction().commit();

                // With the context cleared, the second commit's revision is expected to be
                // recorded as SYSTEM.
                SecurityContextHolder.clearContext();
                em.getTransaction().begin();
                em.find(Invoice.class, 1L).setTotal("12.00");
                em.getTransaction().commit();

                // Ordered by revision id, so index 0 is the insert and index 1 is the update; each
                // commit produces one revision.
                List<ChangeRevision> revisions = em.createQuery("select r from ChangeRevision r order by r.id", ChangeRevision.class).getResultList();
                assertThat(revisions).hasSize(2);
                assertThat(revisions.get(0).getSubject()).isEqualTo("ann");
                assertThat(revisions.get(0).getPrincipalKind()).isEqualTo(AuditPrincipalKind.USER);
                assertThat(revisions.get(0).getSource()).isEqualTo(AuditSource.APPLICATION);
                assertThat(revisions.get(1).getPrincipalKind()).isEqualTo(AuditPrincipalKind.SYSTEM);
            }
        } finally {
            emf.close();
        }
    }

    @Test
    void snapshotCodecRoundTripsEventsAndHashesLongPrincipals() {
        // The limit of 1024 is large enough for the small events below.
        AuditSnapshotCodec codec = new AuditSnapshotCodec(1024);
        AuditEvent original = event("ann", "LOGIN", Map.of("ip", "10.0.0.1"));
        AuditEventSnapshot snapshot = codec.snapshot(original);
        assertThat(snapshot.dataJson()).isEqualTo("{\"ip\":\"10.0.0.1\"}");
        AuditEvent back = codec.event(snapshot);
        assertThat(back.getPrincipal()).isEqualTo("ann");
        assertThat(back.getData()).isEqualTo(original.getData());
        // A 101-character principal is replaced by "sha256:" plus 64 hex characters, giving 7 + 64
        // = 71 characters.
        assertThat(AuditSnapshotCodec.principal("x".repeat(101))).startsWith("sha256:").hasSize(71);
        // With a limit of 8, the data JSON for {"k":"long value"} is far longer, so snapshot
        // throws.
        org.assertj.core.api.Assertions.assertThatThrownBy(() -> new AuditSnapshotCodec(8).snapshot(event("a", "t", Map.of("k", "long value"))))
                .isInstanceOf(RuntimeException.class);
    }
}
