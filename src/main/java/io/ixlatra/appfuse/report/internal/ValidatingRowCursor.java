/*
 * Wraps a table's row cursor and hands each row to a streaming RowValidator, which writes problems
 * into the shared sink list. After each row, and once at the end, any collected diagnostic is
 * thrown as a ReportValidationException. The end-of-table check runs the first time hasNext
 * reports no more rows. Before throwing, the delegate is closed, and a failure during that close
 * is attached as suppressed.
 */
package io.ixlatra.appfuse.report.internal;

import io.ixlatra.appfuse.report.ReportDiagnostic;
import io.ixlatra.appfuse.report.ReportValidationException;
import io.ixlatra.appfuse.report.node.RowCursor;
import io.ixlatra.appfuse.report.node.Table;
import io.ixlatra.appfuse.report.node.TableRow;

import java.util.ArrayList;
import java.util.List;

/** A forward-only {@link RowCursor} that validates every row as it passes. */
public final class ValidatingRowCursor implements RowCursor {
    private final RowCursor delegate;
    private final RowValidator validator;
    private final List<ReportDiagnostic> sink = new ArrayList<>();
    /**
     * Count of rows returned so far. Each row is checked at its zero-based position, and the final
     * count goes to finish.
     */
    private long index;
    /**
     * Makes sure finish runs only once, even if hasNext is called again after the end.
     */
    private boolean finished;

    private ValidatingRowCursor(RowCursor delegate, int columnCount, String tablePath, boolean spans) {
        this.delegate = delegate;
        this.validator = RowValidator.forStreaming(columnCount, tablePath, sink, spans);
    }

    /** Opens {@code table}'s row cursor and wraps it with validation. */
    public static ValidatingRowCursor open(Table table, String tablePath) {
        // Span checking is on only when the table sets a positive maxRecordsPerPage.
        return new ValidatingRowCursor(
                table.rows().open(), table.columns().size(), tablePath, table.maxRecordsPerPage() > 0);
    }

    @Override
    public boolean hasNext() {
        boolean more = delegate.hasNext();
        if (!more && !finished) {
            finished = true;
            validator.finish(index);
            checkFailure();
        }
        return more;
    }

    @Override
    public TableRow next() {
        TableRow row = delegate.next();
        // Post-increment gives the first row index 0, and the index moves on before any failure is
        // thrown.
        validator.check(row, index++);
        checkFailure();
        return row;
    }

    private void checkFailure() {
        if (!sink.isEmpty()) {
            // Snapshots the sink so the exception keeps a fixed list.
            ReportValidationException failure = new ReportValidationException(List.copyOf(sink));
            try {
                delegate.close();
            } catch (RuntimeException closeFailure) {
                failure.addSuppressed(closeFailure);
            }
            throw failure;
        }
    }

    @Override
    public void close() {
        delegate.close();
    }
}
