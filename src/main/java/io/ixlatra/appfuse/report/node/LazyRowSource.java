package io.ixlatra.appfuse.report.node;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Stream;

/** Opens its stream on each call and closes it through the returned cursor. */
final class LazyRowSource implements RowSource {

    private final Supplier<? extends Stream<TableRow>> supplier;

    LazyRowSource(Supplier<? extends Stream<TableRow>> supplier) {
        this.supplier = Objects.requireNonNull(supplier, "supplier");
    }

    @Override
    public RowCursor open() {
        // The supplier is invoked on every open(), so each cursor gets its own fresh stream. A
        // null stream fails here, before anything needs closing.
        var stream = Objects.requireNonNull(supplier.get(), "Row stream supplier returned null");
        Iterator<TableRow> iterator;
        // If iterator() throws, the stream is closed before rethrowing, so a failed open() leaves
        // nothing open.
        try {
            // Rows are pulled one at a time through the iterator.
            iterator = stream.iterator();
        } catch (RuntimeException | Error failure) {
            try {
                stream.close();
            } catch (RuntimeException closeFailure) {
                failure.addSuppressed(closeFailure); // The original failure is kept; the close failure is attached to it.
            }
            throw failure;
        }
        return new RowCursor() {

            // After close(), hasNext() reports false and next() throws IllegalStateException.
            private boolean closed;

            @Override
            public boolean hasNext() {
                return !closed && iterator.hasNext();
            }

            @Override
            public TableRow next() {
                if (closed) {
                    throw new IllegalStateException("Row cursor is closed");
                }
                // Checking first gives the Iterator contract's NoSuchElementException once rows
                // run out.
                if (!iterator.hasNext()) {
                    throw new NoSuchElementException();
                }
                return iterator.next();
            }

            @Override
            public void close() {
                if (!closed) {
                    // The flag is set before closing, so a close() that throws is never retried
                    // and later calls do nothing.
                    closed = true;
                    stream.close();
                }
            }
        };
    }
}
