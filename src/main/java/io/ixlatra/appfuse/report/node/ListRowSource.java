/*
 * Serves rows held in memory. Each open() returns its own cursor over one shared unmodifiable
 * copy, and materializedRows exposes that same copy, so callers can either step through the rows
 * or take them all at once.
 */
package io.ixlatra.appfuse.report.node;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;

/** A row source backed by immutable rows already in memory. */
final class ListRowSource implements RowSource {
    private final List<TableRow> rows;

    ListRowSource(List<TableRow> rows) {
        // The copy rejects a null list or null rows, and it isolates the source from later edits
        // to the caller's list.
        this.rows = List.copyOf(rows);
    }

    @Override
    public RowCursor open() {
        Iterator<TableRow> iterator = rows.iterator();
        return new RowCursor() {
            private boolean closed;

            @Override
            public boolean hasNext() {
                // After close, hasNext reports false even when rows remain.
                return !closed && iterator.hasNext();
            }

            @Override
            public TableRow next() {
                // The closed check comes first, so a closed cursor throws IllegalStateException
                // rather than NoSuchElementException.
                if (closed) {
                    throw new IllegalStateException("Row cursor is closed");
                }
                if (!iterator.hasNext()) {
                    throw new NoSuchElementException();
                }
                return iterator.next();
            }

            @Override
            public void close() {
                closed = true;
            }
        };
    }

    @Override
    public Optional<List<TableRow>> materializedRows() {
        return Optional.of(rows);
    }
}
