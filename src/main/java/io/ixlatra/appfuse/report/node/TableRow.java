package io.ixlatra.appfuse.report.node;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * A row: a cell list, a role, an optional group path, a paging flag, and a splittability flag.
 */
public record TableRow(List<Cell> cells, RowRole role, List<String> groupPath, boolean keepWithNext, boolean splittable,
                       TableRowStyle style, boolean recordStart) {
    public TableRow(List<Cell> cells, RowRole role, List<String> groupPath, boolean keepWithNext, boolean splittable) {
        // No style overlay, and each such row starts a record.
        this(cells, role, groupPath, keepWithNext, splittable, null, true);
    }

    public TableRow {
        cells = List.copyOf(Objects.requireNonNull(cells, "cells"));
        Objects.requireNonNull(role, "role");
        // A null group path becomes empty; cells and role are required.
        groupPath = groupPath == null ? List.of() : List.copyOf(groupPath);
    }

    /** Creates detail row. */
    public static TableRow detail(Cell... cells) {
        return new TableRow(List.of(cells), RowRole.DETAIL, List.of(), false, true);
    }

    /** Creates detail row from plain strings. */
    public static TableRow detail(String... texts) {
        // Each string becomes a cell through Cell.of; rows are splittable and not kept with the
        // next.
        return new TableRow(Arrays.stream(texts).map(Cell::of).toList(), RowRole.DETAIL, List.of(), false, true);
    }

    /** Creates row with a role and a group keep flag for headers. */
    public static TableRow of(RowRole role, List<String> groupPath, List<Cell> cells) {
        // Only group header rows get keepWithNext; every row is splittable.
        return new TableRow(cells, role, groupPath, role == RowRole.GROUP_HEADER, true);
    }

    /** Row variant with {@code keepWithNext} set. */
    public TableRow withKeepWithNext(boolean keepWithNext) {
        // The with-methods preserve style and recordStart, unlike the five-argument constructor,
        // which resets them.
        return new TableRow(cells, role, groupPath, keepWithNext, splittable, style, recordStart);
    }

    /** Row variant with {@code splittable} set. */
    public TableRow withSplittable(boolean splittable) {
        return new TableRow(cells, role, groupPath, keepWithNext, splittable, style, recordStart);
    }

    /** Row variant with a style overlay. */
    public TableRow withStyle(TableRowStyle style) {
        return new TableRow(cells, role, groupPath, keepWithNext, splittable, style, recordStart);
    }

    /** Row variant with the row's record-boundary marker set. */
    public TableRow withRecordStart(boolean recordStart) {
        return new TableRow(cells, role, groupPath, keepWithNext, splittable, style, recordStart);
    }
}
