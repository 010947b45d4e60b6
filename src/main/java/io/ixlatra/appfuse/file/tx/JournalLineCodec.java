/*
 * Converts a JournalEntry to and from one tab-separated line of six fields: epoch millis, op name,
 * state name, fileId, tempId and txName, with null strings written as empty.
 */
package io.ixlatra.appfuse.file.tx;

import java.time.Instant;

/**
 * Tab-separated line codec for file journal entries. The partition is not part of the line;
 * it is supplied when deserializing.
 */
public final class JournalLineCodec {

    private static final String SEP = "\t";

    private JournalLineCodec() {}

    public static String serialize(JournalEntry e) {
        // Sub-millisecond precision is dropped, so entries that differ by less than a millisecond
        // read back with equal timestamps.
        return e.timestamp().toEpochMilli() + SEP
                + e.op() + SEP
                + e.state() + SEP
                + nullToEmpty(e.fileId()) + SEP
                + nullToEmpty(e.tempId()) + SEP
                + nullToEmpty(e.txName());
    }

    /**
     * Returns null instead of throwing for blank, short or unparsable lines, so a reader can skip
     * them.
     */
    public static JournalEntry deserialize(String partition, String line) {
        if (line == null || line.isBlank()) {
            return null;
        }
        // The limit of -1 keeps trailing empty fields, so a line ending in two tabs still splits
        // into six fields.
        String[] f = line.split(SEP, -1);
        if (f.length < 6) {
            return null;
        }
        try {
            return new JournalEntry(Instant.ofEpochMilli(Long.parseLong(f[0])),
                    JournalOp.valueOf(f[1]), JournalState.valueOf(f[2]),
                    partition, emptyToNull(f[3]), emptyToNull(f[4]), emptyToNull(f[5]));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    private static String emptyToNull(String s) {
        return s == null || s.isEmpty() ? null : s;
    }
}
