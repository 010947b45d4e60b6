/*
 * Turns a pre-sorted stream into table rows: group headers, details, group footers and an optional
 * grand total. The builder records the column count, aggregate collectors, group levels outermost
 * first, and the cell functions. Configuration must be complete before apply, because RowIterator
 * and Accumulation size their arrays from levels and aggregates at construction. apply wraps the
 * source in a lazy RowIterator. For each item, RowIterator computes the level keys and finds the
 * first level whose key changed. It then queues footers for closing levels, innermost first, and
 * headers for opening levels, outermost first. It feeds the item to the total and every open
 * accumulation, and finally queues a detail row.
 */
package io.ixlatra.appfuse.report;

import io.ixlatra.appfuse.report.node.Cell;
import io.ixlatra.appfuse.report.node.RowRole;
import io.ixlatra.appfuse.report.node.TableRow;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collector;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * Expands a single-pass, pre-sorted stream into a flat list of {@link TableRow}s with
 * group header, detail, group footer and grand total rows.
 *
 * <p>Only the current accumulator chain is retained. The source stream must already be
 * sorted by the group levels; this type verifies that invariant but does not sort it.
 *
 * @param <T> source element type
 */
public final class GroupedRows<T> {

    private final int columnCount;
    /**
     * Collectors are stored with erased types; an Aggregate handle's index into this list,
     * together with its type parameter, recovers the result type.
     */
    private final List<Collector<? super T, Object, Object>> aggregates = new ArrayList<>();
    private final List<Level<T>> levels = new ArrayList<>();
    /**
     * The detail, footer and grandTotal functions stay null unless set, and a null one means those
     * rows are never produced.
     */
    private Function<? super T, List<String>> detail;
    private BiFunction<Group, Totals, List<String>> footer;
    private Function<Totals, List<String>> grandTotal;

    private GroupedRows(int columnCount) {
        // At least one column is required, so cells() always has a width to span.
        if (columnCount < 1) {
            throw new IllegalArgumentException("Column count must be at least 1");
        }
        this.columnCount = columnCount;
    }

    public static <T> GroupedRows<T> define(int columnCount) {
        return new GroupedRows<>(columnCount);
    }

    /** Registers an aggregate computed for every group and for the grand total. */
    public <R> Aggregate<R> aggregate(Collector<? super T, ?, R> collector) {
        Objects.requireNonNull(collector, "collector");
        // The handle's index is the collector's position in the list, e.g. the first registered
        // aggregate gets 0.
        aggregates.add((Collector<? super T, Object, Object>) collector);
        return new Aggregate<>(this, aggregates.size() - 1);
    }

    public <K extends Comparable<? super K>> GroupedRows<T> groupBy(
            Function<? super T, ? extends K> key) {
        // The default header is one text, String.valueOf(key), which cells() turns into one cell
        // spanning every column.
        return groupBy(key, Comparator.naturalOrder(), k -> List.of(String.valueOf(k)));
    }

    public <K extends Comparable<? super K>> GroupedRows<T> groupBy(
            Function<? super T, ? extends K> key, Function<? super K, List<String>> header) {
        return groupBy(key, Comparator.naturalOrder(), header);
    }

    public <K> GroupedRows<T> groupBy(Function<? super T, ? extends K> key,
                                      Comparator<? super K> order,
                                      Function<? super K, List<String>> header) {
        levels.add(new Level<>((Function<? super T, Object>) key, (Comparator<Object>) order,
                (Function<Object, List<String>>) header));
        return this;
    }

    public GroupedRows<T> detail(Function<? super T, List<String>> cells) {
        detail = cells;
        return this;
    }

    public GroupedRows<T> footer(BiFunction<Group, Totals, List<String>> cells) {
        footer = cells;
        return this;
    }

    public GroupedRows<T> grandTotal(Function<Totals, List<String>> cells) {
        grandTotal = cells;
        return this;
    }

    /**
     * The returned stream is lazy: nothing is read from source until it is consumed, and closing
     * it closes source. source.iterator() is a terminal operation on source.
     */
    public Stream<TableRow> apply(Stream<T> source) {
        try {
            RowIterator iterator = new RowIterator(source.iterator());
            return StreamSupport.stream(
                    Spliterators.spliteratorUnknownSize(iterator, Spliterator.ORDERED), false)
                    .onClose(source::close);
        } catch (RuntimeException | Error failure) {
            closeQuietly(source, failure);
            throw failure;
        }
    }

    private static void closeQuietly(Stream<?> source, Throwable failure) {
        try {
            source.close();
        } catch (RuntimeException closeFailure) {
            failure.addSuppressed(closeFailure);
        }
    }

    /** Type-preserving handle returned by {@link #aggregate(Collector)}. */
    public static final class Aggregate<R> {
        /**
         * get() compares this against the Accumulation's owner to reject handles from another
         * definition.
         */
        private final GroupedRows<?> owner;
        private final int index;

        private Aggregate(GroupedRows<?> owner, int index) {
            this.owner = owner;
            this.index = index;
        }
    }

    /** Aggregate results for one group or the grand total. */
    public interface Totals {
        <R> R get(Aggregate<R> aggregate);

        long count();
    }

    /** Metadata for a group footer only. Group headers do not receive {@link Totals}. */
    public record Group(int level, Object key, List<String> path) {
    }

    private record Level<T>(Function<? super T, Object> key,
                            Comparator<Object> order,
                            Function<Object, List<String>> header) {
    }

    /**
     * One Accumulation exists for each open group and one for the grand total. accept() folds an
     * item into each collector's mutable container. finish() applies the finishers into results,
     * which get() reads from, so get() is only meaningful after finish().
     */
    private final class Accumulation implements Totals {

        /**
         * Sized from the aggregates registered when this object is created.
         */
        private final Object[] states = new Object[aggregates.size()];
        private Object[] results;
        private long count;

        Accumulation() {
            for (int i = 0; i < states.length; i++) {
                states[i] = aggregates.get(i).supplier().get();
            }
        }

        void accept(T item) {
            for (int i = 0; i < states.length; i++) {
                aggregates.get(i).accumulator().accept(states[i], item);
            }
            count++;
        }

        Totals finish() {
            results = new Object[states.length];
            for (int i = 0; i < states.length; i++) {
                results[i] = aggregates.get(i).finisher().apply(states[i]);
            }
            return this;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <R> R get(Aggregate<R> aggregate) {
            if (aggregate.owner != GroupedRows.this) {
                throw new IllegalArgumentException(
                        "Aggregate belongs to another GroupedRows definition");
            }
            // The cast matches the R that aggregate() returned for this index.
            return (R) results[aggregate.index];
        }

        @Override
        public long count() {
            return count;
        }
    }

    private final class RowIterator implements Iterator<TableRow> {

        private final Iterator<T> source;
        /**
         * Rows built but not yet returned by next().
         */
        private final ArrayDeque<TableRow> pending = new ArrayDeque<>();
        /**
         * keys holds the current key of each level, path holds their string forms for the open
         * levels, and open holds the level accumulations from outermost (index 0) to innermost.
         */
        private final Object[] keys = new Object[levels.size()];
        private final List<String> path = new ArrayList<>();
        private final List<Accumulation> open = new ArrayList<>();
        private final Accumulation total = new Accumulation();
        private boolean started;
        private boolean finished;

        RowIterator(Iterator<T> source) {
            this.source = source;
        }

        @Override
        public boolean hasNext() {
            // The loop keeps pulling items until at least one row is queued, since an item with no
            // level change and no detail function queues nothing.
            while (pending.isEmpty() && !finished) {
                if (source.hasNext()) {
                    process(source.next());
                } else {
                    // Closes every open group. With empty input nothing is open, so no footers are
                    // queued, but a grand total is still produced with count 0.
                    closeFrom(0);
                    if (grandTotal != null) {
                        // The grand total row has an empty group path.
                        pending.add(TableRow.of(RowRole.TOTAL, List.of(),
                                cells(grandTotal.apply(total.finish()))));
                    }
                    finished = true;
                }
            }
            return !pending.isEmpty();
        }

        @Override
        public TableRow next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            return pending.poll();
        }

        private void process(T item) {
            Object[] next = new Object[levels.size()];
            for (int i = 0; i < levels.size(); i++) {
                next[i] = levels.get(i).key().apply(item);
            }

            if (!started) {
                started = true;
                // The first item has nothing to compare against, so it opens every level.
                openFrom(0, next);
            } else {
                // Example with levels region and city: after (North, Aarhus), (North, Berlin)
                // gives 1 and reopens only the city; (South, Aarhus) gives 0 and reopens both;
                // equal keys give levels.size() and change nothing. With no levels the result is
                // always 0, which equals the size, so no groups are ever opened.
                int changed = firstChangedLevel(next);
                if (changed < levels.size()) {
                    closeFrom(changed);
                    openFrom(changed, next);
                }
            }

            // Groups are switched before the accumulations are fed, so the item counts toward its
            // new groups.
            total.accept(item);
            for (Accumulation accumulation : open) {
                accumulation.accept(item);
            }
            if (detail != null) {
                pending.add(new TableRow(GroupedRows.this.cells(detail.apply(item)),
                        RowRole.DETAIL, path, false, true));
            }
        }

        private int firstChangedLevel(Object[] next) {
            for (int i = 0; i < levels.size(); i++) {
                // The first level that increased decides the result; lower levels are not compared
                // after that, so (North, Zurich) followed by (South, Aarhus) is accepted. A
                // decrease at a level whose outer keys are unchanged throws.
                int order = levels.get(i).order().compare(next[i], keys[i]);
                if (order < 0) {
                    throw new IllegalStateException("Input is not sorted by group level "
                            + i + ": key '" + next[i] + "' follows '" + keys[i] + "'");
                }
                if (order > 0) {
                    return i;
                }
            }
            return levels.size();
        }

        /**
         * Headers are queued outermost first, each with a snapshot of the path that includes its
         * own key.
         */
        private void openFrom(int from, Object[] next) {
            for (int i = from; i < levels.size(); i++) {
                keys[i] = next[i];
                path.add(String.valueOf(keys[i]));
                open.add(new Accumulation());
                List<Cell> header = cells(levels.get(i).header().apply(keys[i]));
                pending.add(TableRow.of(RowRole.GROUP_HEADER, List.copyOf(path), header));
            }
        }

        /**
         * Closes from the innermost level outward. The level's index is i, because the last
         * element of open is the deepest level. The footer's path is copied before this level's
         * key is removed. finish() runs only when a footer function is set.
         */
        private void closeFrom(int from) {
            for (int i = open.size() - 1; i >= from; i--) {
                Accumulation accumulation = open.removeLast();
                if (footer != null) {
                    List<String> groupPath = List.copyOf(path);
                    Group group = new Group(i, keys[i], groupPath);
                    pending.add(TableRow.of(RowRole.GROUP_FOOTER, groupPath,
                            cells(footer.apply(group, accumulation.finish()))));
                }
                path.removeLast();
            }
        }
    }

    /**
     * Example with columnCount 4: one text gives one cell spanning 4 columns, four texts give four
     * cells, and two texts throw.
     */
    private List<Cell> cells(List<String> texts) {
        if (texts.size() == 1) {
            return List.of(Cell.of(texts.getFirst()).withColSpan(columnCount));
        }
        if (texts.size() != columnCount) {
            throw new IllegalArgumentException("Expected 1 or " + columnCount + " cells, got " + texts.size());
        }
        return texts.stream().map(Cell::of).toList();
    }
}
