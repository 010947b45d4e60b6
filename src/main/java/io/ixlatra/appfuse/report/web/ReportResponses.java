/*
 * Sends a report artifact as the body of a GET or HEAD servlet response, either as a download or
 * for display in the browser. Both public methods feed one write routine. That routine checks the
 * request method and that the response is not yet committed, then sets status, type, length,
 * disposition and no-store caching, and streams the bytes for GET only. Once the artifact passes
 * its null check, it is closed whether write returns or throws.
 */
package io.ixlatra.appfuse.report.web;

import io.ixlatra.appfuse.file.ResponseHeaderSupport;
import io.ixlatra.appfuse.report.ReportArtifact;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Objects;

import org.springframework.http.CacheControl;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;

/**
 * Streams a report artifact through a raw Servlet response.
 *
 * <p>The content type is taken from the {@link io.ixlatra.appfuse.report.ReportArtifact}.
 */
public final class ReportResponses {
    /**
     * Only static helpers, so instances are blocked.
     */
    private ReportResponses() {}

    public static void attachment(ReportArtifact artifact, HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        write(artifact, request, response, true);
    }

    public static void inline(ReportArtifact artifact, HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        write(artifact, request, response, false);
    }

    /**
     * The artifact is checked before the try, so a null one throws without reaching close; from
     * then on the finally block closes it even when the request is rejected.
     */
    private static void write(ReportArtifact artifact, HttpServletRequest request,
            HttpServletResponse response, boolean download) throws IOException {
        Objects.requireNonNull(artifact, "artifact");
        try {
            Objects.requireNonNull(request, "request");
            Objects.requireNonNull(response, "response");
            String method = request.getMethod();
            boolean head = "HEAD".equalsIgnoreCase(method);
            // Any method other than GET or HEAD, compared ignoring case, is rejected before any
            // header is set.
            if (!head && !"GET".equalsIgnoreCase(method)) {
                throw new IllegalArgumentException(
                        "Reports can only be delivered for GET or HEAD requests, not " + method);
            }
            // Status and headers cannot be changed once the response is committed, so this fails
            // before anything is written.
            if (response.isCommitted()) {
                throw new IllegalStateException("The response is already committed");
            }

            response.setStatus(HttpServletResponse.SC_OK);
            response.setContentType(artifact.contentType());
            // The length is set for HEAD as well, so the client sees the size a GET would return.
            response.setContentLengthLong(artifact.size());
            response.setHeader(HttpHeaders.CONTENT_DISPOSITION,
                    contentDisposition(artifact.filename(), download).toString());
            // no-store tells clients and caches not to keep a copy of the report.
            response.setHeader(HttpHeaders.CACHE_CONTROL, CacheControl.noStore().getHeaderValue());

            if (!head) {
                try {
                    artifact.transferTo(response.getOutputStream());
                } catch (UncheckedIOException e) {
                    // Unwraps an UncheckedIOException from transferTo so that callers get the
                    // IOException this method declares.
                    throw e.getCause();
                }
                // Sends any buffered bytes and commits the response.
                response.flushBuffer();
            }
        } finally {
            artifact.close();
        }
    }

    /** Builds a safe header value; non-ASCII names use the RFC 6266 UTF-8 form. */
    static ContentDisposition contentDisposition(String filename, boolean download) {
        // download chooses the attachment form over the inline form.
        return ResponseHeaderSupport.contentDisposition(filename, download);
    }
}
