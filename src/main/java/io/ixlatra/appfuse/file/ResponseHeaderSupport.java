package io.ixlatra.appfuse.file;

import java.nio.charset.StandardCharsets;

import org.springframework.http.ContentDisposition;

/**
 * Response header helpers shared by file downloads and report downloads.
 */
public final class ResponseHeaderSupport {

    private ResponseHeaderSupport() {
    }

    /**
     * True when If-None-Match names the current ETag: {@code *}, or any entry of a comma list,
     * compared weakly (a {@code W/} prefix is ignored on both sides).
     */
    public static boolean isNotModified(String ifNoneMatch, String etag) {
        if (ifNoneMatch == null || ifNoneMatch.isBlank() || etag == null) {
            return false;
        }
        String current = weak(etag);
        for (String candidate : ifNoneMatch.split(",")) {
            String tag = candidate.trim();
            if (tag.equals("*") || weak(tag).equals(current)) {
                return true;
            }
        }
        return false;
    }

    private static String weak(String tag) {
        return tag.startsWith("W/") ? tag.substring(2) : tag;
    }

    /** Builds a safe header value; non-ASCII names use the RFC 6266 UTF-8 form. */
    public static ContentDisposition contentDisposition(String filename, boolean download) {
        // Quotes, CR and LF become underscores so the name cannot end the quoted value or start a
        // new header line. Example: a"b.pdf becomes a_b.pdf.
        String safe = filename.replaceAll("[\"\\r\\n]", "_");
        ContentDisposition.Builder builder =
                download ? ContentDisposition.attachment() : ContentDisposition.inline();
        // Only printable ASCII (0x20 to 0x7E) uses the plain filename form. Any other character,
        // tab included, selects the UTF-8 encoded form.
        return safe.chars().allMatch(c -> c >= 0x20 && c < 0x7F)
                ? builder.filename(safe).build()
                : builder.filename(safe, StandardCharsets.UTF_8).build();
    }
}
