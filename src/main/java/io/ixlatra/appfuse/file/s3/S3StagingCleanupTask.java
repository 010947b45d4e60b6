/*
 * Deletes objects in a bucket's staging area whose last-modified time is older than a retention
 * window. The builder collects the client, bucket, optional key prefix, retention and clock, and
 * the constructor checks them and fills in defaults. run computes one cutoff from the clock and
 * lists every page of keys under the staging prefix. It deletes each expired object one at a time
 * and counts the deletes that succeed. A failed single delete is only logged, while a failed
 * listing ends the run with an error log.
 */
package io.ixlatra.appfuse.file.s3;

import io.ixlatra.appfuse.file.StagingCleanupTask;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Response;
import software.amazon.awssdk.services.s3.model.S3Exception;
import software.amazon.awssdk.services.s3.model.S3Object;

/**
 * S3 暫存區清理服務實作
 * <p>
 * 清理 {keyPrefix}/staging/ 目錄下超過保留期限的檔案。 支援注入外部 Clock 以便於測試。
 *
 * @see StagingCleanupTask
 */
public class S3StagingCleanupTask implements StagingCleanupTask {

    // 初始化一個 Logger 物件
    // 用於在此類別中輸出日誌訊息，方便追蹤程式執行狀況與除錯
    private static final Logger log = LoggerFactory.getLogger(S3StagingCleanupTask.class);

    /** 暫存區路徑前綴 */
    private static final String STAGING_PREFIX = "staging";

    /** S3 客戶端 */
    private final S3Client s3Client;

    /** S3 Bucket 名稱 */
    private final String bucket;

    /**
     * Optional leading key segment; when it is null or blank, the staging area sits at the bucket
     * root (see buildStagingPrefix).
     */
    private final String keyPrefix;

    /** 檔案保留時間 */
    private final Duration retentionPeriod;

    /** 時鐘（用於計算逾期） */
    private final Clock clock;

    /**
     * Fails fast with NullPointerException when the client or bucket is missing. Retention
     * defaults to 24 hours and must be strictly positive, so a zero or negative value, including
     * one set through retentionPeriodHours, raises IllegalArgumentException at build time.
     */
    private S3StagingCleanupTask(Builder builder) {
        this.s3Client = Objects.requireNonNull(builder.s3Client, "s3Client is required");
        this.bucket = Objects.requireNonNull(builder.bucket, "bucket is required");
        this.keyPrefix = builder.keyPrefix;
        this.retentionPeriod = builder.retentionPeriod != null ? builder.retentionPeriod : Duration.ofHours(24);
        if (this.retentionPeriod.isNegative() || this.retentionPeriod.isZero()) {
            throw new IllegalArgumentException("retentionPeriod must be positive");
        }
        // The default clock is system UTC; a test can pass a fixed clock to make the cutoff
        // predictable.
        this.clock = builder.clock != null ? builder.clock : Clock.systemUTC();
    }

    /**
     * 返回一个新的 Builder 物件，用於創建此類別的實例
     * 
     * @return Builder 物件
     */
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void run() {
        log.info("Starting S3 staging cleanup, retentionPeriod={}", retentionPeriod);

        // 計算截止時間：在此時間之前的檔案將被刪除
        // 例如：現在是 10:00，保留 24 小時，則刪除截止為昨天 10:00 之前的檔案
        Instant cutoff = Instant.now(clock).minus(retentionPeriod);
        // Built once per run, so every page is listed with the same prefix and compared against
        // the same cutoff.
        String prefix = buildStagingPrefix();
        int deletedCount = 0;

        try {
            // 列舉 staging 目錄下的所有物件
            ListObjectsV2Request listRequest = ListObjectsV2Request.builder()
                        .bucket(bucket) // BUCKET 用 Bucket 參數
                    .prefix(prefix) // 列表前綴僅限定 staging 目錄
                    .build();

            ListObjectsV2Response listResponse;
            // Each pass fetches one page. The request is then rebuilt with that page's
            // continuation token so the next call resumes where this one stopped, and the loop
            // ends when a response is no longer truncated.
            do {
                listResponse = s3Client.listObjectsV2(listRequest);

                // 逐一檢查物件狀態
                for (S3Object s3Object : listResponse.contents()) {
                    // Only strictly older objects are removed; an object whose lastModified equals
                    // the cutoff is kept until a later run.
                    if (s3Object.lastModified().isBefore(cutoff)) {
                        try {
                            s3Client.deleteObject(DeleteObjectRequest.builder()
                                    .bucket(bucket)
                                    .key(s3Object.key())
                                    .build());
                            // Incremented only after deleteObject returns, so the final count
                            // excludes deletes that raised S3Exception.
                            deletedCount++;
                            log.debug("Deleted expired staging file: key={}, lastModified={}",
                                    s3Object.key(), s3Object.lastModified());
                        } catch (S3Exception e) {
                            // 這裡僅記錄錯誤，不中斷整個清理過程
                            log.warn("Failed to delete staging file: key={}, error={}",
                                    s3Object.key(), e.awsErrorDetails().errorCode());
                        }
                    }
                }

                // 處理分頁（若物件數量超過單次回傳上限）
                listRequest = listRequest.toBuilder()
                        .continuationToken(listResponse.nextContinuationToken())
                        .build();

            } while (listResponse.isTruncated());

            log.info("S3 staging cleanup completed, deletedCount={}", deletedCount);

        } catch (S3Exception e) {
            // Only S3Exception is caught here. A listing failure ends the run after logging, and
            // deletions already made stay done. Other exception types propagate out of run.
            log.error("S3 staging cleanup failed: errorCode={}", e.awsErrorDetails().errorCode(), e);
        }
    }

    /**
     * The trailing slash limits the listing to keys inside the staging folder, so siblings such as
     * "staging-old" do not match. keyPrefix "tenant-a" gives "tenant-a/staging/", and a null or
     * blank prefix gives "staging/".
     */
    private String buildStagingPrefix() {
        StringBuilder sb = new StringBuilder();
        // 若有 keyPrefix 則加在 staging 目錄之前
        if (keyPrefix != null && !keyPrefix.isBlank()) {
            sb.append(keyPrefix).append("/");
        }
        sb.append(STAGING_PREFIX).append("/");
        return sb.toString();
    }

    /**
     * 用於構建 S3StagingCleanupTask 實例的建構器類別
     * 
     */
    public static class Builder {
        private S3Client s3Client;
        private String bucket;
        private String keyPrefix;
        private Duration retentionPeriod;
        private Clock clock;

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

        public Builder retentionPeriod(Duration retentionPeriod) {
            this.retentionPeriod = retentionPeriod;
            return this;
        }

        /**
         * Shorthand for whole hours; the constructor's positivity check still applies to the
         * resulting duration.
         */
        public Builder retentionPeriodHours(long hours) {
            this.retentionPeriod = Duration.ofHours(hours);
            return this;
        }

        public Builder clock(Clock clock) {
            this.clock = clock;
            return this;
        }

        /**
         * Required fields are checked in the constructor, so a missing client or bucket surfaces
         * here as a NullPointerException.
         */
        public S3StagingCleanupTask build() {
            return new S3StagingCleanupTask(this);
        }
    }
}
