/*
 * Parses a page selection string into sorted, merged, immutable ranges. Callers can then check it
 * against a page count, count its pages, visit them in ascending order or print the compact form.
 * parse is the only way to create an instance, so every instance holds at least one range. Each
 * range starts at 1 or higher, and no two ranges overlap or touch.
 */
package io.ixlatra.appfuse.report;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.IntConsumer;
import java.util.stream.Collectors;

/**
 * A selection of 1-based page numbers, such as {@code 1-3,5}: ascending, merged ranges.
 */
public final class ReportPages {

    /** Longest accepted selection text. */
    static final int MAX_TEXT_LENGTH = 200;

    private final List<PageRange> ranges;

    private ReportPages(List<PageRange> ranges) {
        // List.copyOf makes the ranges immutable, so ranges() can return the list itself.
        this.ranges = List.copyOf(ranges);
    }

    /** An inclusive range of page numbers. */
    public record PageRange(int from, int to) {
        public int size() {
            // Inclusive at both ends, so 3-5 holds 3 pages.
            return to - from + 1;
        }

        @Override
        public String toString() {
            return from == to ? Integer.toString(from) : from + "-" + to;
        }
    }

    /**
     * Parses text such as {@code 1-3,5}. Ranges may overlap or come in any order; they are sorted
     * and merged.
     *
     * @throws ReportPageSelectionException INVALID_FORMAT, INVALID_RANGE or TOO_LONG
     */
    public static ReportPages parse(String text) {
        if (text == null || text.isBlank()) {
            throw new ReportPageSelectionException(ReportPageSelectionException.INVALID_FORMAT, "The page selection is empty.");
        }
        // The length cap bounds how many parts split can produce.
        if (text.length() > MAX_TEXT_LENGTH) {
            throw new ReportPageSelectionException(ReportPageSelectionException.TOO_LONG,
                    "The page selection must not exceed ${0} characters.", MAX_TEXT_LENGTH);
        }
        List<PageRange> parsed = new ArrayList<>();
        // Limit -1 keeps trailing empty parts, so "1," and "1,,2" fail the format check.
        for (String part : text.split(",", -1)) {
            String item = part.strip();
            // One to nine digits per number keeps Integer.parseInt below int overflow. A sign, an
            // inner space or an open range such as 3- does not match.
            if (!item.matches("\\d{1,9}(-\\d{1,9})?")) {
                throw new ReportPageSelectionException(ReportPageSelectionException.INVALID_FORMAT,
                        "Invalid page selection: ${0}", text);
            }
            int dash = item.indexOf('-');
            int from = Integer.parseInt(dash < 0 ? item : item.substring(0, dash));
            int to = dash < 0 ? from : Integer.parseInt(item.substring(dash + 1));
            // Zero and reversed ranges are rejected: 0-2 fails on from < 1, and 5-3 fails on to <
            // from.
            if (from < 1 || to < from) {
                throw new ReportPageSelectionException(ReportPageSelectionException.INVALID_RANGE,
                        "Invalid page range: ${0}", item);
            }
            parsed.add(new PageRange(from, to));
        }
        parsed.sort(Comparator.comparingInt(PageRange::from));
        List<PageRange> merged = new ArrayList<>();
        for (PageRange range : parsed) {
            PageRange last = merged.isEmpty() ? null : merged.getLast();
            // Ranges that overlap or touch are merged. Example: sorted 1-3,4-6,5 becomes 1-6,
            // because 4 <= 3 + 1 and then 5 <= 6 + 1. 1-3,5 stays as two ranges, because 5 > 4.
            if (last != null && range.from() <= last.to() + 1) {
                merged.set(merged.size() - 1, new PageRange(last.from(), Math.max(last.to(), range.to())));
            } else {
                merged.add(range);
            }
        }
        return new ReportPages(merged);
    }

    /**
     * @return this selection when every page exists in a document of pageCount pages
     * @throws ReportPageSelectionException OUT_OF_RANGE
     */
    public ReportPages requireWithin(int pageCount) {
        // Because ranges are sorted and merged, the end of the last range is the highest selected
        // page, so one comparison is enough. Example: 1-3,5 against pageCount 4 fails on page 5.
        if (ranges.getLast().to() > pageCount) {
            throw new ReportPageSelectionException(ReportPageSelectionException.OUT_OF_RANGE,
                    "Page ${0} is beyond the last page ${1}.", ranges.getLast().to(), pageCount);
        }
        return this;
    }

    /** Number of selected pages. */
    public long size() {
        // Example: 1-3,5 gives 3 + 1 = 4.
        return ranges.stream().mapToLong(PageRange::size).sum();
    }

    public void forEachPage(IntConsumer action) {
        for (PageRange range : ranges) {
            // Pages come in ascending order with no repeats, because the ranges are merged.
            for (int page = range.from(); page <= range.to(); page++) {
                action.accept(page);
            }
        }
    }

    public List<PageRange> ranges() {
        return ranges;
    }

    /** The compact form, such as {@code 1-3,5}. */
    @Override
    public String toString() {
        return ranges.stream().map(PageRange::toString).collect(Collectors.joining(","));
    }

    @Override
    public boolean equals(Object o) {
        // Equality compares the merged ranges, so "5,1-3" and "1-2,3,5" are equal.
        return o instanceof ReportPages other && ranges.equals(other.ranges);
    }

    @Override
    public int hashCode() {
        return ranges.hashCode();
    }
}
