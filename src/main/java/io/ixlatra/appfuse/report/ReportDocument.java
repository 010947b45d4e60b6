/*
 * Defines a whole report as an immutable value assembled through builders. The top Builder gathers
 * metadata, page setup, an optional header, footer and page summary, styles and body blocks.
 * SectionBuilder and TableBuilder collect nested content and hand the finished Section or Table
 * back as one body block. build() creates the document first and only then runs
 * ReportModelValidator over it, so a document with validation errors is never returned. Absent
 * header, footer and summary come back as empty Optionals.
 */
package io.ixlatra.appfuse.report;

import io.ixlatra.appfuse.measure.Length;
import io.ixlatra.appfuse.measure.Paper;
import io.ixlatra.appfuse.report.internal.ReportModelValidator;
import io.ixlatra.appfuse.report.node.Align;
import io.ixlatra.appfuse.report.node.Block;
import io.ixlatra.appfuse.report.node.Column;
import io.ixlatra.appfuse.report.node.DocumentStyles;
import io.ixlatra.appfuse.report.node.Heading;
import io.ixlatra.appfuse.report.node.Inline;
import io.ixlatra.appfuse.report.node.PageBreak;
import io.ixlatra.appfuse.report.node.PageSummaryOverride;
import io.ixlatra.appfuse.report.node.Paragraph;
import io.ixlatra.appfuse.report.node.ParagraphStyle;
import io.ixlatra.appfuse.report.node.RowSource;
import io.ixlatra.appfuse.report.node.Section;
import io.ixlatra.appfuse.report.node.SectionPageRegion;
import io.ixlatra.appfuse.report.node.Spacer;
import io.ixlatra.appfuse.report.node.Table;
import io.ixlatra.appfuse.report.node.TableRow;
import io.ixlatra.appfuse.report.node.TableStyle;
import io.ixlatra.appfuse.report.node.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * Immutable, code-first report definition: metadata, page setup, optional
 * static header/footer, optional per-page summary, shared styles, and the body
 * block sequence. Constructed via {@link #builder()} and validated at
 * {@code build()}.
 */
public final class ReportDocument {

    private final ReportMetadata metadata;
    private final PageSetup page;
    /**
     * header, footer and pageSummary stay null when never configured; their accessors wrap them in
     * Optional.
     */
    private final PageRegion header;
    private final PageRegion footer;
    private final PageSummary pageSummary;
    private final DocumentStyles styles;
    /**
     * Unmodifiable snapshot of the builder's list, taken in the constructor.
     */
    private final List<Block> body;

    /**
     * Copying body here means blocks added to the builder after build() do not reach this
     * document; the other fields are taken by reference.
     */
    private ReportDocument(Builder b) {
        this.metadata = b.metadata;
        this.page = b.page;
        this.header = b.header;
        this.footer = b.footer;
        this.pageSummary = b.pageSummary;
        this.styles = b.styles;
        this.body = List.copyOf(b.body);
    }

    public static Builder builder() {
        return new Builder();
    }

    public ReportMetadata metadata() {
        return metadata;
    }

    public PageSetup page() {
        return page;
    }

    public Optional<PageRegion> header() {
        return Optional.ofNullable(header);
    }

    public Optional<PageRegion> footer() {
        return Optional.ofNullable(footer);
    }

    public Optional<PageSummary> pageSummary() {
        return Optional.ofNullable(pageSummary);
    }

    public DocumentStyles styles() {
        return styles;
    }

    public List<Block> body() {
        return body;
    }

    public static final class Builder {
        /**
         * Defaults: empty metadata, an A4 page and standard styles; a builder with no calls holds
         * an empty body and no header, footer or summary.
         */
        private ReportMetadata metadata = ReportMetadata.EMPTY;
        private PageSetup page = PageSetup.of(Paper.A4);
        private PageRegion header;
        private PageRegion footer;
        private PageSummary pageSummary;
        private DocumentStyles styles = DocumentStyles.standard();
        private final List<Block> body = new ArrayList<>();

        private Builder() {
        }

        /**
         * Each call starts from a fresh metadata builder, so a second call replaces all earlier
         * metadata instead of merging with it. The same replace rule holds for header, footer and
         * pageSummary.
         */
        public Builder metadata(Consumer<ReportMetadata.Builder> c) {
            ReportMetadata.Builder mb = new ReportMetadata.Builder();
            c.accept(mb);
            this.metadata = mb.build();
            return this;
        }

        public Builder page(PageSetup page) {
            this.page = Objects.requireNonNull(page, "page");
            return this;
        }

        public Builder header(Consumer<PageRegion.Builder> c) {
            PageRegion.Builder rb = new PageRegion.Builder();
            c.accept(rb);
            this.header = rb.build();
            return this;
        }

        public Builder footer(Consumer<PageRegion.Builder> c) {
            PageRegion.Builder rb = new PageRegion.Builder();
            c.accept(rb);
            this.footer = rb.build();
            return this;
        }

        /**
         * Built eagerly; PageSummary.Builder fills any unset last-page side from the every-page
         * content, so the last page matches other pages unless set.
         */
        public Builder pageSummary(Consumer<PageSummary.Builder> c) {
            PageSummary.Builder sb = new PageSummary.Builder();
            c.accept(sb);
            this.pageSummary = sb.build();
            return this;
        }

        /**
         * Unlike the other consumer setters, this one passes the current styles to with, starting
         * from the standard set or from an earlier call's result. Calling styles(DocumentStyles)
         * afterwards replaces whatever was built this way.
         */
        public Builder styles(Consumer<DocumentStyles.Builder> c) {
            this.styles = this.styles.with(c);
            return this;
        }

        public Builder styles(DocumentStyles styles) {
            this.styles = Objects.requireNonNull(styles, "styles");
            return this;
        }

        /**
         * Every block helper below routes through add, so a null block is rejected when it is
         * added, and call order becomes body order.
         */
        public Builder add(Block block) {
            body.add(Objects.requireNonNull(block, "block"));
            return this;
        }

        public Builder heading(int level, String text) {
            return add(Heading.of(level, text));
        }

        public Builder paragraph(String text) {
            return add(Paragraph.of(text));
        }

        /**
         * Wraps the text in a single Text inline and leaves the paragraph's first component null.
         */
        public Builder paragraph(String text, ParagraphStyle style) {
            return add(new Paragraph(null, List.of(Text.of(text)), style));
        }

        public Builder paragraph(Inline... inlines) {
            return add(Paragraph.of(inlines));
        }

        public Builder spacer(Length height) {
            return add(new Spacer(height));
        }

        public Builder pageBreak() {
            return add(new PageBreak());
        }

        public Builder table(Consumer<TableBuilder> c) {
            TableBuilder tb = new TableBuilder();
            c.accept(tb);
            return add(tb.build());
        }

        public Builder section(Consumer<SectionBuilder> c) {
            SectionBuilder sb = new SectionBuilder();
            c.accept(sb);
            return add(sb.build());
        }

        /**
         * The document must exist before validation because the validator reads it. All
         * diagnostics it returns are reported together in one ReportValidationException rather
         * than stopping at the first.
         */
        public ReportDocument build() {
            ReportDocument doc = new ReportDocument(this);
            List<ReportDiagnostic> errors = ReportModelValidator.validate(doc);
            if (!errors.isEmpty()) {
                throw new ReportValidationException(errors);
            }
            return doc;
        }
    }

    /** Builder for {@link Section}. */
    public static final class SectionBuilder {
        /**
         * A full document Builder used only as a block collector. The section helpers delegate to
         * it so they get the same null checks, and build() reads just its body list.
         */
        private final Builder content = new Builder();
        private String id;
        private String title;
        private boolean pageBreakBefore;
        /**
         * These stay null unless summaryLastPage, header or footer is called, and Section then
         * receives null.
         */
        private PageSummaryOverride summaryLastPage;
        private SectionPageRegion header;
        private SectionPageRegion footer;

        private SectionBuilder() {
        }

        public SectionBuilder id(String id) {
            this.id = id;
            return this;
        }

        public SectionBuilder title(String title) {
            this.title = title;
            return this;
        }

        public SectionBuilder pageBreakBefore(boolean b) {
            this.pageBreakBefore = b;
            return this;
        }

        public SectionBuilder summaryLastPage(Consumer<PageSummaryOverride.Builder> c) {
            PageSummaryOverride.Builder ob = new PageSummaryOverride.Builder();
            c.accept(ob);
            this.summaryLastPage = ob.build();
            return this;
        }

        public SectionBuilder header(Consumer<SectionPageRegion.Builder> c) {
            SectionPageRegion.Builder rb = new SectionPageRegion.Builder();
            c.accept(rb);
            this.header = rb.build();
            return this;
        }

        public SectionBuilder footer(Consumer<SectionPageRegion.Builder> c) {
            SectionPageRegion.Builder rb = new SectionPageRegion.Builder();
            c.accept(rb);
            this.footer = rb.build();
            return this;
        }

        public SectionBuilder add(Block block) {
            content.add(block);
            return this;
        }

        public SectionBuilder paragraph(String text) {
            content.paragraph(text);
            return this;
        }

        public SectionBuilder paragraph(String text, ParagraphStyle style) {
            content.paragraph(text, style);
            return this;
        }

        public SectionBuilder paragraph(Inline... inlines) {
            content.paragraph(inlines);
            return this;
        }

        public SectionBuilder heading(int level, String text) {
            content.heading(level, text);
            return this;
        }

        public SectionBuilder spacer(Length height) {
            content.spacer(height);
            return this;
        }

        public SectionBuilder pageBreak() {
            content.pageBreak();
            return this;
        }

        public SectionBuilder table(Consumer<TableBuilder> c) {
            content.table(c);
            return this;
        }

        /**
         * Nesting works through the content builder, so a child section becomes a single block of
         * this section.
         */
        public SectionBuilder section(Consumer<SectionBuilder> c) {
            content.section(c);
            return this;
        }

        Section build() {
            return new Section(id, title, content.body, pageBreakBefore, summaryLastPage, header, footer);
        }
    }

    /** Builder for {@link Table}. */
    public static final class TableBuilder {
        private String id;
        private final List<Column> columns = new ArrayList<>();
        private final List<TableRow> headerRows = new ArrayList<>();
        private final List<TableRow> firstHeaderRows = new ArrayList<>();
        /**
         * Defaults: no rows, no style, header repeated and column titles shown; maxRecordsPerPage
         * starts at 0.
         */
        private RowSource rows = RowSource.of(List.of());
        private TableStyle style;
        private boolean repeatHeader = true;
        private boolean columnTitles = true;
        private int maxRecordsPerPage;

        private TableBuilder() {
        }

        public TableBuilder id(String id) {
            this.id = id;
            return this;
        }

        public TableBuilder column(Column column) {
            columns.add(Objects.requireNonNull(column, "column"));
            return this;
        }

        /**
         * Shorthand that aligns the column left.
         */
        public TableBuilder column(String id, String title, float weight) {
            return column(Column.of(id, title, weight, Align.LEFT));
        }

        public TableBuilder column(String id, String title, float weight, Align align) {
            return column(Column.of(id, title, weight, align));
        }

        /** Adds a header row. */
        public TableBuilder headerRow(TableRow row) {
            headerRows.add(Objects.requireNonNull(row, "row"));
            return this;
        }

        /** Adds a row to the first header rows. */
        public TableBuilder firstHeaderRow(TableRow row) {
            firstHeaderRows.add(Objects.requireNonNull(row, "row"));
            return this;
        }

        public TableBuilder rows(RowSource rows) {
            this.rows = Objects.requireNonNull(rows, "rows");
            return this;
        }

        /**
         * A plain list is wrapped with RowSource.of, replacing any source set earlier.
         */
        public TableBuilder rows(List<TableRow> rows) {
            return rows(RowSource.of(rows));
        }

        public TableBuilder style(TableStyle style) {
            this.style = style;
            return this;
        }

        public TableBuilder repeatHeader(boolean repeatHeader) {
            this.repeatHeader = repeatHeader;
            return this;
        }

        public TableBuilder columnTitles(boolean columnTitles) {
            this.columnTitles = columnTitles;
            return this;
        }

        public TableBuilder maxRecordsPerPage(int maximum) {
            this.maxRecordsPerPage = maximum;
            return this;
        }

        /**
         * Columns, header rows and the first header rows are passed as the builder's own lists;
         * this builder checks none of them.
         */
        Table build() {
            return new Table(id, columns, headerRows, rows, style, repeatHeader, columnTitles,
                    maxRecordsPerPage, firstHeaderRows);
        }
    }
}
