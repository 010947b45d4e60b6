/*
 * Builds an AND group from one child list, or from two lists or a node plus a list joined in
 * order.
 */
package io.ixlatra.appfuse.search;

import java.util.List;

/**
 * Children joined by {@link LogicalOperator#AND}.
 */
public final class AndNode extends LogicalNode {

    public AndNode(List<Node> children) {
        super(LogicalOperator.AND, children);
    }

    public AndNode(List<Node> children, List<Node> more) {
        this(concat(children, more));
    }

    public AndNode(Node first, List<Node> more) {
        this(concat(List.of(first), more));
    }
}
