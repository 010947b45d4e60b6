package io.ixlatra.appfuse.search;

/**
 * The comparison of a single condition: attribute, operator and operand.
 */
public enum ComparisonOperator {
    EQUAL,
    NOT_EQUAL,
    GREATER_THAN,
    GREATER_THAN_OR_EQUAL,
    LESS_THAN,
    LESS_THAN_OR_EQUAL,
    IN,
    NOT_IN,
    /** The operand is a member of a collection-valued attribute. */
    HAS,
    /** Expanded by Filter into a greater-than and a less-than condition. */
    BETWEEN,
    IS,
    IS_NOT
}
