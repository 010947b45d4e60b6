/*
 * Validates a report node tree by walking its blocks recursively. Each broken rule adds an error
 * diagnostic to a shared list instead of throwing, so one pass can report many problems. block
 * dispatches on the block kind and recurses into sections, keep-together groups and table cells.
 * It carries a Scope that limits what may appear inside keep-together groups and cells. Smaller
 * helpers check inline lists and the style records, and they skip null parts. Node ids go into a
 * set supplied by the caller, so duplicates are found across the whole tree. Table rows are handed
 * to RowValidator objects that are given this instance.
 */
package io.ixlatra.appfuse.report.internal;

import io.ixlatra.appfuse.measure.Length;
import io.ixlatra.appfuse.report.ReportDiagnostic;
import io.ixlatra.appfuse.report.internal.svg.SvgDocument;
import io.ixlatra.appfuse.report.internal.svg.SvgException;
import io.ixlatra.appfuse.report.internal.svg.SvgParser;
import io.ixlatra.appfuse.report.node.Block;
import io.ixlatra.appfuse.report.node.Cell;
import io.ixlatra.appfuse.report.node.CellBorders;
import io.ixlatra.appfuse.report.node.Column;
import io.ixlatra.appfuse.report.node.Figure;
import io.ixlatra.appfuse.report.node.FigureContent;
import io.ixlatra.appfuse.report.node.Heading;
import io.ixlatra.appfuse.report.node.Image;
import io.ixlatra.appfuse.report.node.Inline;
import io.ixlatra.appfuse.report.node.KeepTogether;
import io.ixlatra.appfuse.report.node.LineBreak;
import io.ixlatra.appfuse.report.node.LineStyle;
import io.ixlatra.appfuse.report.node.PageBreak;
import io.ixlatra.appfuse.report.node.PageCount;
import io.ixlatra.appfuse.report.node.PageNumber;
import io.ixlatra.appfuse.report.node.Paragraph;
import io.ixlatra.appfuse.report.node.ParagraphStyle;
import io.ixlatra.appfuse.report.node.Section;
import io.ixlatra.appfuse.report.node.SectionPageCount;
import io.ixlatra.appfuse.report.node.SectionPageNumber;
import io.ixlatra.appfuse.report.node.Spacer;
import io.ixlatra.appfuse.report.node.Table;
import io.ixlatra.appfuse.report.node.TableRow;
import io.ixlatra.appfuse.report.node.TableRowStyle;
import io.ixlatra.appfuse.report.node.TableStyle;
import io.ixlatra.appfuse.report.node.Text;
import io.ixlatra.appfuse.report.node.TextStyle;

import java.util.List;
import java.util.Set;

final class NodeRules {

  /**
   * Receives every diagnostic in the order the tree is walked; nothing is thrown for a broken
   * rule.
   */
  private final List<ReportDiagnostic> sink;
  /**
   * Holds the ids seen so far across the tree. If this set is null, duplicate-id checking is
   * switched off (see id).
   */
  private final Set<String> ids;

  NodeRules(List<ReportDiagnostic> sink, Set<String> ids) {
    this.sink = sink;
    this.ids = ids;
  }

  /**
   * Only SVG content is parsed here; other content kinds are not inspected. Any SvgException
   * becomes a single diagnostic whose code comes from its kind. The range check runs only when
   * both figure dimensions are positive. Non-positive sizes have already been reported by block.
   */
  private void figureContent(Figure figure, String path) {
    if (figure.content() instanceof FigureContent.Svg svg) {
      try {
        SvgDocument document = SvgParser.parse(svg.markup());
        if (figure.width().toPoint() > 0 && figure.height().toPoint() > 0) {
          document.checkRanges(figure.width().toPoint(), figure.height().toPoint());
        }
      } catch (SvgException e) {
        error(e.kind().code(), e.getMessage(), path);
      }
    }
  }

  // diagnostic/model helpers

  void error(String code, String message, String path) {
    // Every rule reports through here, so every diagnostic this class produces is an error.
    sink.add(ReportDiagnostic.error(code, message, path));
  }

  // containers

  /** Recursion scope: keep-together and table-cell membership restricted block rules. */
  record Scope(boolean inKeepTogether, boolean inCell) {
    /**
     * Top-level body content, where no keep-together or cell restrictions apply.
     */
    static final Scope BODY = new Scope(false, false);
    static final Scope CELL = new Scope(false, true);
  }

  /**
   * Inside a cell only Paragraph, Image, Figure and Spacer are allowed. Any other kind is
   * reported, and its contents are not visited, so a Table in a cell gives one error rather than
   * further errors for its rows. The switch has no default, so each block kind needs its own case
   * here and in Paths.
   */
  void block(Block block, String path, Scope scope) {
    if (scope.inCell()
        && !(block instanceof Paragraph)
        && !(block instanceof Image)
        && !(block instanceof Figure)
        && !(block instanceof Spacer)) {
      error(
          ModelCodes.CELL_BLOCK,
          block.getClass().getSimpleName()
              + " is not allowed in a table cell; use Paragraph, Image, Figure or Spacer",
          path);
      return;
    }
    switch (block) {
        case Section section -> {
            id(section.id(), path);
            // A forced page break conflicts with keeping the group together. Nested sections pass
            // on the caller's scope, so this rule applies at any depth inside the group.
            if (scope.inKeepTogether() && section.pageBreakBefore()) {
              error(
                  ModelCodes.KEEP_TOGETHER,
                  "KeepTogether must not contain a Section with pageBreakBefore",
                  path);
            }
            blocks(section.blocks(), path, scope);
        }
        case Heading heading -> {
            id(heading.id(), path);
            // For example, level 0 or level 5 is reported. The inline and style checks below still
            // run either way.
            if (heading.level() < 1 || heading.level() > 4) {
              error(ModelCodes.HEADING_LEVEL, "Heading level must be within 1..4, got " + heading.level(), path);
            }
            // false: page-number fields are rejected in body text.
            inlines(heading.inlines(), path, false);
            paragraphStyle(heading.style(), path);
        }
        case Paragraph paragraph -> {
            id(paragraph.id(), path);
            inlines(paragraph.inlines(), path, false);
            paragraphStyle(paragraph.style(), path);
        }
        case Table table -> table(table, path, scope);
        case Image image -> {
            id(image.id(), path);
            optionalPositive(image.width(), "Image width", path);
            optionalPositive(image.height(), "Image height", path);
            altText(image.altText(), path);
            inlines(image.caption(), path, false);
        }
        case Figure figure -> {
            id(figure.id(), path);
            positive(figure.width(), "Figure width", path);
            positive(figure.height(), "Figure height", path);
            altText(figure.altText(), path);
            inlines(figure.caption(), path, false);
          // A caption made only of LineBreaks, page fields or whitespace Text fails this check. An
          // empty caption list also fails, because anyMatch returns false for it.
          boolean hasText =
              figure.caption().stream()
                  .anyMatch(inline -> inline instanceof Text text && !text.content().isBlank());
          if (!hasText) {
            error(ModelCodes.FIGURE_CAPTION, "Figure caption must contain non-blank text", path);
          }
          figureContent(figure, path);
        }
        case KeepTogether keep -> keepTogether(keep, path, scope);
        case PageBreak ignored -> {
          if (scope.inKeepTogether()) {
            error(ModelCodes.KEEP_TOGETHER, "KeepTogether must not contain a PageBreak", path);
          }
        }
        // Spacers carry nothing that is checked here.
        case Spacer spacer -> { }
    }
  }

  /**
   * Each child path combines the index, kind and id. For example, index 2 holding a Paragraph with
   * id intro under /body gives /body/2[paragraph:intro].
   */
  private void blocks(List<Block> blocks, String path, Scope scope) {
    for (int i = 0; i < blocks.size(); i++) {
      block(blocks.get(i), Paths.child(path, i, blocks.get(i)), scope);
    }
  }

  /**
   * A nested group is reported but still traversed, so problems inside it are also found.
   */
  private void keepTogether(KeepTogether keep, String path, Scope scope) {
    id(keep.id(), path);
    if (scope.inKeepTogether()) {
      error(ModelCodes.KEEP_TOGETHER, "KeepTogether must not be nested", path);
    }
    blocks(keep.blocks(), path, new Scope(true, scope.inCell()));
  }

  // table

  private void table(Table table, String path, Scope scope) {
    id(table.id(), path);
    // Zero is valid and counts as no per-page limit; only negative values are reported.
    if (table.maxRecordsPerPage() < 0) {
      error(ModelCodes.NOT_POSITIVE, "Maximum records per page must be nonnegative", path);
    }
    if (scope.inKeepTogether() && table.maxRecordsPerPage() > 0) {
      error(
          ModelCodes.KEEP_TOGETHER,
          "KeepTogether must not contain a table with a per-page record limit",
          path);
    }
    // An empty materializedRows Optional marks rows supplied by a deferred RowSource. Those rows
    // cannot be kept together, and they are not validated further down.
    if (scope.inKeepTogether() && table.rows().materializedRows().isEmpty()) {
      error(
          ModelCodes.KEEP_TOGETHER,
          "KeepTogether must not contain a table with a deferred RowSource",
          path);
    }
    if (table.columns().isEmpty()) {
      error(ModelCodes.NO_COLUMNS, "Table must have at least one column", path);
    }
    for (int i = 0; i < table.columns().size(); i++) {
      Column column = table.columns().get(i);
      String columnPath = path + "/column/" + i;
      // NaN and the infinities fail isFinite. So weights of 0 or -1.5 are reported, and so is NaN.
      if (!Float.isFinite(column.weight()) || column.weight() <= 0) {
        error(
            ModelCodes.COLUMN_WEIGHT,
            "Column weight must be a finite positive number, got " + column.weight(),
            columnPath);
      }
      inlines(column.title(), columnPath, false);
    }
    tableStyle(table.style(), path);
    // Each row group gets its own RowValidator, checked against the table's column count. This
    // keeps header, first-header and body rows apart, each under its own path.
    RowValidator headerRules =
        new RowValidator(this, table.columns().size(), path + "/header", false);
    for (int i = 0; i < table.headerRows().size(); i++) {
      headerRules.check(table.headerRows().get(i), i);
    }
    RowValidator firstHeaderRules =
        new RowValidator(this, table.columns().size(), path + "/firstHeader", false);
    for (int i = 0; i < table.firstHeaderRows().size(); i++) {
      firstHeaderRules.check(table.firstHeaderRows().get(i), i);
    }
    // Only materialized rows are checked. finish is called once, with the row count, after every
    // row has been passed to check.
    table
        .rows()
        .materializedRows()
        .ifPresent(
            rows -> {
              RowValidator rowRules =
                  new RowValidator(
                      this,
                      table.columns().size(),
                      path,
                      true,
                      table.maxRecordsPerPage() > 0);
              for (int i = 0; i < rows.size(); i++) {
                rowRules.check(rows.get(i), i);
              }
              rowRules.finish(rows.size());
            });
  }

  // row and cell helpers

  void cell(Cell cell, String path) {
    cellBorders(cell.borders(), path + "/borders");
    // Row spans must lie between 1 and 256. Column spans only need to be at least 1 here.
    if (cell.rowSpan() < 1 || cell.rowSpan() > 256) {
      error(ModelCodes.ROW_SPAN, "Cell rowSpan must be between 1 and 256", path);
    }
    if (cell.colSpan() < 1) {
      error(ModelCodes.COL_SPAN, "Cell colSpan must be at least 1, got " + cell.colSpan(), path);
    }
    for (int i = 0; i < cell.blocks().size(); i++) {
      // Cell children always use Scope.CELL, whatever the table's own scope is. A table inside a
      // keep-together group therefore does not carry that restriction into its cells.
      block(cell.blocks().get(i), Paths.child(path, i, cell.blocks().get(i)), Scope.CELL);
    }
  }

  // inlines and styles

  void inlines(List<Inline> inlines, String path, boolean pageFieldsAllowed) {
    // Every call in this class passes false. A true flag lets PageNumber and PageCount through.
    // SectionPageNumber and SectionPageCount are rejected whatever the flag is.
    for (Inline inline : inlines) {
      switch (inline) {
          case PageNumber ignored -> pageField(pageFieldsAllowed, "PageNumber", path);
          case PageCount ignored -> pageField(pageFieldsAllowed, "PageCount", path);
          case SectionPageNumber ignored ->
              error(
                  ModelCodes.PAGE_FIELD,
                  "SectionPageNumber is only allowed in section page regions and page summaries",
                  path);
          case SectionPageCount ignored ->
              error(
                  ModelCodes.PAGE_FIELD,
                  "SectionPageCount is only allowed in section page regions and page summaries",
                  path);
          // Only Text carries a style to check; LineBreak has nothing to validate.
          case Text text -> textStyle(text.style(), path);
          case LineBreak ignored -> { }
      }
    }
  }

  private void pageField(boolean allowed, String name, String path) {
    if (!allowed) {
      error(ModelCodes.PAGE_FIELD, name + " is only allowed in page headers, footers and page summaries", path);
    }
  }

  void textStyle(TextStyle style, String path) {
    // A null style or a null size is skipped. Otherwise the size must be above zero points.
    if (style == null || style.size() == null) {
      return;
    }
    positive(style.size(), "Font size", path);
  }

  void paragraphStyle(ParagraphStyle style, String path) {
    if (style == null) {
      return;
    }
    textStyle(style.text(), path);
    // lineHeight is boxed, so null means it is unset and accepted. NaN, the infinities, zero and
    // negative values are reported.
    if (style.lineHeight() != null && (!Double.isFinite(style.lineHeight()) || style.lineHeight() <= 0)) {
      error(
          ModelCodes.NOT_POSITIVE,
          "Line height must be a finite positive number, got " + style.lineHeight(),
          path);
    }
    // For example, orphans of 0 is reported, while null means unset and is accepted. Widows follow
    // the same rule.
    if (style.orphans() != null && style.orphans() < 1) {
      error(ModelCodes.NOT_POSITIVE, "Orphans must be at least 1, got " + style.orphans(), path);
    }
    if (style.widows() != null && style.widows() < 1) {
      error(ModelCodes.NOT_POSITIVE, "Widows must be at least 1, got " + style.widows(), path);
    }
  }

  /**
   * Checks the default text style, the cell borders and the page-bottom rule. Each gets its own
   * path suffix.
   */
  void tableStyle(TableStyle style, String path) {
    if (style == null) {
      return;
    }
    textStyle(style.text(), path);
    cellBorders(style.cellBorders(), path + "/cellBorders");
    lineStyle(style.pageBottomRule(), path + "/pageBottomRule");
  }

  void cellBorders(CellBorders borders, String path) {
    if (borders == null) {
      return;
    }
    lineStyle(borders.top(), path + "/top");
    lineStyle(borders.right(), path + "/right");
    lineStyle(borders.bottom(), path + "/bottom");
    lineStyle(borders.left(), path + "/left");
  }

  void rowStyle(TableRowStyle style, String path) {
    if (style == null) {
      return;
    }
    if (style.cellPadding() != null) {
      // Zero padding is allowed; only negative or non-finite padding is reported.
      nonNegative(style.cellPadding(), "Cell padding", path);
    }
    lineStyle(style.topRule(), path + "/topRule");
    lineStyle(style.bottomRule(), path + "/bottomRule");
  }

  void lineStyle(LineStyle style, String path) {
    if (style == null) {
      return;
    }
    // A line of zero width passes the check.
    nonNegative(style.width(), "Line width", path);
  }

  void nonNegative(Length length, String name, String path) {
    // NaN and infinite point values are reported, as are negative ones.
    if (!Double.isFinite(length.toPoint()) || length.toPoint() < 0) {
      error(ModelCodes.NOT_POSITIVE, name + " must be finite and nonnegative", path);
    }
  }

  // value helpers

  private void altText(String altText, String path) {
    // Null, empty and whitespace-only text all count as missing.
    if (altText == null || altText.isBlank()) {
      error(ModelCodes.ALT_TEXT, "Alternative text is required", path);
    }
  }

  void positive(Length length, String name, String path) {
    // The comparison is made on the length converted to points.
    if (length.toPoint() <= 0.0d) {
      error(ModelCodes.NOT_POSITIVE, name + " must be greater than zero", path);
    }
  }

  private void optionalPositive(Length length, String name, String path) {
    // A null length is accepted without any check.
    if (length != null) {
      positive(length, name, path);
    }
  }

  private void id(String id, String path) {
    // Set.add returns false for an id already seen. So the second and later uses are each reported
    // at their own path, and the first use is not. A null id or a null set skips the check.
    if (id != null && ids != null && !ids.add(id)) {
      error(ModelCodes.DUPLICATE_ID, "Duplicate node id '" + id + "'", path);
    }
  }
}
