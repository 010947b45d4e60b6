package io.ixlatra.appfuse.jpa;

import io.ixlatra.appfuse.search.Filter;

import jakarta.persistence.EntityManager;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Expression;
import jakarta.persistence.criteria.From;
import jakarta.persistence.criteria.Join;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Order;
import jakarta.persistence.criteria.Path;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;
import jakarta.persistence.criteria.Selection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.data.domain.Sort;

/**
 * CriteriaQueryBuilder for JPA Criteria API
 * 
 * <h3>Builder Components</h3>
 * <table border="1">
 * <tr><th>Component</th><th>Method</th><th>Description</th></tr>
 * <tr><td>CriteriaBuilder</td><td>of(EntityManager, Class)</td><td>Create builder with value type</td></tr>
 * <tr><td></td><td>of(CriteriaBuilder, Class)</td><td>Create builder with existing CriteriaBuilder (for subqueries)</td></tr>
 * <tr><td>Unbound</td><td>of(EntityManager)</td><td>Create unbound builder (call from() to set entity)</td></tr>
 * <tr><td></td><td>of(CriteriaBuilder)</td><td>Create unbound builder with existing CriteriaBuilder (for subqueries)</td></tr>
 * <tr><td>From</td><td>from(Entity.class)</td><td>Set query root entity (must call for unbound builder)</td></tr>
 * <tr><td>From with Alias</td><td>from(Entity.class, alias)</td><td>Set query root entity with an alias</td></tr>
 * <tr><td>Join</td><td>join(property, alias)</td><td>Inner join with alias (same as property name if omitted)</td></tr>
 * <tr><td></td><td>join(property, JoinType, alias)</td><td>Join with type and alias</td></tr>
 * <tr><td>Distinct</td><td>distinct()</td><td>Apply DISTINCT to query</td></tr>
 * <tr><td>Sort</td><td>orderBy(Sort)</td><td>Apply ORDER BY</td></tr>
 * <tr><td>Count (SQL)</td><td>count()</td><td>Apply COUNT(*) for SQL aggregation</td></tr>
 * <tr><td>Where</td><td>where(Filter)</td><td>Apply filter conditions</td></tr>
 * <tr><td>Build</td><td>build()</td><td>Build CriteriaQuery</td></tr>
 * <tr><td>Build Count</td><td>buildCountQuery()</td><td>Build count query using distinct count or total count</td></tr>
 * </table>
 * 
 * <h3>Basic Usage - Inline Style</h3>
 * <pre>
 * // Bind mode with Projection
 * CriteriaQuery&lt;UserDto&gt; query = CriteriaQueryBuilder.of(em, UserDto.class)
 *     .from(User.class)
 *     .where(filter)
 *     .build();
 * 
 * // Unbound mode
 * CriteriaQuery&lt;User&gt; query = CriteriaQueryBuilder.of(em)
 *     .from(User.class)
 *     .where(filter)
 *     .build();
 * </pre>
 * 
 * <h3>Basic Usage - Stepwise Style</h3>
 * <pre>
 * CriteriaQueryBuilder&lt;UserDto, User&gt; builder = CriteriaQueryBuilder.of(em, UserDto.class);
 * builder.from(User.class);
 * builder.where(filter);
 * CriteriaQuery&lt;UserDto&gt; query = builder.build();
 * </pre>
 * 
 * @param <V> the result type of the query
 * @param <T> the type of the root entity
 */
public class CriteriaQueryBuilder<V, T> {

    private final CriteriaBuilder criteriaBuilder;
    /**
     * This stays null until from() is called. join(), distinct(), orderBy(), count() and build()
     * all dereference it or root.
     */
    private CriteriaQuery<V> criteriaQuery;
    private Root<T> root;
    private final Class<V> valueType;
    private Class<T> entityClass; // Store entityClass for count query
    private boolean isDistinct = false;
    /**
     * This is the root by default and replaced by count(). Every from() call resets it to the
     * root.
     */
    private Selection<? extends V> selection;
    /**
     * This is never null: where() turns null into an empty filter.
     */
    private Filter filter = Filter.empty();

    /**
     * Creates a new CriteriaQueryBuilder with the specified CriteriaBuilder and ValueType
     *
     * @param criteriaBuilder the CriteriaBuilder to use for query construction
     * @param valueType the value type of the query
     */
    public CriteriaQueryBuilder(CriteriaBuilder criteriaBuilder, Class<V> valueType) {
        if (criteriaBuilder == null) {
            throw new IllegalArgumentException("CriteriaBuilder 不能為 null");
        }
        if (valueType == null) {
            throw new IllegalArgumentException("ValueType 不能為 null");
        }
        this.criteriaBuilder = criteriaBuilder;
        this.valueType = valueType;
    }

    /**
     * Creates a new CriteriaQueryBuilder with the specified EntityManager and ValueType
     *
     * @param entityManager the EntityManager to use for query construction
     * @param valueType the value type of the query
     */
    public CriteriaQueryBuilder(EntityManager entityManager, Class<V> valueType) {
        if (entityManager == null) {
            throw new IllegalArgumentException("EntityManager 不能為 null");
        }
        if (valueType == null) {
            throw new IllegalArgumentException("ValueType 不能為 null");
        }
        // The CriteriaBuilder is fetched once. The EntityManager itself is not retained.
        this.criteriaBuilder = entityManager.getCriteriaBuilder();
        this.valueType = valueType;
    }

    /**
     * Creates a new CriteriaQueryBuilder with the specified CriteriaBuilder
     * The query type is inferred from from()
     *
     * @param criteriaBuilder the CriteriaBuilder to use for query construction
     */
    public CriteriaQueryBuilder(CriteriaBuilder criteriaBuilder) {
        if (criteriaBuilder == null) {
            throw new IllegalArgumentException("CriteriaBuilder 不能為 null");
        }
        this.criteriaBuilder = criteriaBuilder;
        this.valueType = null;
    }

    /**
     * Creates a new CriteriaQueryBuilder with the specified EntityManager
     * The query type is inferred from from()
     *
     * @param entityManager the EntityManager to use for query construction
     */
    public CriteriaQueryBuilder(EntityManager entityManager) {
        if (entityManager == null) {
            throw new IllegalArgumentException("EntityManager 不能為 null");
        }
        this.criteriaBuilder = entityManager.getCriteriaBuilder();
        this.valueType = null;
    }

    /**
     * Static factory method for type-safe query building
     *
     * @param entityManager the EntityManager
     * @param valueType the result type
     * @param <V> the result type of the query
     * @param <T> the entity type
     * @return a new CriteriaQueryBuilder instance
     */
    public static <V, T> CriteriaQueryBuilder<V, T> of(EntityManager entityManager, Class<V> valueType) {
        return new CriteriaQueryBuilder<>(entityManager, valueType);
    }

    /**
     * Static factory method for type-safe query building with existing CriteriaBuilder
     * Useful for building subqueries where you need to reuse the same CriteriaBuilder instance
     *
     * @param criteriaBuilder the CriteriaBuilder (from parent query)
     * @param valueType the result type
     * @param <V> the result type of the query
     * @param <T> the entity type
     * @return a new CriteriaQueryBuilder instance
     */
    public static <V, T> CriteriaQueryBuilder<V, T> of(CriteriaBuilder criteriaBuilder, Class<V> valueType) {
        return new CriteriaQueryBuilder<>(criteriaBuilder, valueType);
    }

    /**
     * Static factory method for unbound query building
     * The query will be initialized when from() is called
     * The query type is inferred from from()
     * 
     * @param entityManager the EntityManager
     * @param <V> the result type of the query
     * @param <T> the entity type
     * @return a new CriteriaQueryBuilder instance (unbound)
     */
    public static <V, T> CriteriaQueryBuilder<V, T> of(EntityManager entityManager) {
        return new CriteriaQueryBuilder<>(entityManager);
    }

    /**
     * Static factory method for unbound query building with existing CriteriaBuilder
     * The query will be initialized when from() is called
     * The query type is inferred from from()
     * Useful for building subqueries where you need to reuse the same CriteriaBuilder instance
     * 
     * @param criteriaBuilder the CriteriaBuilder (from parent query)
     * @param <V> the result type of the query
     * @param <T> the entity type
     * @return a new CriteriaQueryBuilder instance (unbound)
     */
    public static <V, T> CriteriaQueryBuilder<V, T> of(CriteriaBuilder criteriaBuilder) {
        return new CriteriaQueryBuilder<>(criteriaBuilder);
    }

    /**
     * Specifies the root entity for the query.
     * 
     * <p><b>For Builders with ValueType (bound):</b></p>
     * <ul>
     *   <li>Must be called before any other builder operations (where, sort, etc.)</li>
     *   <li>Call only once per builder</li>
     * </ul>
     * 
     * <p><b>For Builders without ValueType (unbound):</b></p>
     * <ul>
     *   <li>Must be called first - initializes both query type and CriteriaQuery instance</li>
     * </ul>
     * 
     * @param entityType the entity class to query from
     * @return this builder for chaining
     * @throws IllegalArgumentException if entityType is null
     */
    public CriteriaQueryBuilder<V, T> from(Class<T> entityType) {
        if (entityType == null) {
            throw new IllegalArgumentException("EntityType 不能為 null");
        }
        this.entityClass = entityType;
        
        // In unbound mode the result type is taken to be the entity type, so V is expected to
        // equal T.
        Class<V> queryType = (valueType != null) ? valueType : (Class<V>) entityType;
        // Each call creates a fresh query and root, so joins, distinct, ordering and count() set
        // before it are dropped.
        this.criteriaQuery = criteriaBuilder.createQuery(queryType);
        this.root = criteriaQuery.from(entityType);
        this.selection = (Selection<? extends V>) (Selection<?>) root;
        
        return this;
    }

    /**
     * Specifies the root entity for the query with an alias.
     *
     * <p><b>Restrictions:</b></p>
     * <ul>
     *   <li>Must be called before any other builder operations (where, sort, etc.)</li>
     *   <li>Call only once per builder</li>
     *   <li>Alias cannot be null or empty</li>
     * </ul>
     *
     * @param entityType the entity class to query from
     * @param alias the alias to use for the root entity (must not be null or empty)
     * @return this builder for chaining
     * @throws IllegalArgumentException if entityType is null or alias is null/empty
     */
    public CriteriaQueryBuilder<V, T> from(Class<T> entityType, String alias) {
        if (entityType == null) {
            throw new IllegalArgumentException("EntityType 不能為 null");
        }
        // Trimming is used only for the emptiness check. The alias is applied untrimmed.
        if (alias == null || alias.trim().isEmpty()) {
            throw new IllegalArgumentException("Alias 不能為 null 或空字串");
        }
        this.entityClass = entityType;
        
        Class<V> queryType = (valueType != null) ? valueType : (Class<V>) entityType;
        this.criteriaQuery = criteriaBuilder.createQuery(queryType);
        this.root = criteriaQuery.from(entityType);
        root.alias(alias);
        this.selection = (Selection<? extends V>) (Selection<?>) root;
        
        return this;
    }

    /**
     * Adds a join to the query with an alias.
     *
     * <p><b>Usage:</b></p>
     * <pre>
     * join("department", JoinType.INNER, "dept")
     * join("contacts", JoinType.LEFT, "c")
     * </pre>
     *
     * @param property the property to join
     * @param type the join type (INNER, LEFT, RIGHT)
     * @param alias the table alias (required)
     * @return this builder for chaining
     */
    public CriteriaQueryBuilder<V, T> join(String property, JoinType type, String alias) {
        // Joins always hang off the root, never off another join. toPath() later finds them again
        // by alias or attribute name.
        Join<T, ?> join = root.join(property, type);
        join.alias(alias);
        return this;
    }

    /**
     * Adds a join to the query with default alias (same as property name).
     *
     * @param property the property to join
     * @param type the join type (INNER, LEFT, RIGHT)
     * @return this builder for chaining
     */
    public CriteriaQueryBuilder<V, T> join(String property, JoinType type) {
        // The default alias is the property name, so orderBy("department.name") resolves through
        // this join.
        return join(property, type, property);
    }

    /**
     * Adds an INNER JOIN with alias.
     *
     * <p><b>Usage:</b></p>
     * <pre>
     * join("department", "dept")
     * </pre>
     *
     * @param property the property to join
     * @param alias the table alias (required)
     * @return this builder for chaining
     */
    public CriteriaQueryBuilder<V, T> join(String property, String alias) {
        return join(property, JoinType.INNER, alias);
    }

    /**
     * Adds an INNER JOIN with default alias (same as property name).
     *
     * @param property the property to join
     * @return this builder for chaining
     */
    public CriteriaQueryBuilder<V, T> join(String property) {
        return join(property, JoinType.INNER, property);
    }

    /**
     * Applies DISTINCT to the query.
     * 
     * <p><b>Note:</b> This method sets a flag and applies DISTINCT to the CriteriaQuery.
     * The flag also makes buildCountQuery() use COUNT DISTINCT instead of COUNT.</p>
     * 
     * @return this builder for chaining
     */
    public CriteriaQueryBuilder<V, T> distinct() {
        this.isDistinct = true;
        // The flag is also read by buildCountQuery(), which otherwise would not see this call.
        criteriaQuery.distinct(true);
        return this;
    }

    /**
     * Applies sorting to the query based on the provided Sort object.
     * Supports multiple sort properties with ASC/DESC directions.
     * Call after from() is configured
     *
     * @param sort the Sort object containing sorting criteria
     * @return this builder for method chaining
     */
    public CriteriaQueryBuilder<V, T> orderBy(Sort sort) {
        // CriteriaQuery.orderBy replaces any earlier ordering. An empty Sort clears it.
        List<Order> orderList = new ArrayList<>();
        sort.stream()
                .forEach(order -> {
                    if (order.isDescending()) {
                        orderList.add(criteriaBuilder.desc(toPath(order.getProperty())));
                    } else {
                        orderList.add(criteriaBuilder.asc(toPath(order.getProperty())));
                    }
                });
        criteriaQuery.orderBy(orderList);
        return this;
    }

    private Path<?> toPath(String propertyWithJoin) {
        // For example, "dept.name" first resolves "dept" to the join aliased "dept", then reads
        // "name" from that join.
        String[] parts = propertyWithJoin.split("\\.");

        Path<?> from = root;
        for (String part : parts) {
            from = getPath(from, part);
        }
        return from;
    }

    // Prefers an existing join matched by alias or attribute name over a plain attribute path.
    private Path<?> getPath(Path<?> parent, String path) {
        Path<?> result = null;
        if (parent instanceof From) {
            // Only joins of the current From are searched. A plain attribute path is not a From,
            // so later segments fall through to get().
            for (Join<?, ?> join : ((From<?, ?>) parent).getJoins()) {
                String alias = join.getAlias();
                String attr = join.getAttribute().getName();
                // Within each join the alias and the attribute name are both accepted. The first
                // join in creation order wins.
                if ((alias != null && alias.equals(path)) || (attr != null && attr.equals(path))) {
                    result = join;
                    break;
                }
            }
        }

        if (result == null) {
            // If no join matches, the segment is read as an attribute of the parent.
            result = parent.get(path);
        }
        return result;
    }

    /**
     * Selects COUNT of the root entity instead of the entity itself.
     * 
     * <p>Call after from() is configured.</p>
     * 
     * @return this builder for method chaining
     */
    public CriteriaQueryBuilder<V, T> count() {
        Expression<Long> countExpr;
        // Selects COUNT of the root. The double cast bypasses generics, so V should be Long when
        // this is used.
        countExpr = criteriaBuilder.count(root);
        selection = (Selection<? extends V>) (Selection<?>) countExpr;

        return this;
    }

    /**
     * Applies the specified Filter to the query.
     * Call after from() is configured
     *
     * @param filter the Filter containing filter conditions
     * @return this builder for method chaining
     */
    public CriteriaQueryBuilder<V, T> where(Filter filter) {
        // The filter is only stored here, so where() may come before from(). It is applied in
        // build() and buildCountQuery().
        this.filter = (filter == null) ? Filter.empty() : filter;
        return this;
    }

    /**
     * Builds the CriteriaQuery with the filter and selection applied.
     * 
     * @return the constructed CriteriaQuery
     */
    public CriteriaQuery<V> build() {
        // The predicate is built against the current root at build time. A null result means no
        // conditions and leaves the query unfiltered.
        Predicate predicate = PredicateBuilder.<T>of(criteriaBuilder)
                .from(root)
                .where(filter)
                .build();

        if (predicate != null) {
            criteriaQuery.where(predicate);
        }

        // Apply the root or count selection
        if (selection != null) {
            // The raw cast is needed because count() may have swapped in a Long selection under a
            // V-typed query.
            criteriaQuery.select((Selection) selection);
        }

        return criteriaQuery;
    }

    /**
     * Builds a separate count query over the same entity and filter.
     * 
     * @return the constructed count CriteriaQuery (Long type)
     * @throws IllegalStateException if called before from()
     */
    public CriteriaQuery<Long> buildCountQuery() {
        // entityClass is set only by from(), so this guards builders that were never bound to an
        // entity.
        if (entityClass == null) {
            throw new IllegalStateException("Must call from() before buildCountQuery()");
        }
        
        // This is a separate query with its own root. The joins of the main query are repeated on
        // it, so selectors on join aliases resolve; ordering is not carried over, and the filter
        // is rebuilt against countRoot.
        CriteriaQuery<Long> countQuery = criteriaBuilder.createQuery(Long.class);
        Root<T> countRoot = countQuery.from(entityClass);
        copyJoins(root, countRoot);

        if (filter != null && filter.isNotEmpty()) {
            Predicate predicate = PredicateBuilder.<T>of(criteriaBuilder)
                    .from(countRoot)
                    .where(filter)
                    .build();
            if (predicate != null) {
                countQuery.where(predicate);
            }
        }

        // Count distinct roots when distinct() was applied
        if (this.isDistinct) {
            // COUNT DISTINCT on the root avoids counting an entity once per joined row.
            countQuery.select(criteriaBuilder.countDistinct(countRoot));
        } else {
            countQuery.select(criteriaBuilder.count(countRoot));
        }

        return countQuery;
    }

    /**
     * Repeats the root's joins, with their types and aliases, on another root of the same entity.
     */
    static <T> void copyJoins(Root<T> source, Root<T> target) {
        for (Join<T, ?> join : source.getJoins()) {
            target.join(join.getAttribute().getName(), join.getJoinType()).alias(join.getAlias());
        }
    }
}
