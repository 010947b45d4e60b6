/*
 * Holds optional document properties for a rendered report. They are built either directly or
 * through the mutable Builder, whose build call copies its current state into an immutable record.
 */
package io.ixlatra.appfuse.report;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Document properties written into the rendered report. Every field but keywords may be null;
 * keywords is never null.
 */
public record ReportMetadata(String title, String author, String subject, List<String> keywords,
                             Locale language, Instant createdAt) {

    /**
     * A shared instance with no property set and an empty keyword list.
     */
    public static final ReportMetadata EMPTY = new ReportMetadata(null, null, null, List.of(), null, null);

    public ReportMetadata {
        // List.copyOf makes the keywords immutable and detached from the caller's list, and it
        // throws NullPointerException if any keyword is null.
        keywords = keywords == null ? List.of() : List.copyOf(keywords);
    }

    public static final class Builder {
        private String title;
        private String author;
        private String subject;
        /**
         * Keywords accumulate across calls: keywords("a") followed by keywords("b", "c") gives [a,
         * b, c].
         */
        private final List<String> keywords = new ArrayList<>();
        private Locale language;
        private Instant createdAt;

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder author(String author) {
            this.author = author;
            return this;
        }

        public Builder subject(String subject) {
            this.subject = subject;
            return this;
        }

        public Builder keywords(String... keywords) {
            // A null element is accepted here but is rejected by List.copyOf when build runs.
            this.keywords.addAll(Arrays.asList(keywords));
            return this;
        }

        public Builder language(Locale language) {
            this.language = language;
            return this;
        }

        public Builder createdAt(Instant createdAt) {
            this.createdAt = createdAt;
            return this;
        }

        public ReportMetadata build() {
            // The compact constructor copies the list, so later builder calls do not change a
            // record that was already built.
            return new ReportMetadata(title, author, subject, keywords, language, createdAt);
        }
    }
}
