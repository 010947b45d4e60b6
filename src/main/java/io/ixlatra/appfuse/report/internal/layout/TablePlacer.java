/*
 * Lays out one report table inside a frame, page by page, through the shared page cursor. The
 * constructor fixes column positions and prepares the header rows. Body rows are read lazily from
 * a row cursor into a bounded lookahead buffer. Each row is prepared in read order against one
 * shared row-span counter, so preparation must follow source order. place() then draws rows one at
 * a time (keeping rows together, moving to new pages or splitting them), or draws whole logical
 * records when a per-page record limit is set. close() releases the row cursor.
 */
package io.ixlatra.appfuse.report.internal.layout;

import io.ixlatra.appfuse.report.internal.StyleResolver;
import io.ixlatra.appfuse.report.internal.ValidatingRowCursor;
import io.ixlatra.appfuse.report.node.Align;
import io.ixlatra.appfuse.report.node.Cell;
import io.ixlatra.appfuse.report.node.CellBorders;
import io.ixlatra.appfuse.report.node.Figure;
import io.ixlatra.appfuse.report.node.Image;
import io.ixlatra.appfuse.report.node.LineStyle;
import io.ixlatra.appfuse.report.node.Paragraph;
import io.ixlatra.appfuse.report.node.ReportColor;
import io.ixlatra.appfuse.report.node.RowRole;
import io.ixlatra.appfuse.report.node.Spacer;
import io.ixlatra.appfuse.report.node.Table;
import io.ixlatra.appfuse.report.node.TableRow;
import io.ixlatra.appfuse.report.node.TableRowStyle;
import io.ixlatra.appfuse.report.node.Text;
import io.ixlatra.appfuse.report.node.VerticalAlign;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

final class TablePlacer implements AutoCloseable {
  private final Table table;
  private final String path;
  private final Frame frame;
  private final PageCursor page;
  private final LineLayout lineLayout;
  private final GraphicLayout graphics;
  private final StyleResolver resolver;
  private final LayoutDiagnostics diagnostics;
  private final Runnable cancellationCheck;
  private final StyleResolver.ResolvedTable style;
  /**
   * Table-wide default cell padding in points; a row style can override it per row.
   */
  private final double padding;
  private final double[] columnX;
  private final double[] columnWidth;
  /**
   * Repeated header rows, drawn on every page after the first when the table repeats its header.
   */
  private final List<PreparedRow> header;
  private final double headerHeight;
  /**
   * Header rows drawn at the very start of the table; this is the same list as header when no
   * distinct first-header rows are given.
   */
  private final List<PreparedRow> firstHeader;
  private final double firstHeaderHeight;
  /**
   * Set after the first drawHeader call, so that later calls draw the repeated header instead of
   * the first header.
   */
  private boolean headerDrawn;
  /**
   * For each column, how many more body rows are still covered by a cell spanning down from an
   * earlier row; prepare() reads and updates it for every body row pulled through ahead().
   */
  private final int[] spanRemaining;
  private ValidatingRowCursor cursor;
  /**
   * Caps the keep-with-next chain and the rows in one logical record, and sets how often (every
   * 256 rows read) the cancellation check runs.
   */
  static final int MAX_LOOKAHEAD = 256;
  /**
   * Rows read and prepared but not yet drawn; index 0 is always the next row to place.
   */
  private final List<Pending> ahead = new ArrayList<>();
  /**
   * Count of rows pulled from the cursor, used to build each row's diagnostic location.
   */
  private long read;
  /**
   * Index of the row last taken by next(); it stays -1 until the first row is taken.
   */
  private long rowIndex = -1;
  /**
   * True while the current page holds only the table header (and any continuation label) and no
   * body row; newPageHelps uses it to avoid starting page after page.
   */
  private boolean freshTablePage;
  private int recordsOnPage;
  /**
   * Page box count when the first body row of the current page fragment was drawn, or -1 when this
   * fragment has no body yet.
   */
  private int bodyStartBox = -1;

  TablePlacer(Table table, String path, Frame frame, PageCursor page, LineLayout lineLayout,
      GraphicLayout graphics, StyleResolver resolver, LayoutDiagnostics diagnostics,
      Runnable cancellationCheck) {
    this.table = table;
    this.path = path;
    this.frame = frame;
    this.page = page;
    this.lineLayout = lineLayout;
    this.graphics = graphics;
    this.resolver = resolver;
    this.diagnostics = diagnostics;
    this.cancellationCheck = cancellationCheck;
    this.style = resolver.table(table.style());
    this.padding = style.cellPadding().toPoint();
    int n = table.columns().size();
    this.spanRemaining = new int[n];
    this.columnX = new double[n];
    this.columnWidth = new double[n];
    // Must run before the header rows are prepared, because prepare() reads columnX and
    // columnWidth.
    layoutColumns();
    this.header = prepareHeader(table.headerRows());
    this.headerHeight = header.stream().mapToDouble(PreparedRow::height).sum();
    this.firstHeader =
        table.firstHeaderRows().isEmpty() ? header : prepareHeader(table.firstHeaderRows());
    this.firstHeaderHeight = firstHeader.stream().mapToDouble(PreparedRow::height).sum();
  }

  /**
   * Each header row is prepared with its own fresh span array, so header spans never carry into
   * the next header row or into the body. When column titles are enabled, a generated row holding
   * one single-paragraph cell per column title comes first.
   */
  private List<PreparedRow> prepareHeader(List<TableRow> rows) {
    var result = new ArrayList<PreparedRow>();
    if (table.columnTitles()) {
      var titles =
          table.columns().stream()
              .map(c -> new Cell(List.of(new Paragraph(null, c.title(), null)), null, null, 1))
              .toList();
      result.add(
          prepare(
              new TableRow(titles, RowRole.DETAIL, List.of(), false, true), true, path + "/header"));
    }
    for (var row : rows)
      result.add(prepare(row, true, path + "/header"));
    return result;
  }

  /**
   * Each column gets its minimum width plus a share of the frame width left over after all
   * minimums, in proportion to its weight. Example: frame width 500, two columns with minimums 100
   * and none and weights 1 and 3; remaining is 400, so the widths are 200 and 300. When the
   * minimums exceed the frame width, remaining clamps to 0 and each column gets just its minimum.
   */
  private void layoutColumns() {
    var columns = table.columns();
    double minimum = 0;
    double weights = 0;
    for (var column : columns) {
      minimum += column.minWidth() == null ? 0 : column.minWidth().toPoint();
      weights += column.weight();
    }
    double remaining = Math.max(0, frame.width() - minimum);
    double x = frame.x();
    for (int i = 0; i < columns.size(); i++) {
      var column = columns.get(i);
      double min = column.minWidth() == null ? 0 : column.minWidth().toPoint();
      columnX[i] = x;
      columnWidth[i] = min + remaining * column.weight() / weights;
      x += columnWidth[i];
    }
  }

  /**
   * Smallest unit of cell content; a row split only ever breaks between atoms, never inside one.
   */
  private sealed interface Atom permits LineAtom, GraphicAtom, SpaceAtom {
    double height();
  }

  private record LineAtom(LineLayout.Line line) implements Atom {
    public double height() {
      return line.height();
    }
  }

  private record GraphicAtom(GraphicLayout.Prepared graphic) implements Atom {
    public double height() {
      return graphic.totalHeight();
    }
  }

  private record SpaceAtom(double height) implements Atom {
  }

  /**
   * The frame is the cell's area inset by the row padding and is used to place content; left and
   * right are the outer edges of the spanned columns and are used for borders and span fills.
   */
  private record PreparedCell(
      Frame frame,
      List<Atom> atoms,
      VerticalAlign verticalAlign,
      CellBorders borders,
      double left,
      double right,
      int rowSpan) {
    double contentHeight() {
      return atoms.stream().mapToDouble(Atom::height).sum();
    }
  }

  /**
   * The height is the tallest single-row cell's content plus padding on both sides.
   * inheritedBottomRule marks a bottom rule taken from the table style rather than from the row
   * style.
   */
  private record PreparedRow(
      List<PreparedCell> cells,
      ReportColor fill,
      double height,
      double padding,
      LineStyle topRule,
      LineStyle bottomRule,
      boolean inheritedBottomRule) {
  }

  private PreparedRow prepare(TableRow row, boolean isHeader, String location) {
    return prepare(row, isHeader, location, new int[columnX.length]);
  }

  /**
   * remaining is the per-column span counter, updated in place. A cell with rowSpan 3 sets its
   * columns to 2; the next row sees them as occupied and lowers them to 1; the row after also
   * skips them and lowers them to 0; the fourth row may use them again.
   */
  private PreparedRow prepare(
      TableRow row, boolean isHeader, String location, int[] remaining) {
    // The occupied snapshot is taken before the decrement, so a column still counted as covered is
    // skipped for this whole row.
    var occupied = new boolean[remaining.length];
    for (int i = 0; i < remaining.length; i++) {
      occupied[i] = remaining[i] > 0;
      remaining[i] = Math.max(0, remaining[i] - 1);
    }
    double rowPadding = rowPadding(row);
    var cells = new ArrayList<PreparedCell>();
    int column = 0;
    double content = 0;
    for (var cell : row.cells()) {
      while (column < occupied.length && occupied[column]) column++;
      int span = cell.colSpan();
      // A cell with rowSpan 1 writes 0 here, so it leaves nothing pending for the next row.
      for (int i = column; i < column + span; i++) remaining[i] = cell.rowSpan() - 1;
      double x = columnX[column];
      double width = 0;
      for (int i = column; i < column + span; i++) width += columnWidth[i];
      var inner = new Frame(x, width).inset(rowPadding);
      // A spanning cell takes its alignment from the first column it covers.
      Align columnAlign = table.columns().get(column).align();
      List<Atom> atoms =
          atoms(cell, row, isHeader, columnAlign, inner, location + "/cell/" + column);
      var prepared =
          new PreparedCell(
              inner,
              atoms,
              cell.verticalAlign() == null ? VerticalAlign.TOP : cell.verticalAlign(),
              style.cellBorders() == null
                  ? cell.borders()
                  : style.cellBorders().overlay(cell.borders()),
              x,
              x + width,
              cell.rowSpan());
      cells.add(prepared);
      // Cells spanning several rows do not set this row's height; recordHeight spreads their
      // content across the rows they span.
      if (cell.rowSpan() == 1) content = Math.max(content, prepared.contentHeight());
      column += span;
    }
    TableRowStyle rowStyle = row.style();
    // The table's rule is used when the row has no style or sets no bottom rule.
    boolean inheritedBottom = rowStyle == null || rowStyle.bottomRule() == null;
    return new PreparedRow(
        cells,
        fill(row.role(), isHeader),
        content + 2 * rowPadding,
        rowPadding,
        rowStyle == null ? null : rowStyle.topRule(),
        inheritedBottom ? style.rule() : rowStyle.bottomRule(),
        inheritedBottom);
  }

  private double rowPadding(TableRow row) {
    return row.style() != null && row.style().cellPadding() != null
        ? row.style().cellPadding().toPoint()
        : padding;
  }

  /**
   * Turns each block of a cell into atoms, in block order. Space before a paragraph is kept only
   * when it is not the first block, and space after only when it is not the last, so the cell
   * edges carry just the padding. Block types without a case add nothing.
   */
  private List<Atom> atoms(
      Cell cell, TableRow row, boolean isHeader, Align columnAlign, Frame inner, String location) {
    var atoms = new ArrayList<Atom>();
    var role = row.role();
    for (int i = 0; i < cell.blocks().size(); i++) {
      var block = cell.blocks().get(i);
      switch (block) {
        case Paragraph p -> {
          var paragraph =
              resolver.cellParagraph(style, role, isHeader, columnAlign, cell.align(), p.style());
          if (i > 0 && paragraph.spaceBefore().toPoint() > 0)
            atoms.add(new SpaceAtom(paragraph.spaceBefore().toPoint()));
          for (var line : lineLayout.layout(p.inlines(), paragraph, inner.width(), location))
            atoms.add(new LineAtom(line));
          if (i < cell.blocks().size() - 1 && paragraph.spaceAfter().toPoint() > 0)
            atoms.add(new SpaceAtom(paragraph.spaceAfter().toPoint()));
        }
        case Image image ->
            atoms.add(
                new GraphicAtom(
                    graphics.prepareImage(
                        image, inner.width(), graphicCapacity(row, isHeader), location)));
        case Figure figure ->
            atoms.add(
                new GraphicAtom(
                    graphics.prepareFigure(
                        figure, inner.width(), graphicCapacity(row, isHeader), location)));
        case Spacer spacer -> atoms.add(new SpaceAtom(spacer.height().toPoint()));
        default -> {
        }
      }
    }
    return atoms;
  }

  /**
   * Header rows may use the full content height; body rows may use what a fresh page leaves below
   * the repeated header and continuation label. Both lose the row padding on top and bottom.
   */
  private double graphicCapacity(TableRow row, boolean isHeader) {
    return (isHeader ? page.contentHeight() : freshCapacity(row)) - 2 * rowPadding(row);
  }

  /**
   * A new page is worth starting unless this page is already a fresh table page that offers at
   * least a fresh page's capacity. Without this check an oversized row would start empty pages
   * without end.
   */
  private boolean newPageHelps(TableRow row) {
    return !freshTablePage || !Geometry.fits(freshCapacity(row), page.available());
  }

  /**
   * Content height of a new page after the repeated header and, if the row lies within a group,
   * the continuation label for that group.
   */
  private double freshCapacity(TableRow row) {
    return page.contentHeight()
        - (table.repeatHeader() ? headerHeight : 0)
        - continuationHeight(row);
  }

  /**
   * Header rows always take the header fill, whatever their role; detail rows are left unfilled.
   */
  private ReportColor fill(RowRole role, boolean isHeader) {
    if (isHeader) return style.headerFill();
    return switch (role) {
      case DETAIL -> null;
      case GROUP_HEADER -> style.groupFill();
      case GROUP_FOOTER, TOTAL -> style.totalFill();
    };
  }

  /**
   * Builds the label row for a group carried over from the previous page, with {group} replaced by
   * the group name. It is prepared with a fresh span array, so the body span counters stay
   * untouched.
   */
  private PreparedRow continuation(String group) {
    String label = style.continuationLabel().replace("{group}", group);
    var cell = new Cell(List.of(Paragraph.of(Text.of(label))), null, null, table.columns().size());
    return prepare(
        new TableRow(List.of(cell), RowRole.GROUP_HEADER, List.of(), false, true),
        false,
        path + "/continuation");
  }

  /**
   * Gives the innermost group the row belongs to. A group header's last path entry is the group it
   * opens, so its parent is used instead. Example: a detail row with path [A, B] gives B; a group
   * header with [A, B] gives A; a group header with [A] gives null, so no label is drawn.
   */
  private static String continuationGroup(TableRow row) {
    List<String> groups = row.groupPath();
    if (row.role() == RowRole.GROUP_HEADER && !groups.isEmpty())
      groups = groups.subList(0, groups.size() - 1);
    return groups.isEmpty() ? null : groups.getLast();
  }

  private record Pending(TableRow row, PreparedRow prepared) {
  }

  /**
   * Fills the buffer up to index i, opening the cursor on first use. It returns null when the
   * source runs out before reaching i. Each row is prepared as it is read, so the shared span
   * counters advance in source order.
   */
  private Pending ahead(int i) {
    while (ahead.size() <= i) {
      if (cursor == null) cursor = ValidatingRowCursor.open(table, path);
      if (!cursor.hasNext()) return null;
      var row = cursor.next();
      ahead.add(
          new Pending(
              row, prepare(row, false, path + "/row/" + read, spanRemaining)));
      read++;
      if (read % MAX_LOOKAHEAD == 0) cancellationCheck.run();
    }
    return ahead.get(i);
  }

  /**
   * Takes the head row off the buffer and moves rowIndex to it.
   */
  private Pending next() {
    if (ahead(0) == null) return null;
    rowIndex++;
    return ahead.removeFirst();
  }

  /**
   * Adds up the heights of the row and the rows chained to it by keepWithNext. It stops when a row
   * does not keep with the next, the running sum no longer fits a page, the source ends, or the
   * lookahead cap is reached. following is the buffer index of the row after row: 1 while row is
   * still at index 0, and 0 once next() has removed it. Example: heights 20, 30 and 40 with the
   * first two keeping with the next give 90.
   */
  private double keepHeight(Pending row, int following) {
    double height = row.prepared.height();
    Pending current = row;
    while (current.row.keepWithNext()
        && Geometry.fits(height, page.contentHeight())
        && following < MAX_LOOKAHEAD) {
      var next = ahead(following++);
      if (next == null) break;
      height += next.prepared.height();
      current = next;
    }
    return height;
  }

  /**
   * Header height plus the first unit that has to stay with it: the whole first record in record
   * mode, otherwise the first row with its keep-with-next chain.
   */
  double firstPartHeight() {
    var first = ahead(0);
    if (table.maxRecordsPerPage() > 0)
      return firstHeaderHeight + (first == null ? 0 : recordHeight(first, 1));
    return firstHeaderHeight + (first == null ? 0 : keepHeight(first, 1));
  }

  /**
   * Expects first to be ahead(0), because the adjusted heights are written back to buffer
   * positions 0 onward. The record runs until the next row that starts a record. A spanning cell
   * that needs more than its rows provide adds the shortfall to its last row. Example: two rows of
   * 20 and a two-row cell needing 55 leave 40 available, so the second row grows to 35. Heights
   * written back already cover each span, so a second call on the same rows adds nothing more.
   */
  private double recordHeight(Pending first, int following) {
    var record = new ArrayList<Pending>();
    record.add(first);
    double height = first.prepared.height();
    while (true) {
      if (!Geometry.fits(height, page.contentHeight()))
        throw diagnostics.fail(
            "report.layout.record-too-large", "Logical record is taller than a page", path);
      var next = ahead(following++);
      if (next == null || next.row.recordStart()) break;
      if (record.size() == MAX_LOOKAHEAD)
        throw diagnostics.fail(
            "report.layout.record-too-large",
            "Logical record exceeds the bounded row lookahead",
            path);
      record.add(next);
      height += next.prepared.height();
    }
    var heights = record.stream().mapToDouble(r -> r.prepared.height()).toArray();
    for (int i = 0; i < record.size(); i++) {
      var row = record.get(i).prepared;
      for (var cell : row.cells) {
        // A span must end inside its own record; a span running past it fails layout.
        if (i + cell.rowSpan > record.size())
          throw diagnostics.fail(
              "report.layout.record-too-large", "Row span exceeds a logical record", path);
        double available = 0;
        for (int j = i; j < i + cell.rowSpan; j++) available += heights[j];
        double required = cell.contentHeight() + 2 * row.padding;
        if (required > available) heights[i + cell.rowSpan - 1] += required - available;
      }
    }
    height = Arrays.stream(heights).sum();
    if (!Geometry.fits(height, page.contentHeight()))
      throw diagnostics.fail(
          "report.layout.record-too-large", "Logical record is taller than a page", path);
    for (int i = 0; i < record.size(); i++) {
      var old = record.get(i);
      if (old.prepared.height() != heights[i]) {
        var row = old.prepared;
        ahead.set(
            i,
            new Pending(
                old.row,
                new PreparedRow(
                    row.cells,
                    row.fill,
                    heights[i],
                    row.padding,
                    row.topRule,
                    row.bottomRule,
                    row.inheritedBottomRule)));
      }
    }
    return height;
  }

  /**
   * Estimates the total height by preparing each materialized row with its own fresh span array,
   * so the shared lookahead and span state are left untouched. Records and splitting are not taken
   * into account. When the rows are not materialized, only the first header height is returned.
   */
  double measureMaterialized() {
    double height = firstHeaderHeight;
    var rows = table.rows().materializedRows().orElse(List.of());
    for (int i = 0; i < rows.size(); i++)
      height += prepare(rows.get(i), false, path + "/row/" + i).height();
    return height;
  }

  void place() {
    // The tallest header that can ever appear, first or repeated, must fit a page's content area,
    // or no page could make progress.
    double requiredHeaderHeight = Math.max(table.repeatHeader() ? headerHeight : 0, firstHeaderHeight);
    if (!Geometry.fits(requiredHeaderHeight, page.contentHeight()))
      throw diagnostics.fail(
          "report.layout.header-too-tall",
          "Table header (%.1fpt) is taller than the page content area (%.1fpt)"
              .formatted(requiredHeaderHeight, page.contentHeight()),
          path);
    var first = ahead(0);
    // Smallest amount that must follow the first header: nothing for an empty table, the whole
    // record in record mode, the first line of a splittable row, or the full height of an
    // unsplittable row under a distinct first header. Without a distinct first header, only the
    // first line is required.
    double firstUnit =
        first == null
            ? 0
            : table.maxRecordsPerPage() > 0
                ? recordHeight(first, 1)
                : table.firstHeaderRows().isEmpty() || first.row.splittable()
                    ? minimalHeight(first.prepared)
                    : first.prepared.height();
    // A move to a new page happens only when the table is not already at the top of a page, so an
    // oversized first unit cannot start empty pages.
    if (!page.fits(firstHeaderHeight + firstUnit) && !page.atTop()) page.newPage();
    // With a distinct first header, the first row must still fit below it. firstUnit already
    // holds what it needs: splittable rows their first line, other rows their full height.
    if (!table.firstHeaderRows().isEmpty() && first != null) {
      if (!page.fits(firstHeaderHeight + firstUnit)) {
        String code =
            table.maxRecordsPerPage() > 0
                ? "report.layout.record-too-large"
                : first.row.splittable()
                    ? "report.layout.no-progress"
                    : "report.layout.row-truncated";
        throw diagnostics.fail(
            code,
            "First table header cannot fit with the first row or logical record",
            path);
      }
    }
    // The start position counts as a fresh table page only when the table begins at the top of a
    // page.
    freshTablePage = page.atTop();
    drawHeader();
    if (table.maxRecordsPerPage() > 0) {
      placeRecords();
      finishTableFragment(false);
      return;
    }
    Pending next;
    while ((next = next()) != null) {
      var row = next.row;
      var prepared = next.prepared;
      // keepWithNext matters only when another row follows.
      boolean keep = row.keepWithNext() && ahead(0) != null;
      // Index 0 is passed because next() has already removed this row from the buffer.
      double together = keep ? keepHeight(next, 0) : prepared.height();
      if (page.fits(together)) {
        draw(prepared);
        continue;
      }
      // The row fits on this page but its chain does not: a new page is started if it helps, and a
      // warning is given only if the chain still does not fit there.
      if (keep && page.fits(prepared.height())) {
        if (newPageHelps(row)) newTablePage(row);
        if (!page.fits(together))
          diagnostics.warn(
              "report.layout.keep-with-next-broken",
              "Row cannot be kept on the same page as the next row",
              rowLocation());
        draw(prepared);
        continue;
      }
      // The whole row fits on a fresh page below the repeated header and continuation label.
      double freshCapacity = freshCapacity(row);
      if (Geometry.fits(prepared.height(), freshCapacity)) {
        if (newPageHelps(row)) newTablePage(row);
        if (keep && !page.fits(together))
          diagnostics.warn(
              "report.layout.keep-with-next-broken",
              "Row cannot be kept on the same page as the next row",
              rowLocation());
        // When newPageHelps refused a new page and the row still does not fit, the layout cannot
        // advance.
        if (!page.fits(prepared.height()))
          throw diagnostics.fail(
              "report.layout.no-progress", "Row does not fit on a new page", rowLocation());
        draw(prepared);
        continue;
      }
      if (!row.splittable())
        throw diagnostics.fail(
            "report.layout.row-truncated",
            "Unsplittable row (%.1fpt) is taller than a page (%.1fpt)"
                .formatted(prepared.height(), freshCapacity),
            rowLocation());
      // The row is too tall for any page and is splittable, so it is drawn in slices of whole
      // atoms across pages.
      split(prepared, row);
    }
    finishTableFragment(false);
  }

  /**
   * Places whole logical records. A page is started when the per-page record limit is reached, or
   * when the record does not fit and a new page helps. recordHeight has already rewritten the
   * heights of the buffered rows, so the rows taken here carry their span-adjusted heights.
   */
  private void placeRecords() {
    Pending first;
    while ((first = ahead(0)) != null) {
      double height = recordHeight(first, 1);
      if (recordsOnPage == table.maxRecordsPerPage() || !page.fits(height))
        if (recordsOnPage == table.maxRecordsPerPage() || newPageHelps(first.row))
          newTablePage(first.row);
      if (!page.fits(height))
        throw diagnostics.fail(
            "report.layout.record-too-large",
            "Logical record does not fit with the table header and continuation on a new page",
            path);
      var record = new ArrayList<PreparedRow>();
      // Takes the same rows that recordHeight measured: the head row plus every following row up
      // to the next record start.
      do {
        record.add(next().prepared);
      } while (ahead(0) != null && !ahead(0).row.recordStart());
      drawRecord(record);
      recordsOnPage++;
    }
  }

  private String rowLocation() {
    return path + "/row/" + rowIndex;
  }

  private double continuationHeight(TableRow row) {
    String group = continuationGroup(row);
    return group == null ? 0 : continuation(group).height();
  }

  /**
   * from holds, for each cell, the index of its first atom not yet drawn. When nothing fits on
   * this page, a new page is started, or layout fails if this page is already fresh. Otherwise the
   * slice is drawn and the rest continues on a new table page.
   */
  private void split(PreparedRow prepared, TableRow row) {
    var from = new int[prepared.cells.size()];
    while (true) {
      var to = take(prepared, from, page.available());
      if (Arrays.equals(from, to)) {
        if (!newPageHelps(row))
          throw diagnostics.fail(
              "report.layout.no-progress", "No line of the row fits on a new page", rowLocation());
        newTablePage(row);
        continue;
      }
      beginBody();
      drawFragment(prepared, from, to, false);
      freshTablePage = false;
      if (complete(prepared, to)) return;
      from = to;
      newTablePage(row);
    }
  }

  /**
   * Each cell independently takes as many whole atoms as fit in the available height less the
   * padding, so cells can advance by different counts. Example: capacity 50 and atoms of 20, 20
   * and 20 take two atoms.
   */
  private int[] take(PreparedRow prepared, int[] from, double available) {
    double capacity = available - 2 * prepared.padding;
    var to = from.clone();
    for (int c = 0; c < prepared.cells.size(); c++) {
      var atoms = prepared.cells.get(c).atoms();
      int k = from[c];
      double used = 0;
      while (k < atoms.size() && Geometry.fits(used + atoms.get(k).height(), capacity))
        used += atoms.get(k++).height();
      to[c] = k;
    }
    return to;
  }

  private static boolean complete(PreparedRow prepared, int[] to) {
    for (int c = 0; c < prepared.cells.size(); c++)
      if (to[c] < prepared.cells.get(c).atoms().size()) return false;
    return true;
  }

  /**
   * Smallest piece a split can place: the tallest first atom among the cells plus padding. Empty
   * cells are ignored, so a row of empty cells gives just the padding.
   */
  private double minimalHeight(PreparedRow prepared) {
    double first = 0;
    for (var cell : prepared.cells)
      if (!cell.atoms().isEmpty()) first = Math.max(first, cell.atoms().getFirst().height());
    return first + 2 * prepared.padding;
  }

  /**
   * Order matters: the current page's fragment is closed with its bottom rule before the page
   * changes. Then the record count resets and the repeated header is drawn. The continuation label
   * goes through drawFragment directly, so it neither starts the body nor clears freshTablePage.
   */
  private void newTablePage(TableRow nextRow) {
    finishTableFragment(true);
    page.newPage();
    recordsOnPage = 0;
    if (table.repeatHeader()) drawHeader();
    freshTablePage = true;
    String group = continuationGroup(nextRow);
    if (group != null) {
      var row = continuation(group);
      drawFragment(row, new int[row.cells.size()], counts(row), true);
    }
  }

  /**
   * Only the first body draw of a fragment records the start, so later rows do not move it.
   */
  private void beginBody() {
    if (bodyStartBox < 0) bodyStartBox = page.boxCount();
  }

  /**
   * When a page-bottom rule applies and the fragment has body rows, horizontal lines at the
   * current y, added since the body started, are replaced by that rule across the frame. With the
   * continuation-only setting this happens at page breaks but not at the table's end. bodyStartBox
   * is reset in every case.
   */
  private void finishTableFragment(boolean continuation) {
    var rule = style.pageBottomRule();
    if ((continuation || !style.pageBottomRuleOnContinuationOnly())
        && bodyStartBox >= 0
        && rule != null
        && rule.width().toPoint() > 0) {
      double right = frame.x() + frame.width();
      page.removeHorizontalLines(bodyStartBox, frame.x(), right, page.y());
      page.add(new Box.RuleBox(frame.x(), right, page.y(), rule));
    }
    bodyStartBox = -1;
  }

  private void drawHeader() {
    for (var row : headerDrawn ? header : firstHeader)
      drawFragment(row, new int[row.cells.size()], counts(row), true);
    headerDrawn = true;
  }

  private void draw(PreparedRow row) {
    beginBody();
    drawFragment(row, new int[row.cells.size()], counts(row), true);
    freshTablePage = false;
  }

  /**
   * End index for each cell equal to its atom count, which means the whole cell is drawn.
   */
  private static int[] counts(PreparedRow row) {
    return row.cells.stream().mapToInt(c -> c.atoms().size()).toArray();
  }

  /**
   * firstRow and afterRow give the half-open range of record rows the cell covers.
   */
  private record SpannedCell(
      PreparedCell cell, double top, double height, double padding, int firstRow, int afterRow) {
  }

  /**
   * Row fills are added first. Then each spanning cell gets its starting row's fill over its full
   * spanned height and is collected. The rows are drawn next with spanning cells left out; this
   * advances the page past the record. Last, the spanning cells' content and borders are drawn
   * over the tops and heights saved earlier.
   */
  private void drawRecord(List<PreparedRow> rows) {
    beginBody();
    var spans = new ArrayList<SpannedCell>();
    double y = page.y();
    for (var row : rows) {
      if (row.fill != null)
        page.add(new Box.RectBox(frame.x(), y, frame.width(), row.height, row.fill, null));
      y += row.height;
    }
    y = page.y();
    for (int i = 0; i < rows.size(); i++) {
      var row = rows.get(i);
      for (var cell : row.cells) {
        if (cell.rowSpan == 1) continue;
        double height = 0;
        for (int j = i; j < i + cell.rowSpan; j++) height += rows.get(j).height;
        if (row.fill != null)
          page.add(
              new Box.RectBox(cell.left, y, cell.right - cell.left, height, row.fill, null));
        spans.add(new SpannedCell(cell, y, height, row.padding, i, i + cell.rowSpan));
      }
      y += row.height;
    }
    for (int i = 0; i < rows.size(); i++) {
      var row = rows.get(i);
      drawFragment(row, new int[row.cells.size()], counts(row), true, true, spans, i);
    }
    for (var span : spans) {
      var cell = span.cell;
      drawCellContent(cell, span.top, span.height, span.padding, 0, cell.atoms.size());
      drawCellBorders(cell, span.top, span.height);
    }
    freshTablePage = false;
  }

  private void drawFragment(PreparedRow row, int[] from, int[] to, boolean whole) {
    drawFragment(row, from, to, whole, false, List.of(), 0);
  }

  /**
   * A whole row uses its prepared height; a partial slice uses its tallest cell slice plus
   * padding. With deferred spans, fills and spanning cells are skipped because drawRecord handles
   * them. The rule boundaries rowIndex and rowIndex + 1 let rules break where a spanning cell
   * crosses them.
   */
  private void drawFragment(
      PreparedRow row, int[] from, int[] to, boolean whole, boolean deferSpans,
      List<SpannedCell> spans, int rowIndex) {
    double padding = row.padding;
    double content = 0;
    for (int c = 0; c < row.cells.size(); c++) {
      double h = 0;
      for (int k = from[c]; k < to[c]; k++) h += row.cells.get(c).atoms().get(k).height();
      content = Math.max(content, h);
    }
    double height = whole ? row.height : content + 2 * padding;
    double top = page.y();
    if (!deferSpans && row.fill != null)
      page.add(new Box.RectBox(frame.x(), top, frame.width(), height, row.fill, null));
    for (int c = 0; c < row.cells.size(); c++) {
      var cell = row.cells.get(c);
      if (deferSpans && cell.rowSpan != 1) continue;
      drawCellContent(cell, top, height, padding, from[c], to[c]);
    }
    for (var cell : row.cells) {
      if (deferSpans && cell.rowSpan != 1) continue;
      drawCellBorders(cell, top, height);
    }
    addRule(row.topRule, top, spans, rowIndex, false);
    addRule(row.bottomRule, top + height, spans, rowIndex + 1, row.inheritedBottomRule);
    page.advance(height);
    page.markContent();
  }

  /**
   * Vertical alignment shifts content within the height less padding. Example: height 60, padding
   * 5 and content 20 with MIDDLE give an offset of 15, so drawing starts at top + 20. A negative
   * offset, when the content is taller than the space, is clamped to 0. Space atoms only advance
   * y.
   */
  private void drawCellContent(
      PreparedCell cell, double top, double height, double padding, int from, int to) {
    double cellContent = 0;
    for (int k = from; k < to; k++) cellContent += cell.atoms().get(k).height();
    double offset =
        switch (cell.verticalAlign()) {
          case TOP -> 0;
          case MIDDLE -> (height - 2 * padding - cellContent) / 2;
          case BOTTOM -> height - 2 * padding - cellContent;
        };
    double y = top + padding + Math.max(0, offset);
    for (int k = from; k < to; k++) {
      var atom = cell.atoms().get(k);
      switch (atom) {
        case LineAtom line -> {
          var boxes = new ArrayList<Box>();
          GraphicLayout.addLine(boxes, line.line(), cell.frame(), y);
          boxes.forEach(page::add);
        }
        case GraphicAtom graphic -> graphics.boxes(graphic.graphic(), cell.frame(), y)
            .forEach(page::add);
        case SpaceAtom ignored -> {
        }
      }
      y += atom.height();
    }
  }

  /**
   * Borders follow the outer column edges and the full row height, not the padded content frame.
   */
  private void drawCellBorders(PreparedCell cell, double top, double height) {
    var b = cell.borders();
    if (b == null) return;
    border(b.top(), cell.left(), top, cell.right(), top);
    border(b.right(), cell.right(), top, cell.right(), top + height);
    border(b.bottom(), cell.left(), top + height, cell.right(), top + height);
    border(b.left(), cell.left(), top, cell.left(), top + height);
  }

  private void border(LineStyle line, double x1, double y1, double x2, double y2) {
    if (line != null && line.width().toPoint() > 0)
      page.add(new Box.BorderBox(x1, y1, x2, y2, line));
  }

  private void addRule(
      LineStyle rule, double y, List<SpannedCell> spans, int boundary, boolean inherited) {
    // A rule inherited from the table is added even when its width is not positive, while a row's
    // own rule needs a positive width.
    if (rule == null || (!inherited && rule.width().toPoint() <= 0)) return;
    // Spanning cells that cross this row boundary interrupt the rule. Sorting them by their left
    // edge lets the rule be drawn in pieces from left to right.
    var gaps =
        spans.stream()
            .filter(s -> s.firstRow < boundary && boundary < s.afterRow)
            .map(SpannedCell::cell)
            .sorted(Comparator.comparingDouble(PreparedCell::left))
            .toList();
    if (gaps.isEmpty()) {
      page.add(new Box.RuleBox(frame.x(), frame.x() + frame.width(), y, rule));
      return;
    }
    // Example: a frame from 0 to 300 and one gap from 100 to 200 give rule pieces from 0 to 100
    // and from 200 to 300. The tolerance drops pieces of near-zero length.
    double x = frame.x();
    for (var gap : gaps) {
      if (gap.left - x > .000001) page.add(new Box.RuleBox(x, gap.left, y, rule));
      x = Math.max(x, gap.right);
    }
    double right = frame.x() + frame.width();
    if (right - x > .000001) page.add(new Box.RuleBox(x, right, y, rule));
  }

  @Override
  public void close() {
    // The cursor exists only if ahead() ever ran, so a table that was never read has nothing to
    // close.
    if (cursor != null) cursor.close();
  }
}
