/*
 * Turns a Filter's tree of comparison and logical nodes into one JPA Criteria Predicate over a
 * root entity. A caller sets the root with from and the filter with where, then calls build, which
 * walks the tree recursively. For each comparison node, the dotted selector is resolved to a Path,
 * reusing the root's existing joins where a segment matches a join alias or attribute name. The
 * raw value is converted to the attribute's Java type, and the operator is mapped to a
 * CriteriaBuilder call. Logical nodes combine their children's predicates with or/and.
 */
package io.ixlatra.appfuse.jpa;

import io.ixlatra.appfuse.converter.Converters;
import io.ixlatra.appfuse.search.ComparisonNode;
import io.ixlatra.appfuse.search.ComparisonOperator;
import io.ixlatra.appfuse.search.Filter;
import io.ixlatra.appfuse.search.LogicalNode;
import io.ixlatra.appfuse.search.LogicalOperator;
import io.ixlatra.appfuse.search.Node;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.From;
import jakarta.persistence.criteria.Join;
import jakarta.persistence.criteria.Path;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Paths, Classes and Comparables are used raw here because each attribute's type is only known at
 * run time; the annotation silences the resulting warnings.
 */
@SuppressWarnings("rawtypes")
public class PredicateBuilder<T> {
    private final CriteriaBuilder criteriaBuilder;
    /**
     * Null until from is called; toPath starts every selector here, so building a comparison node
     * without a root fails with a NullPointerException on the first segment.
     */
    private Root<T> root;
    private Filter filter = Filter.empty();
    
    private final Converters converters = new Converters();
    
    public PredicateBuilder(CriteriaBuilder criteriaBuilder) {
        this.criteriaBuilder = criteriaBuilder;
    }

    public static <T> PredicateBuilder<T> of(CriteriaBuilder criteriaBuilder) {
        return new PredicateBuilder<>(criteriaBuilder);
    }

    /**
     * isEqual picks the positive or the negated call. A String holding * becomes a LIKE pattern
     * with each * turned into %, so "jo*n" matches "john" and "joan". Any other String, and any
     * non-null value, uses equal or notEqual. Null maps to IS NULL or IS NOT NULL, because an SQL
     * equality test against null never matches.
     */
    private Predicate buildEquality(Path property, Object expectation, boolean isEqual) {

        if (expectation instanceof String text) {

            // Only * is translated; a % or _ already in the text passes through and also acts as a
            // LIKE wildcard.
            if (text.contains("*")) {
                return isEqual
                        ? criteriaBuilder.like(property, text.replace('*', '%'))
                        : criteriaBuilder.notLike(property, text.replace('*', '%'));
            }

            return isEqual
                    ? criteriaBuilder.equal(property, text)
                    : criteriaBuilder.notEqual(property, text);
        }

        if (expectation == null) {
            return isEqual
                    ? criteriaBuilder.isNull(property)
                    : criteriaBuilder.isNotNull(property);
        }

        return isEqual
                ? criteriaBuilder.equal(property, expectation)
                : criteriaBuilder.notEqual(property, expectation);
    }

    /**
     * Handles range operators only; any other operator throws. Null is rejected because ordering
     * against null is undefined. A Comparable value, such as a converted number or date, is bound
     * with its own type; anything else is compared through its toString text.
     */
    private Predicate buildComparison(Path property, Object expectation, ComparisonOperator operator) {

        if (expectation == null) {
            throw new IllegalArgumentException("Comparison operators (>, >=, <, <=) cannot be applied to null values. "
                    + "Use IS or IS_NOT for null checks.");
        }

        // If expection is already Comparable (e.g., LocalDate), compare directly
        if (expectation instanceof java.lang.Comparable<?> comparable) {
            // The raw cast is needed because a Comparable<?> wildcard does not meet the Y extends
            // Comparable<? super Y> bound of the CriteriaBuilder range methods.
            return switch (operator) {
                case GREATER_THAN -> criteriaBuilder.greaterThan(property, (java.lang.Comparable) comparable);
                case GREATER_THAN_OR_EQUAL ->
                    criteriaBuilder.greaterThanOrEqualTo(property, (java.lang.Comparable) comparable);
                case LESS_THAN -> criteriaBuilder.lessThan(property, (java.lang.Comparable) comparable);
                case LESS_THAN_OR_EQUAL -> criteriaBuilder.lessThanOrEqualTo(property, (java.lang.Comparable) comparable);
                default -> throw new IllegalArgumentException("Unsupported operator: " + operator);
            };
        }

        // For non-Comparable expections, use string comparison
        String strValue = expectation.toString();
        // Text comparison orders by characters, not by value: "10" is less than "9" because '1'
        // sorts before '9'.
        return switch (operator) {
            case GREATER_THAN -> criteriaBuilder.greaterThan(property, strValue);
            case GREATER_THAN_OR_EQUAL -> criteriaBuilder.greaterThanOrEqualTo(property, strValue);
            case LESS_THAN -> criteriaBuilder.lessThan(property, strValue);
            case LESS_THAN_OR_EQUAL -> criteriaBuilder.lessThanOrEqualTo(property, strValue);
            default -> throw new IllegalArgumentException("Unsupported operator: " + operator);
        };
    }

    // ---------------------------------------------------------------------
    // MAIN ENTRY
    // ---------------------------------------------------------------------
    public Predicate build(Path property, ComparisonOperator operator, Object value) {

        // The raw value is converted to the attribute's Java type before any operator sees it; for
        // HAS that is the element type of the collection attribute. Arrays and collections are
        // converted element by element, and null stays null.
        Class type = operator == ComparisonOperator.HAS
                ? property.getModel().getBindableJavaType()
                : property.getJavaType();
        Object expection = convert(value, type);

        return switch (operator) {

            case GREATER_THAN ->
                buildComparison(property, expection, ComparisonOperator.GREATER_THAN);
            case GREATER_THAN_OR_EQUAL -> buildComparison(property, expection,
                    ComparisonOperator.GREATER_THAN_OR_EQUAL);
            case LESS_THAN -> buildComparison(property, expection, ComparisonOperator.LESS_THAN);
            case LESS_THAN_OR_EQUAL ->
                buildComparison(property, expection, ComparisonOperator.LESS_THAN_OR_EQUAL);

            // IS and EQUAL share one path, so EQUAL with a null value also becomes IS NULL, and IS
            // with a value behaves like EQUAL; IS_NOT and NOT_EQUAL mirror this.
            case IS, EQUAL -> buildEquality(property, expection, true);
            case IS_NOT, NOT_EQUAL -> buildEquality(property, expection, false);

            case IN -> createInClause(criteriaBuilder, property, expection, type);
            // Negating IN follows SQL three-valued logic, so rows whose attribute is NULL match
            // neither IN nor NOT_IN.
            case NOT_IN -> criteriaBuilder.not(createInClause(criteriaBuilder, property, expection, type));

            case HAS -> {
                if (expection == null) {
                    throw new IllegalArgumentException("HAS operator cannot be applied to null value");
                }
                // The conversion above used the collection's element type (getBindableJavaType)
                // rather than the collection type, so isMember tests the converted value as one
                // element of the collection attribute.
                yield criteriaBuilder.isMember(expection, property);
            }

            default -> throw new IllegalArgumentException("Unsupported comparison operator: " + operator);
        };
    }

    // ---------------------------------------------------------------------
    // BUILDER CHAIN
    // ---------------------------------------------------------------------
    public PredicateBuilder<T> from(Root<T> root) {
        this.root = root;
        return this;
    }

    public PredicateBuilder<T> where(Filter filter) {
        this.filter = filter == null ? Filter.empty() : filter;
        return this;
    }

    /**
     * Returns null when the filter's node is null or is neither a ComparisonNode nor a
     * LogicalNode; callers such as TupleQueryBuilder test for null before applying it.
     */
    public Predicate build() {
        return toPredicate(filter.node());
    }

    // ---------------------------------------------------------------------
    // AST TRANSFORMATION
    // ---------------------------------------------------------------------
    private Predicate toPredicate(Node node) {
        return switch (node) {
            case ComparisonNode comparisonNode ->
                toPredicate(comparisonNode);
            case LogicalNode logicalNode ->
                toPredicate(logicalNode);
            case null, default ->
                null;
        };
    }

    private Predicate toPredicate(ComparisonNode node) {
        String selector = node.selector();
        ComparisonOperator operator = node.operator();
        Path property = toPath(selector);
        Object expection = node.expectation();
        return build(property, operator, expection);
    }

    /**
     * values is the output of convert: a List or Set for arrays and collections, or a single
     * object otherwise, which is wrapped as a one-element list. Null and empty inputs are
     * rejected, since IN with no values is not valid SQL. For selector id and value [1, 2] the
     * result is id IN (1, 2).
     */
    private <U> CriteriaBuilder.In<U> createInClause(
            CriteriaBuilder criteriaBuilder,
            Path<U> property,
            Object values,
            Class<U> type
    ) {

        if (values == null) {
            throw new IllegalArgumentException("IN/NOT_IN operator requires non-null value");
        }

        Collection<?> collection = (values instanceof Collection<?> col)
                ? col
                : List.of(values);

        if (collection.isEmpty()) {
            throw new IllegalArgumentException("IN/NOT_IN operator requires non-empty collection");
        }

        CriteriaBuilder.In<U> inClause = criteriaBuilder.in(property);

        for (Object value : collection) {
            // Class.cast throws ClassCastException when a converted element is not an instance of
            // the attribute type, so conversion must produce exactly that type.
            inClause.value(type.cast(value));
        }

        return inClause;
    }

    /**
     * Splits the selector on dots and resolves each segment from the previous Path. For example,
     * "customer.address.city" resolves customer from the root, address from that, then city. An
     * unknown segment makes get throw IllegalArgumentException.
     */
    private Path<?> toPath(String field) {

        String[] tokens = field.split("\\.");
        Path<?> root = this.root;

        for (String token : tokens) {
            root = getPath(root, token);
        }

        return root;
    }

    // Resolve an attribute if it exists as a join,
    // alias, otherwise fallback to entity attribute.
    private Path<?> getPath(Path<?> parent, String name) {

        Path<?> found = null;

        if (parent instanceof From<?, ?> from) {

            for (Join<?, ?> join : from.getJoins()) {
                String alias = join.getAlias();
                String attribute = join.getAttribute().getName();

                // The first join in getJoins order whose alias or attribute name matches wins.
                // Reusing it makes the predicate apply to the rows that join already contributes,
                // and lets a selector name a join alias, which get cannot resolve.
                if (
                        (alias != null && alias.equals(name))
                        || (attribute != null && attribute.equals(name))
                ) {
                    found = join;
                    break;
                }
            }
        }

        if (found == null) {
            found = parent.get(name);
        }

        return found;
    }

    /**
     * Each child is converted recursively, so logical nodes nest to any depth. OR produces a
     * disjunction and every other operator a conjunction; with no children, JPA gives true for and
     * and false for or.
     */
    private Predicate toPredicate(LogicalNode node) {

        LogicalOperator operator = node.operator();

        Predicate[] predicates = node.children()
                .stream()
                .map(this::toPredicate)
                .toArray(Predicate[]::new);

        if (operator.equals(LogicalOperator.OR)) {
            return criteriaBuilder.or(predicates);
        }

        return criteriaBuilder.and(predicates);
    }

    private Object convert(Object value, Class type) {
        
        if (value == null) return null;

        // 1. Unified Array Handler
        if (value.getClass().isArray()) {
            return convertArray(value, type);
        }

        // 2. Collections (Set / List)
        if (value instanceof Set<?> set) {
            // A Set stays a Set, so two elements that convert to equal values collapse into one.
            return set.stream()
                      .map(item -> converters.convert(item, type))
                      .collect(Collectors.toSet());
        }

        // A List keeps order and duplicates, and toList makes it unmodifiable; any other
        // Collection kind falls through and is converted as one value.
        if (value instanceof List<?> list) {
            return list.stream()
                       .map(item -> converters.convert(item, type))
                       .toList();
        }

        return converters.convert(value, type);
    }
    
    /**
     * Dispatches on the array's runtime component type; an empty array yields an empty List, which
     * IN and NOT_IN then reject.
     */
    private List<?> convertArray(Object array, Class type) {
        
        Class<?> componentType = array.getClass().getComponentType();
        
        // 1. Logic for Primitive Arrays (e.g., int[], double[], boolean[])
        // Java cannot cast a primitive array to Object[], so we handle them by type.
        if (componentType.isPrimitive()) {
            return convertPrimitiveArray(array, type);
        }

        // 2. Logic for Object Arrays (e.g., String[], Integer[], LocalDate[])
        return Arrays.stream((Object[]) array)
                     .map(item -> converters.convert(item, type))
                     .toList();
    }

    /**
     * int, long and double arrays are boxed through their primitive streams, and each element is
     * then converted like any object value.
     */
    private List<?> convertPrimitiveArray(Object array, Class type) {
        
        Class<?> componentType = array.getClass().getComponentType();
        
        if (componentType == int.class) return Arrays.stream((int[]) array).boxed().map(item -> converters.convert(item, type)).toList();
        if (componentType == long.class) return Arrays.stream((long[]) array).boxed().map(item -> converters.convert(item, type)).toList();
        if (componentType == double.class) return Arrays.stream((double[]) array).boxed().map(item -> converters.convert(item, type)).toList();
        
        // Float, Boolean, Byte, Short and Char have no primitive streams,
        // so their elements are visited by index.
        if (componentType == float.class) {
            float[] floatArray = (float[]) array;
            return IntStream.range(0, floatArray.length).mapToObj(i -> converters.convert(floatArray[i], type)).toList();
        }
        if (componentType == boolean.class) {
            boolean[] boolArray = (boolean[]) array;
            return IntStream.range(0, boolArray.length).mapToObj(i -> converters.convert(boolArray[i], type)).toList();
        }
        if (componentType == byte.class) {
            byte[] byteArray = (byte[]) array;
            return IntStream.range(0, byteArray.length).mapToObj(i -> converters.convert(byteArray[i], type)).toList();
        }
        if (componentType == short.class) {
            short[] shortArray = (short[]) array;
            return IntStream.range(0, shortArray.length).mapToObj(i -> converters.convert(shortArray[i], type)).toList();
        }
        if (componentType == char.class) {
            char[] charArray = (char[]) array;
            return IntStream.range(0, charArray.length).mapToObj(i -> converters.convert(charArray[i], type)).toList();
        }

        throw new IllegalArgumentException("Unsupported primitive array type: " + componentType);
    }
    
}
