/*
 * Stores journal entries as one S3 object each, keyed by partition and entry time, and reads them
 * back by listing a partition prefix page by page and fetching every listed object. Partitions are
 * found by listing one level below the journal root with a "/" delimiter. Instances come only from
 * the Builder, which needs a client and bucket; the key prefix is optional. Errors differ by path:
 * a failed write or partition listing is logged and swallowed, a failed entry read skips that
 * entry, and a failed entry listing is rethrown.
 */
package io.ixlatra.appfuse.file.s3;

import io.ixlatra.appfuse.file.tx.FileJournal;
import io.ixlatra.appfuse.file.tx.JournalEntry;
import io.ixlatra.appfuse.file.tx.JournalLineCodec;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.core.ResponseBytes;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.CommonPrefix;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Response;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.S3Exception;
import software.amazon.awssdk.services.s3.model.S3Object;

/**
 * {@link FileJournal} implementation that writes each entry as its own S3 object
 * under {@code [<keyPrefix>/]journal/<partition>/<timestampMillis>-<uuid>}.
 *
 * <p>Each entry is serialized with {@link JournalLineCodec} and stored as a
 * separate object instead of being appended to a single shared file.
 *
 * <p>This adapter does not consume Spring properties or implement Spring interfaces.
 */
public class S3FileJournal implements FileJournal {

    private static final Logger log = LoggerFactory.getLogger(S3FileJournal.class);

    private static final String JOURNAL_PREFIX = "journal";
    private static final String CONTENT_TYPE = "text/plain";

    private final S3Client s3Client;
    private final String bucket;
    private final String keyPrefix;

    /**
     * A null client or bucket fails here with a NullPointerException carrying the given message;
     * keyPrefix may be null or blank, in which case keys start at the journal root.
     */
    private S3FileJournal(Builder builder) {
        this.s3Client = Objects.requireNonNull(builder.s3Client, "s3Client is required");
        this.bucket = Objects.requireNonNull(builder.bucket, "bucket is required");
        this.keyPrefix = builder.keyPrefix;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void record(JournalEntry entry) {
        String key = buildEntryKey(entry);
        try {
            byte[] body = JournalLineCodec.serialize(entry).getBytes(StandardCharsets.UTF_8);
            s3Client.putObject(PutObjectRequest.builder()
                            .bucket(bucket)
                            .key(key)
                            .contentType(CONTENT_TYPE)
                            .build(),
                    RequestBody.fromBytes(body));
        } catch (S3Exception e) {
            log.warn("Failed to write S3 journal entry: key={}, errorCode={}",
                    key, e.awsErrorDetails().errorCode(), e);
        }
    }

    @Override
    public List<JournalEntry> readEntries(String partition) {
        String prefix = buildPartitionPrefix(partition);
        List<JournalEntry> entries = new ArrayList<>();
        try {
            // A null token makes the first request list from the beginning of the prefix.
            String continuationToken = null;
            do {
                ListObjectsV2Response resp = s3Client.listObjectsV2(ListObjectsV2Request.builder()
                        .bucket(bucket)
                        .prefix(prefix)
                        .continuationToken(continuationToken)
                        .build());
                for (S3Object obj : resp.contents()) {
                    // Objects are fetched one at a time, so a partition of N entries costs N GET
                    // requests plus the list pages.
                    JournalEntry entry = readEntry(obj.key(), partition);
                    if (entry != null) {
                        entries.add(entry);
                    }
                }
                // Paging goes on only while isTruncated is TRUE; a null flag counts as the last
                // page.
                continuationToken = Boolean.TRUE.equals(resp.isTruncated())
                        ? resp.nextContinuationToken()
                        : null;
            } while (continuationToken != null);
        } catch (S3Exception e) {
            log.warn("Failed to list S3 journal: prefix={}, errorCode={}",
                    prefix, e.awsErrorDetails().errorCode(), e);
            // Unlike record and partitions, a listing failure is rethrown after logging.
            throw e;
        }
        // S3 lists keys in string order, so "999-…" would come after "1000-…"; sorting by the
        // entry's own timestamp restores time order.
        entries.sort(Comparator.comparing(JournalEntry::timestamp));
        return entries;
    }

    @Override
    public List<String> partitions() {
        String root = journalRootPrefix();
        List<String> result = new ArrayList<>();
        try {
            String continuationToken = null;
            do {
                // With the delimiter, keys below the root come back grouped as common prefixes one
                // level deep instead of as individual objects.
                ListObjectsV2Response resp = s3Client.listObjectsV2(ListObjectsV2Request.builder()
                        .bucket(bucket)
                        .prefix(root)
                        .delimiter("/")
                        .continuationToken(continuationToken)
                        .build());
                for (CommonPrefix cp : resp.commonPrefixes()) {
                    // For root "app/journal/" and common prefix "app/journal/orders/", this yields
                    // "orders/" and then "orders" once the trailing slash is dropped.
                    String partition = cp.prefix().substring(root.length());
                    if (partition.endsWith("/")) {
                        partition = partition.substring(0, partition.length() - 1);
                    }
                    // An empty name, as from a key like "journal//x", is not reported as a
                    // partition.
                    if (!partition.isEmpty()) {
                        result.add(partition);
                    }
                }
                continuationToken = Boolean.TRUE.equals(resp.isTruncated())
                        ? resp.nextContinuationToken()
                        : null;
            } while (continuationToken != null);
        } catch (S3Exception e) {
            // Errors are swallowed, so the result holds whatever pages were read before the
            // failure.
            log.warn("Failed to list S3 journal partitions: prefix={}, errorCode={}",
                    root, e.awsErrorDetails().errorCode(), e);
        }
        return result;
    }

    private JournalEntry readEntry(String key, String partition) {
        try {
            ResponseBytes<GetObjectResponse> bytes = s3Client.getObjectAsBytes(GetObjectRequest.builder()
                    .bucket(bucket)
                    .key(key)
                    .build());
            // Trimming drops surrounding whitespace such as a trailing newline; the partition
            // comes from the caller, not from parsing the key.
            return JournalLineCodec.deserialize(partition, bytes.asUtf8String().trim());
        } catch (S3Exception e) {
            log.warn("Failed to read S3 journal entry: key={}", key, e);
            return null;
        }
    }

    private String journalRootPrefix() {
        StringBuilder sb = new StringBuilder();
        // keyPrefix "app" gives "app/journal/"; null or blank gives "journal/".
        if (keyPrefix != null && !keyPrefix.isBlank()) {
            sb.append(keyPrefix).append("/");
        }
        sb.append(JOURNAL_PREFIX).append("/");
        return sb.toString();
    }

    private String buildPartitionPrefix(String partition) {
        return journalRootPrefix() + partition + "/";
    }

    /**
     * Partition "orders" with timestamp 1000 ms gives "journal/orders/1000-" plus a UUID; the
     * random UUID keeps two entries in the same millisecond from overwriting each other.
     */
    private String buildEntryKey(JournalEntry entry) {
        return buildPartitionPrefix(entry.partition())
                + entry.timestamp().toEpochMilli() + "-" + UUID.randomUUID();
    }

    /**
     * Setters store values unchecked and may be called in any order; the required-field checks
     * happen only in build.
     */
    public static class Builder {
        private S3Client s3Client;
        private String bucket;
        private String keyPrefix;

        public Builder s3Client(S3Client s3Client) {
            this.s3Client = s3Client;
            return this;
        }

        public Builder bucket(String bucket) {
            this.bucket = bucket;
            return this;
        }

        public Builder keyPrefix(String keyPrefix) {
            this.keyPrefix = keyPrefix;
            return this;
        }

        public S3FileJournal build() {
            return new S3FileJournal(this);
        }
    }
}
