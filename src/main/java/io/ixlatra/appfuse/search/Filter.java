package io.ixlatra.appfuse.search;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

/**
 * Fluent query predicate composer.
 *
 * <p>Use the static factory methods to build individual conditions
 * ({@code Filter.eq("name", "Alice")}, {@code Filter.gt("age", 18)}, etc.)
 * and combine them with {@link #and(Filter...)} and {@link #or(Filter...)}
 * to form compound predicates.
 *
 * <p>Example:
 * <pre>{@code
 * Filter filter = Filter.eq("status", "ACTIVE").and(
 *     Filter.gt("age", 18).or(
 *         Filter.eq("verified", true)
 *     )
 * );
 * }</pre>
 *
 * <p>Argument semantics differ by comparison operator:
 * <ul>
 *   <li>{@code EQ}/{@code NEQ} accept a single operand.</li>
 *   <li>{@code >}/{@code >=}/{@code <}/{@code <=} accept a single operand.</li>
 *   <li>{@code BETWEEN} accepts two operands — start and end.</li>
 *   <li>String comparisons support wildcard matching via {@code *} (like {@code %} in SQL).</li>
 *   <li>{@code NULL} is supported ({@code IS} / {@code IS_NOT}).</li>
 *   <li>Collection comparisons ({@link #in}, {@link #notIn}, {@link #has}) accept
 *       either a {@link java.util.Collection} or an array.</li>
 * </ul>
 *
 * @see ComparisonOperator
 * @see LogicalOperator
 */
public record Filter(Node node) {

    /**
     * Construct a Filter of a single condition
     *
     * @param selector: The name of attribute/property
     * @param operator: the comparison operator
     * @param expectation: the operand of operator
     */
    public Filter(String selector, ComparisonOperator operator, Object expectation) {
        // Builds the node directly, so unlike of() a null or empty operand is not dropped here.
        // BETWEEN requires an Object[] operand.
        this(createNodeFrom(selector, operator, expectation));
    }

    /**
     * Construct a Filter containing zero condition
     */
    public Filter() {
        this(new EmptyNode());
    }

    /**
     * Create an empty filter
     * @return an empty filter
     */
    public static Filter empty() {
        return new Filter();
    }

    /**
     * Create a Filter of a single condition
     *
     * @param selector: The name of attribute/property
     * @param operator: the comparison operator
     * @param expectation: the operand of operator
     * @return an empty filter if the operand is null or empty (except for IS / IS_NOT),
     *         otherwise a filter of the condition
     */
    public static Filter of(String selector, ComparisonOperator operator, Object expectation) {
        // IS and IS_NOT keep a null operand because null is what they test, as in
        // isNull(selector). For every other operator, these operands give an empty filter that
        // and() and or() later drop: null, "", a zero-length array, or an empty collection.
        if(!ComparisonOperator.IS.equals(operator) && !ComparisonOperator.IS_NOT.equals(operator)) {
            if(expectation == null) {
                return empty();
            }

            if(expectation instanceof String string && string.isEmpty()) {
                return empty();
            }

            // Array.getLength works for primitive arrays too, so an empty int[] is dropped as
            // well. expectation is known to be non-null here.
            if(expectation.getClass().isArray() && Array.getLength(expectation) == 0) {
                return empty();
            }

            if(expectation instanceof Collection<?> c && c.isEmpty()) {
                return empty();
            }
        }

        return new Filter(selector, operator, expectation);
    }

    /**
     * Create a filter for equality comparison.
     *
     * @param selector the attribute/property name
     * @param expectation the value to compare against; {@code null} produces an empty filter
     * @return a filter of equality condition
     */
    public static Filter eq(String selector, Object expectation) {
        return Filter.of(selector, ComparisonOperator.EQUAL, expectation);
    }

    /**
     * Create a filter for not equality comparison.
     *
     * @param selector the attribute/property name
     * @param expectation the value to compare against
     * @return a filter of not equality condition
     */
    public static Filter neq(String selector, Object expectation) {
        return Filter.of(selector, ComparisonOperator.NOT_EQUAL, expectation);
    }

    /**
     * Create a string filter for contains comparison.
     *
     * @param selector the string attribute/property name
     * @param expectation the value to wrap with wildcard search syntax
     * @param nullable specifies whether to check null value
     * @return an empty Filter if expectation is null and not nullable, otherwise a filter contains condition
     */
    public static Filter like(String selector, CharSequence expectation, boolean nullable) {
        // With nullable, the operator is IS instead of EQUAL, so a null expectation survives of()
        // as an IS-null condition rather than an empty filter.
        if(nullable) {
            return Filter.of(selector, ComparisonOperator.IS,
                    expectation == null ? null : String.format("*%s*", expectation));
        }

        // "ali" becomes "*ali*". An empty expectation becomes "**", which is not empty and so is
        // not dropped.
        return Filter.of(selector, ComparisonOperator.EQUAL,
                expectation == null ? null : String.format("*%s*", expectation));
    }

    /**
     * Create a string filter for contains comparison.
     *
     * @param selector the string attribute/property name
     * @param expectation the value to wrap with wildcard syntax
     * @return an empty Filter if expectation is null, otherwise a filter contains condition
     */
    public static Filter like(String selector, CharSequence expectation) {
        return like(selector, expectation, false);
    }

    /**
     * Create a string filter for starts-with comparison.
     *
     * @param selector the string attribute/property name
     * @param expectation the prefix to match
     * @return an empty Filter if expectation is null, otherwise a filter starts-with condition
     */
    public static Filter startsWith(String selector, CharSequence expectation) {
        // "ab" becomes "ab*". A null expectation stays null, so of() returns an empty filter.
        return Filter.of(selector, ComparisonOperator.EQUAL, expectation == null ? null : String.format("%s*", expectation));
    }

    /**
     * Create a filter for greater-than-or-equal-to comparison.
     *
     * @param selector the attribute/property name
     * @param expectation the value to compare against
     * @return a filter of greater-than-or-equal-to condition
     */
    public static Filter ge(String selector, Object expectation) {
        return Filter.of(selector, ComparisonOperator.GREATER_THAN_OR_EQUAL, expectation);
    }

    /**
     * Create a filter for greater-than comparison.
     *
     * @param selector the attribute/property name
     * @param expectation the value to compare against
     * @return a filter of greater-than condition
     */
    public static Filter gt(String selector, Object expectation) {
        return Filter.of(selector, ComparisonOperator.GREATER_THAN, expectation);
    }

    /**
     * Create a filter for less-than comparison.
     *
     * @param selector the attribute/property name
     * @param expectation the value to compare against
     * @return a filter of less-than condition
     */
    public static Filter lt(String selector, Object expectation) {
        return Filter.of(selector, ComparisonOperator.LESS_THAN, expectation);
    }

    /**
     * Create a filter for less-than-or-equal-to comparison.
     *
     * @param selector the attribute/property name
     * @param expectation the value to compare against
     * @return a filter of less-than-or-equal-to condition
     */
    public static Filter le(String selector, Object expectation) {
        return Filter.of(selector, ComparisonOperator.LESS_THAN_OR_EQUAL, expectation);
    }

    /**
     * Create a filter for membership comparison.
     *
     * @param selector the attribute/property name
     * @param expectation a collection or array of values to compare against
     * @return a filter of membership condition
     */
    public static Filter in(String selector, Object expectation) {
        return Filter.of(selector, ComparisonOperator.IN, expectation);
    }

    /**
     * Create a filter for non-membership comparison.
     *
     * @param selector the attribute/property name
     * @param expectation a collection or array of values to compare against
     * @return a filter of non-membership condition
     */
    public static Filter notIn(String selector, Object expectation) {
        return Filter.of(selector, ComparisonOperator.NOT_IN, expectation);
    }

    /**
     * Create a collection filter for value membership comparison.
     *
     * @param selector the collection attribute/property name
     * @param expectation the value that should be present in the collection
     * @return a filter of value membership condition
     */
    public static Filter has(String selector, Object expectation) {
        return Filter.of(selector, ComparisonOperator.HAS, expectation);
    }

    /**
     * Create a filter for between comparison.
     * Expectation has an array, only
     *      value[0] is present: the comparison is like selector > value[0]
     *      value[0] is null and value[1] is present: the comparison is like selector < value[1]
     * @param selector the attribute/property name
     * @param expectation the value array to compare against
     * @return a filter of between condition
     */
    public static Filter between(String selector, Object[] expectation) {
        // of() only drops a zero-length array. A {null, null} array still yields an empty filter,
        // because createNodeFrom adds neither bound.
        return Filter.of(selector, ComparisonOperator.BETWEEN, expectation);
    }

    /**
     * Create a filter for between comparison.
     *
     * @param selector the attribute/property name
     * @param start lower-bound value exclusive for the range
     * @param end upper-bound value exclusive for the range
     * @return a filter of between condition
     */
    public static Filter between(String selector, Object start, Object end) {
        // Both bounds are exclusive because createNodeFrom uses gt and lt.
        return between(selector, new Object[] {start, end});
    }

    /**
     * Create a filter for null comparison.
     *
     * @param selector the attribute/property name
     * @param expectation the value to compare against (typically {@code null} or a pattern)
     * @return a filter of "is" condition
     */
    public static Filter is(String selector, Object expectation) {
        return Filter.of(selector, ComparisonOperator.IS, expectation);
    }

    /**
     * Create a filter for null comparison.
     *
     * @param selector the attribute/property name
     * @param expectation the value to compare against (typically {@code null} or a pattern)
     * @return a filter of "is not" condition
     */
    public static Filter isNot(String selector, Object expectation) {
        return Filter.of(selector, ComparisonOperator.IS_NOT, expectation);
    }

    /**
     * Create a filter for null comparison.
     *
     * @param selector the attribute/property name
     * @return a filter of "is null" condition
     */
    public static Filter isNull(String selector) {
        return Filter.of(selector, ComparisonOperator.IS, null);
    }

    /**
     * Create a filter for null comparison.
     *
     * @param selector the attribute/property name
     * @return a filter of "is not null" condition
     */
    public static Filter isNotNull(String selector) {
        return Filter.of(selector, ComparisonOperator.IS_NOT, null);
    }

    /**
     * BETWEEN is expanded into an AND of gt and lt. For example, between("age", 18, 65) becomes
     * age > 18 AND age < 65. Every other operator becomes a single ComparisonNode.
     */
    private static Node createNodeFrom(String selector, ComparisonOperator operator, Object expectation) {
        if(operator.equals(ComparisonOperator.BETWEEN)) {
            // The operand must be a non-empty Object[]; anything else throws here or on args[0].
            Object[] args = (Object[]) expectation;
            Filter start = Filter.empty();
            Filter end = Filter.empty();
            if(args[0] != null) {
                start = Filter.gt(selector, args[0]);
            }

            // A one-element array is accepted and sets only the lower bound.
            if(args.length > 1 && args[1] != null) {
                end = Filter.lt(selector, args[1]);
            }

            // With no bounds the result is an EmptyNode. With one bound it is an AndNode with a
            // single child.
            return Filter.empty().and(start, end).node();
        }

        return new ComparisonNode(operator, selector, expectation);
    }

    /**
     * @return true if this filter has no effective conditions.
     */
    public boolean isEmpty() {
        // Emptiness depends only on the node type. and() and or() never produce a group without
        // children.
        return node instanceof EmptyNode;

    }

    /**
     * @return true if this filter has at least one effective condition.
     */
    public boolean isNotEmpty() {
        return !isEmpty();
    }


    /**
     * Combine this filter with the given filters using {@link LogicalOperator#AND}.
     *
     * <p>Empty filters are ignored. If this filter and all candidates are empty,
     * the result is also empty.
     *
     * @param filters additional filters to AND with this filter
     * @return a new filter representing the combined conditions
     */
    public Filter and(Filter... filters) {
        return and(Arrays.asList(filters));
    }

    /**
     * Empty operands are skipped. If this filter is already an AND group, its children are passed
     * along with the new nodes, so chained calls extend one group instead of nesting. For example,
     * a.and(b).and(c) holds a, b and c together. An operand that is itself an AND group is kept as
     * one child.
     */
    public Filter and(List<Filter> filters) {
        List<Node> nodes = filters.stream()
            .filter(Filter::isNotEmpty)
            .map(Filter::node)
            .toList();

        Node node;
        if(this.node() instanceof EmptyNode) {
            // Even a single operand is wrapped in an AndNode when this filter is empty.
            node = nodes.isEmpty() ? new EmptyNode() : new AndNode(nodes);
        } else if(this.node() instanceof AndNode andNode) {
            node = new AndNode(andNode.children(), nodes);
        } else {
            node = new AndNode(this.node(), nodes);
        }

        return new Filter(node);
    }

    /**
     * Uses the constructor, not of(), so a null or empty expectation still adds a condition.
     */
    public Filter and(String selector, ComparisonOperator operator, Object expectation) {
        return and(new Filter(selector, operator, expectation));
    }

    /**
     * Combine this filter with the given filters using {@link LogicalOperator#OR}.
     *
     * <p>Empty filters are ignored. If this filter and all candidates are empty,
     * the result is also empty.
     *
     * @param filters additional filters to OR with this filter
     * @return a new filter representing the combined conditions
     */
    public Filter or(Filter... filters) {
        return or(Arrays.asList(filters));
    }

    /**
     * Mirrors and(): empty operands are skipped, and an existing OR group is extended rather than
     * nested.
     */
    public Filter or(List<Filter> filters) {
        List<Node> nodes = filters.stream()
            .filter(Filter::isNotEmpty)
            .map(Filter::node)
            .toList();

        Node node;
        if(this.node() instanceof EmptyNode) {
            node = nodes.isEmpty() ? new EmptyNode() : new OrNode(nodes);
        } else if(this.node() instanceof OrNode orNode) {
            node = new OrNode(orNode.children(), nodes);
        } else {
            node = new OrNode(this.node(), nodes);
        }

        return new Filter(node);
    }

    /**
     * Uses the constructor, not of(), so a null or empty expectation still adds a condition.
     */
    public Filter or(String selector, ComparisonOperator operator, Object expectation) {
        return or(new Filter(selector, operator, expectation));
    }

    /**
     * Rewrite condition leaves while keeping the logical AND/OR tree shape stable.
     *
     * <p>The mapper may return {@link ComparisonNode} for adapted attributes or another group
     * for leaves that cannot be represented as a single condition.
     *
     * @param fn leaf-node rewrite callback
     * @return a new filter with the rewritten tree
     */
    public Filter map(Function<ComparisonNode, Node> fn) {
        // Only ComparisonNode leaves reach fn. AND and OR groups are rebuilt around the mapped
        // children.
        Node node = map(this.node, fn);
        return new Filter(node);
    }

    private Node map(Node node, Function<ComparisonNode, Node> fn) {
        return switch (node) {
            case LogicalNode logicalNode ->  map(logicalNode, fn);
            case ComparisonNode comparisonNode -> map(comparisonNode, fn);
            // EmptyNode and any other node type pass through unchanged.
            default -> node;
        };
    }

    private Node map(ComparisonNode comparisonNode, Function<ComparisonNode, Node> fn) {
        return fn.apply(comparisonNode);
    }

    private Node map(LogicalNode logicalNode, Function<ComparisonNode, Node> fn) {
        List<Node> nodes = logicalNode.children().stream()
                .map(node -> this.map(node, fn))
                .toList();

        // Only AndNode and OrNode are rebuilt. Any other LogicalNode is returned as it was, with
        // its leaves not rewritten.
        if(logicalNode instanceof AndNode) {
            return new AndNode(nodes);
        } else if(logicalNode instanceof OrNode) {
            return new OrNode(nodes);
        } else {
            return logicalNode;
        }
    }


    /**
     * Non-null only when the whole filter is a single condition. Groups and empty filters give
     * null.
     */
    public String selector() {
        if(this.node instanceof ComparisonNode) {
            return ((ComparisonNode) this.node).selector();
        }

        if(this.node instanceof ComparisonNode) {
            return null;
        }

        return null;
    }

    public Object expectation() {
        if(this.node instanceof ComparisonNode) {
            return ((ComparisonNode) this.node).expectation();
        }

        if(this.node instanceof ComparisonNode) {
            return null;
        }

        return null;
    }

    /**
     * Gives the group's operator for a logical node, the comparison operator for a leaf, and null
     * for an empty filter.
     */
    public Object operator() {
        if(this.node instanceof LogicalNode) {
            return ((LogicalNode) this.node).operator();
        }

        if(this.node instanceof ComparisonNode comparisonNode) {
            return comparisonNode.operator();
        }

        return null;
    }

    /**
     * Each child node is wrapped in a new Filter. Leaves and empty filters give a new, mutable,
     * empty list.
     */
    public List<Filter> children() {
        if(this.node instanceof LogicalNode) {
            return ((LogicalNode) this.node).children().stream()
                    .map(Filter::new)
                    .toList();
        }

        if(this.node instanceof ComparisonNode) {
            return new ArrayList<>();
        }

        return new ArrayList<>();
    }
}
