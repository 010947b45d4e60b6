package io.ixlatra.appfuse.report.node;

/**
 * A consumption-oriented cursor for a {@link RowSource}.
 */
public interface RowCursor extends AutoCloseable {
    /** Returns whether another row can be delivered. */
    boolean hasNext();

    /** Returns the next row; throws when no row remains. */
    TableRow next();

    /** Releases the cursor's resources. */
    @Override
    void close();
}
