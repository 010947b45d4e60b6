package io.ixlatra.appfuse.file;

/**
 * Reads a single-range HTTP Range header ({@code bytes=a-b}, {@code bytes=a-}, {@code bytes=-n})
 * against a file size.
 */
public final class RangeUtils {

    private RangeUtils() {
    }

    /** The outcome of a Range header for one file. */
    public sealed interface RangeRequest {

        /** No usable Range header: the whole file is served. */
        record Absent() implements RangeRequest {
        }

        /** The range lies outside the file: 416. */
        record Unsatisfiable(long size) implements RangeRequest {
            public String toContentRange() {
                return "bytes */" + size;
            }
        }

        record Satisfiable(ByteRange range) implements RangeRequest {
        }
    }

    /** An inclusive byte range within a file of the given size. */
    public record ByteRange(long start, long end, long size) {
        public long length() {
            return end - start + 1;
        }

        public String toContentRange() {
            return "bytes " + start + "-" + end + "/" + size;
        }
    }

    /**
     * A header that is not a single byte range is ignored (Absent), as HTTP allows; a well-formed
     * range that cannot be met is Unsatisfiable.
     */
    public static RangeRequest evaluate(String rangeHeader, long size) {
        if (rangeHeader == null) {
            return new RangeRequest.Absent();
        }
        String header = rangeHeader.trim();
        if (!header.regionMatches(true, 0, "bytes=", 0, 6)) {
            return new RangeRequest.Absent();
        }
        String spec = header.substring(6).trim();
        int dash = spec.indexOf('-');
        if (spec.contains(",") || dash < 0) {
            return new RangeRequest.Absent();
        }
        String first = spec.substring(0, dash).trim();
        String last = spec.substring(dash + 1).trim();
        if (!first.matches("\\d*") || !last.matches("\\d*") || first.isEmpty() && last.isEmpty()) {
            return new RangeRequest.Absent();
        }
        try {
            if (first.isEmpty()) {
                long suffix = Long.parseLong(last);
                if (suffix == 0 || size == 0) {
                    return new RangeRequest.Unsatisfiable(size);
                }
                return new RangeRequest.Satisfiable(new ByteRange(Math.max(0, size - suffix), size - 1, size));
            }
            long start = Long.parseLong(first);
            long end = last.isEmpty() ? size - 1 : Math.min(Long.parseLong(last), size - 1);
            if (!last.isEmpty() && Long.parseLong(last) < start) {
                return new RangeRequest.Absent();
            }
            if (start >= size) {
                return new RangeRequest.Unsatisfiable(size);
            }
            return new RangeRequest.Satisfiable(new ByteRange(start, end, size));
        } catch (NumberFormatException tooLarge) {
            return new RangeRequest.Absent();
        }
    }
}
