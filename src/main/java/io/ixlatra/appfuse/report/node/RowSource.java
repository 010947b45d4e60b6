package io.ixlatra.appfuse.report.node;

import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Stream;

/**
 * Supplies table rows when the layout engine consumes them.
 */
@FunctionalInterface
public interface RowSource {
    /**
     * Opens a fresh cursor for the table being rendered.
     */
    RowCursor open();

    /**
     * Returns immutable retained rows when this source can materialize them.
     *
     * <p>An empty result means "not retained"; it does not declare that the
     * table has no rows.
     */
    default Optional<List<TableRow>> materializedRows() {
        // Empty by default, so rows must be read through open().
        return Optional.empty();
    }

    /**
     * Wraps an immutable copy of a row list.
     */
    static RowSource of(List<TableRow> rows) {
        // The list is copied now; later changes to it are not seen.
        return new ListRowSource(rows);
    }

    /**
     * Creates a source whose stream is consumed by the layout engine.
     */
    static RowSource lazy(Supplier<? extends Stream<TableRow>> rows) {
        return new LazyRowSource(rows);
    }
}
