/*
 * Builds an OR node over a child list; the other constructors merge their two inputs with the
 * inherited concat, then delegate to the list constructor.
 */
package io.ixlatra.appfuse.search;

import java.util.List;

/**
 * Children joined by {@link LogicalOperator#OR}.
 */
public final class OrNode extends LogicalNode {

    public OrNode(List<Node> children) {
        super(LogicalOperator.OR, children);
    }

    public OrNode(List<Node> children, List<Node> more) {
        this(concat(children, more));
    }

    public OrNode(Node first, List<Node> more) {
        this(concat(List.of(first), more));
    }
}
