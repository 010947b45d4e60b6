/*
 * Tests three parts of the file module. The transaction-aware storage wrapper is driven through
 * Spring transactions on an in-memory H2 database, with an in-memory journal recording each state
 * change. FileResponseBuilder is checked for full, ranged, cached, unsatisfiable and missing
 * downloads. FileDescriptor is round-tripped through Jackson JSON and through an embedded JPA
 * column on Hibernate.
 */
package io.ixlatra.appfuse.file;

import static org.assertj.core.api.Assertions.assertThat;

import io.ixlatra.appfuse.file.local.LocalFileStorage;
import io.ixlatra.appfuse.file.tx.FileJournal;
import io.ixlatra.appfuse.file.tx.JournalEntry;
import io.ixlatra.appfuse.file.tx.JournalLineCodec;
import io.ixlatra.appfuse.file.tx.JournalOp;
import io.ixlatra.appfuse.file.tx.JournalState;
import io.ixlatra.appfuse.file.tx.NoOpFileJournal;
import io.ixlatra.appfuse.file.tx.TransactionAwareFileStorage;

import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.Id;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.h2.jdbcx.JdbcDataSource;
import org.hibernate.jpa.HibernatePersistenceConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.transaction.support.TransactionTemplate;

import tools.jackson.databind.json.JsonMapper;

class FileTransactionsAndDownloadsTest {

    @TempDir
    Path base;

    /**
     * Each call makes a new data source on the same named in-memory database; DB_CLOSE_DELAY=-1
     * keeps that database alive between connections.
     */
    static TransactionTemplate transactions() {
        JdbcDataSource dataSource = new JdbcDataSource();
        dataSource.setURL("jdbc:h2:mem:filetx;DB_CLOSE_DELAY=-1");
        return new TransactionTemplate(new DataSourceTransactionManager(dataSource));
    }

    /** Keeps journal entries in memory, for looking at what the wrapper recorded. */
    static final class ListJournal implements FileJournal {
        final List<JournalEntry> entries = new ArrayList<>();

        @Override
        public void record(JournalEntry entry) {
            // Entries are stored after a serialize and deserialize round trip, so every recorded
            // entry also tests the line codec.
            entries.add(JournalLineCodec.deserialize(entry.partition(), JournalLineCodec.serialize(entry)));
        }

        @Override
        public List<JournalEntry> readEntries(String partition) {
            // The partition argument is ignored; all entries come back in one list.
            return entries;
        }

        @Override
        public List<String> partitions() {
            return List.of("docs");
        }
    }

    @Test
    void rolledBackStoresAreDeletedAndDeletesWaitForTheCommit() {
        LocalFileStorage local = LocalFileStorage.builder().basePath(base).build();
        ListJournal journal = new ListJournal();
        TransactionAwareFileStorage storage = TransactionAwareFileStorage.builder().delegate(local).journal(journal).build();
        TransactionTemplate tx = transactions();

        // A one-element array lets the lambda hand the id out of the transaction.
        String[] rolledBack = new String[1];
        tx.executeWithoutResult(status -> {
            rolledBack[0] = storage.store("docs", "a.txt", new ByteArrayInputStream(new byte[] {1}), "text/plain", 1);
            assertThat(local.exists("docs", rolledBack[0])).isTrue();
            status.setRollbackOnly();
        });
        // After the rollback the wrapper has removed the file stored inside the transaction.
        assertThat(local.exists("docs", rolledBack[0])).isFalse();

        // Stored outside any transaction; this store is the CONFIRMED entry in the journal check
        // below.
        String kept = storage.store("docs", "b.txt", new ByteArrayInputStream(new byte[] {2}), "text/plain", 1);
        tx.executeWithoutResult(status -> {
            storage.delete("docs", kept);
            // Inside the transaction the delete is only pending, so the file is still there until
            // commit.
            assertThat(local.exists("docs", kept)).isTrue();
        });
        assertThat(local.exists("docs", kept)).isFalse();
        // The order is fixed: CREATED then ROLLED_BACK from the rolled-back store, CONFIRMED from
        // the plain store, then DELETE_PENDING and DELETED from the committed delete.
        assertThat(journal.entries).extracting(JournalEntry::state).containsExactly(
                JournalState.CREATED, JournalState.ROLLED_BACK, JournalState.CONFIRMED, JournalState.DELETE_PENDING, JournalState.DELETED);

        assertThat(NoOpFileJournal.INSTANCE.partitions()).isEmpty();
        // An entry with a null last field must survive the round trip unchanged.
        JournalEntry entry = new JournalEntry(Instant.ofEpochMilli(1000), JournalOp.PERSIST, JournalState.CREATED, "p", "f1", "t1", null);
        assertThat(JournalLineCodec.deserialize("p", JournalLineCodec.serialize(entry))).isEqualTo(entry);
        // A line the codec cannot parse gives null instead of an exception.
        assertThat(JournalLineCodec.deserialize("p", "garbage")).isNull();
    }

    @Test
    void downloadsAnswerFullPartialNotModifiedUnsatisfiableAndMissing() throws Exception {
        LocalFileStorage storage = LocalFileStorage.builder().basePath(base).build();
        // A non-ASCII name tests the percent-encoded UTF-8 filename* form of Content-Disposition.
        String id = storage.store("docs", "résumé.txt", new ByteArrayInputStream("0123456789".getBytes(StandardCharsets.UTF_8)), "text/plain", 10);

        ResponseEntity<Resource> full = FileResponseBuilder.from(storage, "docs", id).request(new MockHttpServletRequest("GET", "/f")).forceDownload().build();
        assertThat(full.getStatusCode().value()).isEqualTo(200);
        // The ETag is the file id in double quotes.
        assertThat(full.getHeaders().getETag()).isEqualTo("\"" + id + "\"");
        assertThat(full.getHeaders().getFirst(HttpHeaders.CONTENT_DISPOSITION)).startsWith("attachment").contains("filename*=UTF-8''r%C3%A9sum%C3%A9.txt");
        assertThat(full.getBody().getContentAsString(StandardCharsets.UTF_8)).isEqualTo("0123456789");

        MockHttpServletRequest ranged = new MockHttpServletRequest("GET", "/f");
        // Range ends are inclusive: bytes 2 to 4 of ten are the three characters 234.
        ranged.addHeader(HttpHeaders.RANGE, "bytes=2-4");
        ResponseEntity<Resource> partial = FileResponseBuilder.from(storage, "docs", id).request(ranged).build();
        assertThat(partial.getStatusCode().value()).isEqualTo(206);
        assertThat(partial.getHeaders().getFirst(HttpHeaders.CONTENT_RANGE)).isEqualTo("bytes 2-4/10");
        assertThat(partial.getBody().getContentAsString(StandardCharsets.UTF_8)).isEqualTo("234");
        // A suffix range of -3 takes the last three bytes, 7 to 9.
        assertThat(FileResponseBuilder.from(storage, "docs", id).method(org.springframework.http.HttpMethod.GET).range("bytes=-3").build()
                .getBody().getContentAsString(StandardCharsets.UTF_8)).isEqualTo("789");
        // An open-ended range from 7 runs to the last byte, index 9.
        assertThat(FileResponseBuilder.from(storage, "docs", id).method(org.springframework.http.HttpMethod.GET).range("bytes=7-").build()
                .getHeaders().getFirst(HttpHeaders.CONTENT_RANGE)).isEqualTo("bytes 7-9/10");

        MockHttpServletRequest cached = new MockHttpServletRequest("GET", "/f");
        // If-None-Match holds a list, and the weak W/ form of the file's tag still matches, giving
        // 304.
        cached.addHeader(HttpHeaders.IF_NONE_MATCH, "\"other\", W/\"" + id + "\"");
        assertThat(FileResponseBuilder.from(storage, "docs", id).request(cached).build().getStatusCode().value()).isEqualTo(304);

        // Start 20 lies past the ten-byte file, so the answer is 416 with the total length in
        // Content-Range.
        ResponseEntity<Resource> unsatisfiable = FileResponseBuilder.from(storage, "docs", id)
                .method(org.springframework.http.HttpMethod.GET).range("bytes=20-30").build();
        assertThat(unsatisfiable.getStatusCode().value()).isEqualTo(416);
        assertThat(unsatisfiable.getHeaders().getFirst(HttpHeaders.CONTENT_RANGE)).isEqualTo("bytes */10");

        // A well-formed id with no file behind it gives 404.
        assertThat(FileResponseBuilder.from(storage, "docs", "2024-01-01/00/missing").request(new MockHttpServletRequest("GET", "/f"))
                .build().getStatusCode().value()).isEqualTo(404);
        // A wildcard If-None-Match matches any tag; a missing header never does.
        assertThat(ResponseHeaderSupport.isNotModified("*", "\"x\"")).isTrue();
        assertThat(ResponseHeaderSupport.isNotModified(null, "\"x\"")).isFalse();
    }

    /**
     * Entity used only to store a FileDescriptor as embedded columns.
     */
    @Entity
    public static class Attachment {
        @Id
        Long id;
        @Embedded
        FileDescriptor file;
    }

    @Test
    void descriptorsTravelAsJsonAndAsEmbeddedColumns() {
        FileDescriptor staged = FileDescriptor.ofStaging("2024-05-06/" + java.util.UUID.randomUUID(), "a.pdf", 10L, "application/pdf");
        FileDescriptor permanent = FileDescriptor.ofPermanent(FileIdGenerator.generate("a.pdf"), "a.pdf", 10L, "application/pdf");
        assertThat(permanent.isPermanent()).isTrue();
        assertThat(permanent.withUrl("https://cdn.example.test/a").getUrl()).isEqualTo("https://cdn.example.test/a");
        // copy() gives an equal descriptor that is a separate object.
        assertThat(permanent.copy()).isEqualTo(permanent).isNotSameAs(permanent);
        assertThat(staged.getFilename()).isEqualTo("a.pdf");

        JsonMapper json = JsonMapper.builder().build();
        String text = json.writeValueAsString(permanent);
        // The JSON carries fileId and mimeType fields and no staging or permanent flag names.
        assertThat(text).contains("\"fileId\"", "\"mimeType\"").doesNotContain("staging", "permanent");
        assertThat(json.readValue(text, FileDescriptor.class)).isEqualTo(permanent);

        // Hibernate creates the schema for Attachment in its own in-memory database at startup.
        EntityManagerFactory emf = new HibernatePersistenceConfiguration("files").managedClasses(Attachment.class)
                .jdbcUrl("jdbc:h2:mem:filedesc;DB_CLOSE_DELAY=-1")
                .property("jakarta.persistence.schema-generation.database.action", "create").createEntityManagerFactory();
        try (EntityManager em = emf.createEntityManager()) {
            Attachment attachment = new Attachment();
            attachment.id = 1L;
            attachment.file = permanent;
            em.getTransaction().begin();
            em.persist(attachment);
            em.getTransaction().commit();
            // Clearing the persistence context makes find() read the row back from the database.
            em.clear();
            assertThat(em.find(Attachment.class, 1L).file).isEqualTo(permanent);
        } finally {
            // The factory is closed in finally so it goes even when an assertion fails.
            emf.close();
        }
    }
}
