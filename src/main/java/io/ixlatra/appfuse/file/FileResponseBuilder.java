package io.ixlatra.appfuse.file;

import jakarta.servlet.http.HttpServletRequest;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.InputStreamResource;
import org.springframework.core.io.Resource;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

/**
 * Assembles an HTTP response for serving a file held by {@link FileStorage}, including HTTP/1.1
 * {@code Range} support.
 *
 * <p>The builder answers five questions a controller shouldn't answer by hand:
 *
 * <ol>
 *   <li>Does the file exist?</li>
 *   <li>Has the client's cached copy matched {@code If-None-Match} (→ 304)?</li>
 *   <li>Does the client's {@code Range} deserve a 206, a 416, or be ignored
 *       because the backend cannot serve partials?</li>
 *   <li>What {@code Content-Disposition} and {@code Content-Type} fit the download?</li>
 *   <li>Which caching strategy does the caller want?</li>
 * </ol>
 *
 * <h3>Usage</h3>
 *
 * <pre>{@code
 * @GetMapping("/files/{fileId}/download")
 * public ResponseEntity<Resource> download(@PathVariable String fileId, HttpServletRequest req) {
 *     return FileResponseBuilder.from(fileStorage, "imports", fileId)
 *             .request(req)                  // picks up Range, If-Range, If-None-Match, method
 *             .filename("documento.pdf")     // download name
 *             .build();
 * }
 * }</pre>
 *
 * <h3>Range behaviour</h3>
 *
 * <ul>
 *   <li>{@link RangeSupport#NONE} backend: {@code Range} is ignored and a regular 200 is served.</li>
 *   <li>Satisfiable range: 206 with {@code Content-Range}.</li>
 *   <li>Unsatisfiable range: 416 with {@code Content-Range}.</li>
 * </ul>
 *
 * <h3>Conditional request behaviour</h3>
 *
 * <ul>
 *   <li>{@code If-None-Match} matching the ETag short-circuits to 304 without reading the body.
 *       The ETag is the quoted file ID.</li>
 *   <li>{@code If-Range} mismatch against the current ETag silently drops the {@code Range}
 *       header and serves the full representation.</li>
 * </ul>
 *
 * <h3>Response headers</h3>
 *
 * <p>Every response sets {@code Accept-Ranges} reflecting the backend capability.
 */
public class FileResponseBuilder {

    /**
     * Headers that cross-origin clients need exposed to read ranged responses.
     */
    public static final List<String> RANGE_EXPOSED_HEADERS = List.of(
            "Accept-Ranges", "Content-Range", "Content-Length", "ETag");

    private static final Logger log = LoggerFactory.getLogger(FileResponseBuilder.class);
    /**
     * Shared by all builders. add returns true only the first time a storage class is seen, so the
     * unsupported-range notice is logged once per class per JVM.
     */
    private static final Set<Class<?>> REPORTED_UNSUPPORTED = ConcurrentHashMap.newKeySet();

    private final FileStorage fileStorage;
    private final String partition;
    private final String fileId;

    private HttpMethod method = HttpMethod.GET;
    private String rangeHeader;
    private String ifRange;
    private String downloadFilename;
    private boolean forceDownload = false;
    private String ifNoneMatch;
    /**
     * Defaults to no-cache: clients may store the file but must revalidate it with the ETag.
     */
    private CacheControl cacheControl = CacheControl.noCache();

    private FileResponseBuilder(final FileStorage fileStorage, final String partition, final String fileId) {
        this.fileStorage = fileStorage;
        this.partition = partition;
        this.fileId = fileId;
    }

    public static FileResponseBuilder from(final FileStorage fileStorage, final String partition, final String fileId) {
        return new FileResponseBuilder(fileStorage, partition, fileId);
    }

    /**
     * Populates method, Range, If-Range, and If-None-Match from the servlet request. Call this
     * first if the controller has a raw {@link jakarta.servlet.http.HttpServletRequest} in scope;
     * subsequent explicit setters override individual fields.
     */
    public FileResponseBuilder request(final HttpServletRequest request) {
        Objects.requireNonNull(request, "request");
        // build() rejects every method except GET and HEAD, so any other method read here fails
        // there.
        this.method = HttpMethod.valueOf(request.getMethod());
        this.rangeHeader = request.getHeader(HttpHeaders.RANGE);
        this.ifRange = request.getHeader(HttpHeaders.IF_RANGE);
        this.ifNoneMatch = request.getHeader(HttpHeaders.IF_NONE_MATCH);
        return this;
    }

    public FileResponseBuilder method(final HttpMethod method) {
        this.method = Objects.requireNonNull(method, "method");
        return this;
    }

    /** Value of the {@code If-Range} request header. A mismatching value disables ranged reads. */
    public FileResponseBuilder ifRange(final String ifRange) {
        this.ifRange = ifRange;
        return this;
    }

    public FileResponseBuilder range(final String rangeHeader) {
        this.rangeHeader = rangeHeader;
        return this;
    }

    public FileResponseBuilder filename(final String filename) {
        this.downloadFilename = filename;
        return this;
    }

    /** Requests an attachment {@code Content-Disposition}. */
    public FileResponseBuilder forceDownload() {
        this.forceDownload = true;
        return this;
    }

    public FileResponseBuilder ifNoneMatch(final String ifNoneMatch) {
        this.ifNoneMatch = ifNoneMatch;
        return this;
    }

    /** {@code Cache-Control: public, max-age=31536000, immutable}. */
    public FileResponseBuilder immutable() {
        // 365 days is 31,536,000 seconds, matching the javadoc header.
        this.cacheControl = CacheControl.maxAge(Duration.ofDays(365)).cachePublic().immutable();
        return this;
    }

    public FileResponseBuilder cacheControl(final CacheControl cacheControl) {
        this.cacheControl = cacheControl;
        return this;
    }

    public ResponseEntity<Resource> build() {
        // Checked before touching storage, so unsupported methods never reach the backend.
        if (!HttpMethod.GET.equals(method) && !HttpMethod.HEAD.equals(method)) {
            throw new IllegalArgumentException(
                    "File downloads only support GET or HEAD requests, not " + method);
        }

        final Optional<FileStorage.FileMetadata> metaOpt = fileStorage.getMetadata(partition, fileId);
        // Metadata is fetched before any stream is opened, so a missing file costs one lookup and
        // returns 404.
        if (metaOpt.isEmpty()) {
            return ResponseEntity.notFound().build();
        }
        final FileStorage.FileMetadata meta = metaOpt.get();

        final String filename = downloadFilename != null ? downloadFilename : meta.name();
        final MediaType mediaType = parseMediaType(meta.contentType());
        // The ETag comes from fileId alone, so content stored again under the same id keeps the
        // same ETag.
        final String etag = etag();

        // Checked before range handling and before any stream is opened. The 304 still carries
        // ETag and Cache-Control so the client can refresh its cached entry.
        if (ResponseHeaderSupport.isNotModified(ifNoneMatch, etag)) {
            return ResponseEntity.status(HttpStatus.NOT_MODIFIED)
                    .eTag(etag)
                    .cacheControl(cacheControl)
                    .build();
        }

        final boolean ranged = fileStorage.rangeSupport() == RangeSupport.NATIVE;
        final HttpHeaders headers = new HttpHeaders();
        headers.setContentType(mediaType);
        headers.set(HttpHeaders.ACCEPT_RANGES, ranged ? "bytes" : "none");
        applyCachingHeaders(headers, etag);
        headers.setContentDisposition(ResponseHeaderSupport.contentDisposition(filename, forceDownload));

        // HEAD reports the full size, ignores Range and never opens the content stream.
        if (HttpMethod.HEAD.equals(method)) {
            headers.setContentLength(meta.size());
            return ResponseEntity.ok().headers(headers).build();
        }

        final RangeUtils.RangeRequest rangeRequest = rangeRequest(ranged, etag, meta.size());
        try {
            return switch (rangeRequest) {
                case RangeUtils.RangeRequest.Absent ignored -> buildFullResponse(meta, headers);
                case RangeUtils.RangeRequest.Unsatisfiable uns -> {
                    // A 416 has no body, so type and disposition headers are dropped.
                    // Accept-Ranges, ETag and Cache-Control stay.
                    headers.remove(HttpHeaders.CONTENT_TYPE);
                    headers.remove(HttpHeaders.CONTENT_DISPOSITION);
                    headers.set(HttpHeaders.CONTENT_RANGE, uns.toContentRange());
                    yield ResponseEntity.status(HttpStatus.REQUESTED_RANGE_NOT_SATISFIABLE)
                            .headers(headers)
                            .build();
                }
                case RangeUtils.RangeRequest.Satisfiable sat -> buildPartialResponse(sat.range(), headers);
            };
        } catch (FileNotFoundException e) {
            return ResponseEntity.notFound().build();
        } catch (IOException e) {
            // Returns a 500 with no body; the exception is logged here.
            log.error("file.download.failed: partition={} fileId={}", partition, fileId, e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
        }
    }

    private RangeUtils.RangeRequest rangeRequest(final boolean ranged, final String etag, final long size) {
        // The checks run in order: blank header, then backend capability, then If-Range, then
        // parsing. An unsupported backend therefore never reaches RangeUtils.evaluate.
        if (rangeHeader == null || rangeHeader.isBlank()) {
            return new RangeUtils.RangeRequest.Absent();
        }
        if (!ranged) {
            if (REPORTED_UNSUPPORTED.add(fileStorage.getClass())) {
                log.info("file.range.unsupported: {} storage does not support ranged reads; serving full content",
                        fileStorage.getStorageType());
            }
            return new RangeUtils.RangeRequest.Absent();
        }
        // An If-Range value that doesn't match the current ETag silently ignores the Range header.
        // HTTP-date-based If-Range is not handled.
        if (ifRange != null && !ifRange.trim().equals(etag)) {
            return new RangeUtils.RangeRequest.Absent();
        }
        return RangeUtils.evaluate(rangeHeader, size);
    }

    private String etag() {
        // Quotes are required around ETag values. The fileId is inserted as is.
        return "\"" + fileId + "\""; // strong ETag
    }

    private void applyCachingHeaders(final HttpHeaders headers, final String etag) {
        headers.setETag(etag);
        headers.setCacheControl(cacheControl.getHeaderValue());
    }

    private ResponseEntity<Resource> buildFullResponse(final FileStorage.FileMetadata meta,
                                                        final HttpHeaders headers) throws IOException {
        final InputStream inputStream = fileStorage.getInputStream(partition, fileId);
        headers.setContentLength(meta.size());
        return ResponseEntity.ok()
                .headers(headers)
                .body(new InputStreamResource(inputStream));
    }

    private ResponseEntity<Resource> buildPartialResponse(final RangeUtils.ByteRange range,
                                                           final HttpHeaders headers) throws IOException {
        // Reached only when rangeSupport() is NATIVE, so the default UnsupportedOperationException
        // is not hit on this path.
        final InputStream inputStream = fileStorage.openRange(partition, fileId,
                range.start(), range.length());
        // The wrapper caps the body at range.length() even if the backend stream runs past it.
        final InputStreamResource resource = new InputStreamResource(
                new LimitedInputStream(inputStream, range.length()));
        headers.setContentLength(range.length());
        headers.set(HttpHeaders.CONTENT_RANGE, range.toContentRange());
        return ResponseEntity.status(HttpStatus.PARTIAL_CONTENT)
                .headers(headers)
                .body(resource);
    }

    private MediaType parseMediaType(final String contentType) {
        try {
            // Any parse failure, including a missing or malformed type, falls back to
            // application/octet-stream.
            return MediaType.parseMediaType(contentType);
        } catch (Exception e) {
            return MediaType.APPLICATION_OCTET_STREAM;
        }
    }

    /**
     * Wraps the backend stream so it returns EOF after at most {@code limit} bytes, keeping the
     * body within the declared Content-Length.
     */
    private static class LimitedInputStream extends InputStream {
        private final InputStream delegate;
        private long remaining;

        LimitedInputStream(InputStream delegate, long limit) {
            this.delegate = delegate;
            this.remaining = limit;
        }

        @Override
        public int read() throws IOException {
            if (remaining <= 0) {
                return -1;
            }
            int b = delegate.read();
            if (b != -1) {
                remaining--;
            }
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (remaining <= 0) {
                return -1;
            }
            // Taking Math.min against an int len keeps the cast within int range.
            int toRead = (int) Math.min(len, remaining);
            int read = delegate.read(b, off, toRead);
            // A return of 0 or -1 leaves remaining unchanged.
            if (read > 0) {
                remaining -= read;
            }
            return read;
        }

        @Override
        public long skip(long n) throws IOException {
            if (n <= 0) {
                return 0;
            }
            long toSkip = Math.min(n, remaining);
            // delegate.skip may skip fewer bytes than asked, so only the actual count is charged.
            long skipped = delegate.skip(toSkip);
            remaining -= skipped;
            return skipped;
        }

        @Override
        public int available() throws IOException {
            // Capped by remaining, so callers never see more bytes available than the limit
            // allows.
            return (int) Math.min(delegate.available(), remaining);
        }

        @Override
        public void close() throws IOException {
            // Closing the wrapper closes the backend stream.
            delegate.close();
        }
    }
}
