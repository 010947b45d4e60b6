/*
 * A table block made of column definitions, header rows, a row source read at layout time, a style
 * and paging options. The shorter constructors fill in defaults, and the compact constructor
 * normalizes the row lists.
 */
package io.ixlatra.appfuse.report.node;

import java.util.List;
import java.util.Objects;

/**
 * A table containing columns, headers, and streamed rows.
 */
public record Table(String id, List<Column> columns, List<TableRow> headerRows, RowSource rows,
                    TableStyle style, boolean repeatHeader, boolean columnTitles,
                    int maxRecordsPerPage, List<TableRow> firstHeaderRows) implements Block {
    /** Constructs a table without first-page-only header rows. */
    public Table(String id, List<Column> columns, List<TableRow> headerRows, RowSource rows,
                 TableStyle style, boolean repeatHeader, boolean columnTitles,
                 int maxRecordsPerPage) {
        // Leaves out first-page-only header rows by passing an empty list.
        this(id, columns, headerRows, rows, style, repeatHeader, columnTitles, maxRecordsPerPage, List.of());
    }

    public Table(String id, List<Column> columns, List<TableRow> headerRows, RowSource rows,
                 TableStyle style, boolean repeatHeader) {
        // Turns column titles on and sets maxRecordsPerPage to 0.
        this(id, columns, headerRows, rows, style, repeatHeader, true, 0);
    }

    public Table {
        columns = List.copyOf(Objects.requireNonNull(columns, "columns"));
        // A null header list becomes an empty list, while columns and rows must be present. The
        // row source is kept as given, not copied.
        headerRows = headerRows == null ? List.of() : List.copyOf(headerRows);
        Objects.requireNonNull(rows, "rows");
        firstHeaderRows = firstHeaderRows == null ? List.of() : List.copyOf(firstHeaderRows);
    }
}
