/*
 * Holds one logical operator and an unmodifiable copy of its child nodes; subclasses fix the
 * operator and can build the list with concat, which keeps order.
 */
package io.ixlatra.appfuse.search;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A group of nodes joined by one logical operator.
 */
public abstract class LogicalNode implements Node {
    private final LogicalOperator operator;
    private final List<Node> children;

    protected LogicalNode(LogicalOperator operator, List<Node> children) {
        this.operator = operator;
        // List.copyOf rejects null children and keeps the node unaffected by later changes to the
        // caller's list.
        this.children = List.copyOf(children);
    }

    protected static List<Node> concat(List<Node> first, List<Node> more) {
        List<Node> all = new ArrayList<>(first);
        all.addAll(more);
        return all;
    }

    public LogicalOperator operator() {
        return operator;
    }

    public List<Node> children() {
        return children;
    }

    @Override
    public boolean equals(Object o) {
        // Equality needs the same concrete class and the same children in the same order.
        return o instanceof LogicalNode other && getClass() == other.getClass() && children.equals(other.children);
    }

    @Override
    public int hashCode() {
        return Objects.hash(operator, children);
    }

    @Override
    public String toString() {
        return operator + children.toString();
    }
}
