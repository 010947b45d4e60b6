/*
 * Validates a whole ReportDocument and returns every diagnostic it finds as one list. validate
 * first checks the page geometry to get the printable content width. It then checks the style
 * blueprint, the document header and footer, and the page summary. Finally it runs four recursive
 * passes over each top-level body block: generic node rules, table minimum widths against the
 * content width, section summary overrides, and section header/footer regions. These passes share
 * one NodeRules, so errors land in one sink in the order they are visited. Section page number and
 * count inlines are removed before generic inline checks, and this class checks where they may
 * appear.
 */
package io.ixlatra.appfuse.report.internal;

import io.ixlatra.appfuse.report.Margins;
import io.ixlatra.appfuse.report.PageRegion;
import io.ixlatra.appfuse.report.PageSetup;
import io.ixlatra.appfuse.report.PageSummary;
import io.ixlatra.appfuse.report.ReportDiagnostic;
import io.ixlatra.appfuse.report.ReportDocument;
import io.ixlatra.appfuse.report.node.Block;
import io.ixlatra.appfuse.report.node.BoxStyle;
import io.ixlatra.appfuse.report.node.DocumentStyles;
import io.ixlatra.appfuse.report.node.Heading;
import io.ixlatra.appfuse.report.node.Inline;
import io.ixlatra.appfuse.report.node.KeepTogether;
import io.ixlatra.appfuse.report.node.PageSummaryOverride;
import io.ixlatra.appfuse.report.node.Paragraph;
import io.ixlatra.appfuse.report.node.ParagraphStyle;
import io.ixlatra.appfuse.report.node.Section;
import io.ixlatra.appfuse.report.node.SectionPageCount;
import io.ixlatra.appfuse.report.node.SectionPageNumber;
import io.ixlatra.appfuse.report.node.SectionPageRegion;
import io.ixlatra.appfuse.report.node.Spacer;
import io.ixlatra.appfuse.report.node.Table;
import io.ixlatra.appfuse.report.node.TableRow;
import io.ixlatra.appfuse.report.node.TableStyle;
import io.ixlatra.appfuse.report.node.TextStyle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Whole-document semantic validation pass. It collects every violation it finds, not just the
 * first, so authoring feedback covers all of a document in one pass.
 */
public final class ReportModelValidator {

    private ReportModelValidator() {
    }

    public static List<ReportDiagnostic> validate(ReportDocument document) {
        List<ReportDiagnostic> sink = new ArrayList<>();
        // One NodeRules and one HashSet serve every pass of this call, while styles builds its own
        // NodeRules over the same sink with null in that slot.
        NodeRules rules = new NodeRules(sink, new HashSet<>());

        // The page runs first because its content width feeds the summary and table-width checks.
        // When the page is invalid the width is positive infinity, so those comparisons cannot
        // fire and no follow-on width errors pile onto a page error.
        double contentWidth = page(document.page(), rules);
        styles(document.styles(), sink);
        document.header().ifPresent(region -> region(region, "header", rules));
        document.footer().ifPresent(region -> region(region, "footer", rules));
        document.pageSummary().ifPresent(summary -> summary(summary, document.body(), contentWidth, rules));
        List<Block> body = document.body();
        for (int index = 0; index < body.size(); index++) {
            // The path is computed once per top-level block and reused by all four passes, so
            // diagnostics about one block share a prefix such as the body index.
            String path = Paths.child("body", index, body.get(index));
            rules.block(body.get(index), path, NodeRules.Scope.BODY);
            minWidths(body.get(index), path, contentWidth, rules);
            // Top-level blocks start at section depth 0, and the flag tells nested overrides
            // whether a document-level summary exists at all.
            sectionSummaries(body.get(index), path, 0, document.pageSummary().isPresent(), rules);
            // topLevel is true only here, and every recursive call passes false.
            sectionRegions(body.get(index), path, true, contentWidth, rules);
        }
        return sink;
    }

    /** Validates section-scoped last-page summary overrides, recursing into nested blocks. */
    private static void sectionSummaries(Block block, String path, int sectionDepth, boolean hasPageSummary,
                                         NodeRules rules) {
        // An empty default ends recursion for leaf blocks such as paragraphs and tables.
        List<Block> nested = List.of();
        if (block instanceof Section section) {
            PageSummaryOverride override = section.summaryLastPage();
            if (override != null) {
                String summaryPath = path + "/summaryLastPage";
                // The two placement errors are independent, so a nested Section in a document
                // without a summary reports both.
                if (!hasPageSummary) {
                    rules.error("report.model.section.summary-invalid",
                            "Section summary requires a document PageSummary", summaryPath);
                }
                if (sectionDepth > 0) {
                    rules.error("report.model.section.summary-invalid",
                            "Section summary is not allowed on a nested Section", summaryPath);
                }
                // Either side may be null and is then skipped. Section fields are stripped before
                // inline checking because their placement is judged separately below.
                if (override.left() != null) {
                    rules.inlines(withoutSectionFields(override.left()), summaryPath + "/left", true);
                }
                if (override.right() != null) {
                    rules.inlines(withoutSectionFields(override.right()), summaryPath + "/right", true);
                }
                // hasSectionFields treats a null side as having no fields, so a one-sided override
                // is still checked.
                if ((hasSectionFields(override.left()) || hasSectionFields(override.right()))
                        && !section.pageBreakBefore()) {
                    rules.error("report.model.inline.page-field-outside-region",
                            "Section page fields in a section summary require a top-level Section"
                                    + " with pageBreakBefore=true", summaryPath);
                }
            }
            nested = section.blocks();
            // Depth grows only through Section, not through KeepTogether. For example, Section >
            // Section gives the inner one depth 1 and an error, while KeepTogether > Section keeps
            // depth 0 and accepts the override.
            sectionDepth++;
        } else if (block instanceof KeepTogether keep) {
            nested = keep.blocks();
        }
        for (int index = 0; index < nested.size(); index++) {
            sectionSummaries(nested.get(index), Paths.child(path, index, nested.get(index)), sectionDepth,
                    hasPageSummary, rules);
        }
    }

    /** Recursively validates section-scoped header/footer placement and content. */
    private static void sectionRegions(Block block, String path, boolean topLevel, double width,
                                       NodeRules rules) {
        List<Block> nested = List.of();
        if (block instanceof Section section) {
            if (section.header() != null || section.footer() != null) {
                // Unlike sectionSummaries, this counts anything reached by recursion as not
                // top-level, including a Section directly inside a top-level KeepTogether.
                if (!topLevel || !section.pageBreakBefore()) {
                    rules.error("report.model.section.region-invalid",
                            "Section page regions require a top-level Section with pageBreakBefore=true",
                            path);
                }
                // Region content is still validated after a placement error, so one pass reports
                // both kinds of problem.
                if (section.header() != null) {
                    sectionRegion(section.header(), path + "/header", width, rules);
                }
                if (section.footer() != null) {
                    sectionRegion(section.footer(), path + "/footer", width, rules);
                }
            }
            nested = section.blocks();
        } else if (block instanceof KeepTogether keep) {
            nested = keep.blocks();
        }
        for (int index = 0; index < nested.size(); index++) {
            sectionRegions(nested.get(index), Paths.child(path, index, nested.get(index)), false, width, rules);
        }
    }

    private static void sectionRegion(SectionPageRegion region, String path, double contentWidth,
                                      NodeRules rules) {
        SectionPageRegion normalized = region;
        // Sides are addressed by index in the path, so left, center and right show up as /0, /1
        // and /2.
        List<List<Inline>> sides = List.of(normalized.left(), normalized.center(), normalized.right());
        for (int index = 0; index < sides.size(); index++) {
            rules.inlines(sides.get(index).stream()
                    .filter(inline -> !(inline instanceof SectionPageNumber)
                            && !(inline instanceof SectionPageCount))
                    .toList(), path + "/" + index, true);
        }
        // Both the blocks and the inline sides have already been or will still be validated; this
        // only adds the exclusivity error.
        if (!normalized.blocks().isEmpty() && (!normalized.left().isEmpty() || !normalized.center().isEmpty()
                || !normalized.right().isEmpty())) {
            rules.error("report.model.section.region-block-invalid",
                    "Block and inline section region modes are mutually exclusive", path);
        }
        for (int index = 0; index < normalized.blocks().size(); index++) {
            Block child = normalized.blocks().get(index);
            String childPath = Paths.child(path + "/blocks", index, child);
            // Kind restrictions come first, then the generic body rules and the table-width check
            // that top-level body blocks also get.
            regionBlock(child, childPath, rules);
            rules.block(child, childPath, NodeRules.Scope.BODY);
            minWidths(child, childPath, contentWidth, rules);
        }
        rules.paragraphStyle(normalized.style(), path + "/style");
        rules.nonNegative(normalized.reserveHeight(), "Region reserve height", path);
        rules.nonNegative(normalized.gap(), "Region gap", path);
        rules.nonNegative(normalized.paddingTop(), "Region top padding", path);
        rules.nonNegative(normalized.paddingBottom(), "Region bottom padding", path);
        rules.lineStyle(normalized.rule(), path + "/rule");
        // The allowed range is inclusive: 1 and 10 pass, while 0 and 11 fail.
        if (normalized.pageNumberDigits() < 1 || normalized.pageNumberDigits() > 10) {
            rules.error("report.model.value.not-positive",
                    "Page number digits must be between 1 and 10", path);
        }
    }

    private static void regionBlock(Block block, String path, NodeRules rules) {
        // Paragraph, Heading and Spacer are accepted as they are, KeepTogether recurses, tables
        // are restricted, and every other block type is rejected.
        switch (block) {
            case Paragraph ignored -> {
            }
            case Heading ignored -> {
            }
            case Spacer ignored -> {
            }
            case KeepTogether keep -> {
                for (int index = 0; index < keep.blocks().size(); index++) {
                    regionBlock(keep.blocks().get(index), Paths.child(path, index, keep.blocks().get(index)),
                            rules);
                }
            }
            case Table table -> {
                // materializedRows behaves as an optional here. A table with no materialized rows,
                // or with any nonzero record limit, gets the error.
                if (table.rows().materializedRows().isEmpty() || table.maxRecordsPerPage() != 0) {
                    rules.error("report.model.section.region-block-invalid",
                            "Section region tables require materialized rows and no per-page record limit",
                            path);
                }
                // Header rows, first-header rows and materialized rows are all inspected. Every
                // nested cell block shares the path suffix /cell, with no row or column index.
                List<TableRow> rows = new ArrayList<>(table.headerRows());
                rows.addAll(table.firstHeaderRows());
                // The empty fallback lets a table that failed the check above still have its
                // header rows inspected.
                rows.addAll(table.rows().materializedRows().orElse(List.of()));
                rows.forEach(row -> row.cells().forEach(cell -> cell.blocks().forEach(child ->
                        regionBlock(child, path + "/cell", rules))));
            }
            default -> rules.error("report.model.section.region-block-invalid",
                    "Section region blocks cannot contain page breaks, sections or graphics", path);
        }
    }

    /** Returns the printable content width, or positive infinity when the page has no printable area. */
    private static double page(PageSetup page, NodeRules rules) {
        // Sizes are compared in points after toPoint conversion.
        double width = page.width().toPoint();
        double height = page.height().toPoint();
        if (width <= 0 || height <= 0) {
            rules.error("report.model.page.size", "Page width and height must be greater than zero", "page");
            return Double.POSITIVE_INFINITY;
        }
        Margins m = page.margins();
        // For example, a 595pt-wide page with 50pt left and right margins gives 495pt of content
        // width.
        double contentWidth = width - m.left().toPoint() - m.right().toPoint();
        double contentHeight = height - m.top().toPoint() - m.bottom().toPoint();
        // Each dimension is checked only after margins are subtracted. A 100pt-tall page with 60pt
        // top and bottom margins leaves -20pt, and that negative value appears in the message.
        if (contentWidth <= 0 || contentHeight <= 0) {
            rules.error("report.model.page.margins",
                    "Margins leave no printable area (%.1fpt x %.1fpt)".formatted(contentWidth, contentHeight),
                    "page");
            return Double.POSITIVE_INFINITY;
        }
        return contentWidth;
    }

    /**
     * Document header and footer sides are checked with section fields kept in place, unlike
     * summaryRegion and sectionRegion.
     */
    private static void region(PageRegion region, String path, NodeRules rules) {
        rules.inlines(region.left(), path + "/left", true);
        rules.inlines(region.center(), path + "/center", true);
        rules.inlines(region.right(), path + "/right", true);
    }

    private static void summary(PageSummary summary, List<Block> body, double contentWidth, NodeRules rules) {
        summaryRegion(summary.everyPage(), "pageSummary/everyPage", rules);
        summaryRegion(summary.lastPage(), "pageSummary/lastPage", rules);
        // An empty body fails this check too, so every-page section fields need at least one
        // top-level block, and every top-level block must be a Section with pageBreakBefore.
        boolean everyPageSectionFields = hasSectionFields(summary.everyPage())
                && (body.isEmpty() || !body.stream().allMatch(ReportModelValidator::pageSection));
        if (everyPageSectionFields) {
            rules.error("report.model.inline.page-field-outside-region",
                    "Section page fields in every-page summary require every top-level block to be a"
                            + " Section with pageBreakBefore=true", "pageSummary/everyPage");
        }
        // The last-page check is skipped when the every-page error was already reported, so one
        // document gets at most one of the two placement errors.
        if (!everyPageSectionFields && hasSectionFields(summary.lastPage())
                && (body.isEmpty() || !pageSection(body.getLast()))) {
            rules.error("report.model.inline.page-field-outside-region",
                    "Section page fields in last-page summary require the last top-level block to be a"
                            + " Section with pageBreakBefore=true", "pageSummary/lastPage");
        }
        // Center content or a rule flag on either region is rejected, since the summary's own rule
        // is checked through summary.rule() below.
        if (!summary.everyPage().center().isEmpty() || !summary.lastPage().center().isEmpty()
                || summary.everyPage().rule() || summary.lastPage().rule()) {
            rules.error("report.model.styles.incomplete",
                    "Page summary supports left/right cells only; configure its rule on PageSummary",
                    "pageSummary");
        }
        rules.paragraphStyle(summary.style(), "pageSummary/style");
        rules.nonNegative(summary.gap(), "Summary gap", "pageSummary/gap");
        rules.nonNegative(summary.paddingTop(), "Summary top padding", "pageSummary/paddingTop");
        rules.nonNegative(summary.paddingBottom(), "Summary bottom padding", "pageSummary/paddingBottom");
        rules.nonNegative(summary.paddingLeft(), "Summary left padding", "pageSummary/paddingLeft");
        rules.nonNegative(summary.paddingRight(), "Summary right padding", "pageSummary/paddingRight");
        // For example, 20pt left plus 20pt right padding is 40pt and passes against 495pt. Padding
        // equal to the width fails because the test is >=, and an infinite width from an invalid
        // page never triggers it.
        double horizontalPadding = summary.paddingLeft().toPoint() + summary.paddingRight().toPoint();
        if (horizontalPadding >= contentWidth) {
            rules.error("report.model.styles.incomplete",
                    "Summary left and right padding (%.1fpt) leave no printable width (%.1fpt)"
                            .formatted(horizontalPadding, contentWidth), "pageSummary");
        }
        rules.nonNegative(summary.reserveHeight(), "Summary reserve height", "pageSummary/reserveHeight");
        rules.lineStyle(summary.rule(), "pageSummary/rule");
    }

    private static void summaryRegion(PageRegion region, String path, NodeRules rules) {
        // Section page fields are stripped here; summary checks their placement against the body
        // structure.
        rules.inlines(withoutSectionFields(region.left()), path + "/left", true);
        rules.inlines(withoutSectionFields(region.center()), path + "/center", true);
        rules.inlines(withoutSectionFields(region.right()), path + "/right", true);
    }

    private static boolean pageSection(Block block) {
        return block instanceof Section section && section.pageBreakBefore();
    }

    private static boolean hasSectionFields(PageRegion region) {
        return hasSectionFields(region.left()) || hasSectionFields(region.center())
                || hasSectionFields(region.right());
    }

    /**
     * A null list counts as having no section fields.
     */
    private static boolean hasSectionFields(List<Inline> inlines) {
        return inlines != null && inlines.stream().anyMatch(inline -> inline instanceof SectionPageNumber
                || inline instanceof SectionPageCount);
    }

    /**
     * Callers pass non-null lists here, and the result is a new list without the section page
     * number and count inlines.
     */
    private static List<Inline> withoutSectionFields(List<Inline> inlines) {
        return inlines.stream()
                .filter(inline -> !(inline instanceof SectionPageNumber)
                        && !(inline instanceof SectionPageCount))
                .toList();
    }

    private static void minWidths(Block block, String path, double contentWidth, NodeRules rules) {
        // Only columns with a minimum width count. For example, at 495pt of content width,
        // minimums of 200, 200 and unset sum to 400 and pass, while 200, 200 and 150 sum to 550
        // and fail.
        if (block instanceof Table table) {
            double sum = table.columns().stream()
                    .filter(column -> column.minWidth() != null)
                    .mapToDouble(column -> column.minWidth().toPoint())
                    .sum();
            if (sum > contentWidth) {
                rules.error("report.model.table.min-width-exceeds-page",
                        "Column minimum widths (%.1fpt) exceed the printable width (%.1fpt)".formatted(
                                sum, contentWidth), path);
            }
        } else {
            // Tables end the recursion, so blocks inside table cells are not width-checked here.
            // Only Section and KeepTogether children are followed.
            List<Block> nested = switch (block) {
                case Section section -> section.blocks();
                case KeepTogether keep -> keep.blocks();
                default -> List.of();
            };
            for (int index = 0; index < nested.size(); index++) {
                minWidths(nested.get(index), Paths.child(path, index, nested.get(index)), contentWidth, rules);
            }
        }
    }

    /** The fully populated style blueprint: required sets must be total, heading levels valid. */
    private static void styles(DocumentStyles styles, List<ReportDiagnostic> sink) {
        // Names of unset fields are gathered first so a single diagnostic lists them all.
        List<String> missing = new ArrayList<>();
        TextStyle text = styles.text();
        require(missing, "text.fontFamily", text.fontFamily());
        require(missing, "text.size", text.size());
        require(missing, "text.weight", text.weight());
        require(missing, "text.italic", text.italic());
        require(missing, "text.color", text.color());

        ParagraphStyle p = styles.paragraph();
        require(missing, "paragraph.align", p.align());
        require(missing, "paragraph.lineHeight", p.lineHeight());
        require(missing, "paragraph.spaceBefore", p.spaceBefore());
        require(missing, "paragraph.spaceAfter", p.spaceAfter());
        require(missing, "paragraph.firstLineIndent", p.firstLineIndent());
        require(missing, "paragraph.keepWithNext", p.keepWithNext());
        require(missing, "paragraph.orphans", p.orphans());
        require(missing, "paragraph.widows", p.widows());

        TableStyle t = styles.table();
        require(missing, "table.headerFill", t.headerFill());
        require(missing, "table.groupFill", t.groupFill());
        require(missing, "table.totalFill", t.totalFill());
        require(missing, "table.rule", t.rule());
        require(missing, "table.cellPadding", t.cellPadding());
        require(missing, "table.continuationLabel", t.continuationLabel());

        BoxStyle b = styles.box();
        require(missing, "box.border", b.border());
        require(missing, "box.fill", b.fill());
        require(missing, "box.padding", b.padding());

        if (!missing.isEmpty()) {
            sink.add(ReportDiagnostic.error("report.model.styles.incomplete",
                    "Document styles have unset fields: " + missing, "styles"));
        }

        // Value checks run even when fields are missing, so a document can get both the
        // incomplete-styles error and range errors.
        NodeRules rules = new NodeRules(sink, null);
        rules.textStyle(text, "styles/text");
        rules.paragraphStyle(p, "styles/paragraph");
        rules.tableStyle(t, "styles/table");
        // A level outside 1..4 is reported, but its override is still checked under a path that
        // carries the level.
        styles.headings().forEach((level, override) -> {
            if (level < 1 || level > 4) {
                sink.add(ReportDiagnostic.error("report.model.heading.level",
                        "Heading style level must be within 1..4, got " + level, "styles/headings"));
            }
            rules.paragraphStyle(override, "styles/headings/" + level);
        });
    }

    private static void require(List<String> missing, String name, Object value) {
        // Only null counts as missing; any non-null value, even an empty string, satisfies the
        // requirement.
        if (value == null) {
            missing.add(name);
        }
    }
}
