/*
 * Assembles a JPA tuple query through chained calls, and from must come first because it creates
 * the query and its root. join registers named joins, and select, selectAs and the aggregate
 * methods append selections resolved from dotted paths. orderBy, having and distinct write
 * straight into the query, while where and groupBy are stored and applied by build, which also
 * sets the selection list. buildCountQuery makes a matching Long count query on a fresh root for
 * paging. Selections, joins and group-by lists live in the builder and are not cleared by a later
 * from.
 */
package io.ixlatra.appfuse.jpa;

import io.ixlatra.appfuse.search.Filter;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Tuple;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Sort;

public class TupleQueryBuilder<T> {

    private final CriteriaBuilder criteriaBuilder;
    /**
     * Created by from; orderBy and distinct write to it directly and fail with a
     * NullPointerException if from has not been called.
     */
    private CriteriaQuery<Tuple> criteriaQuery;
    /**
     * Kept so buildCountQuery can open a second root of the same entity type.
     */
    private Class<T> entityClass;
    private Root<T> root;
    /**
     * Remembered so the count query uses countDistinct to match a distinct data query.
     */
    private boolean isDistinct = false;
    private Filter filter = Filter.empty();

    /**
     * The order of calls becomes the tuple column order, since build passes this list to
     * multiselect.
     */
    private final List<Selection<?>> selections = new ArrayList<>();
    /**
     * Keyed by alias; reusing an alias overwrites the map entry, while both joins remain on the
     * root.
     */
    private final Map<String, Join<?, ?>> joins = new HashMap<>();
    private final List<Expression<?>> groupByExpressions = new ArrayList<>();

    public TupleQueryBuilder(CriteriaBuilder criteriaBuilder) {
        this.criteriaBuilder = criteriaBuilder;
    }

    public TupleQueryBuilder(EntityManager entityManager) {
        this.criteriaBuilder = entityManager.getCriteriaBuilder();
    }

    public static <T> TupleQueryBuilder<T> of(EntityManager entityManager) {
        return new TupleQueryBuilder<>(entityManager);
    }

    public static <T> TupleQueryBuilder<T> of(CriteriaBuilder criteriaBuilder) {
        return new TupleQueryBuilder<>(criteriaBuilder);
    }

    /**
     * Specify the root entity
     */
    public TupleQueryBuilder<T> from(Class<T> entityType) {
        this.entityClass = entityType;
        this.criteriaQuery = criteriaBuilder.createTupleQuery();
        // Each from call starts a new tuple query, discarding any ordering, having or distinct
        // already set on the previous one.
        this.root = criteriaQuery.from(entityType);
        return this;
    }
    
    public TupleQueryBuilder<T> from(Class<T> entityType, String alias) {
        this.entityClass = entityType;
        this.criteriaQuery = criteriaBuilder.createTupleQuery();
        this.root = criteriaQuery.from(entityType);
        this.root.alias(alias);
        return this;
    }

    /**
     * Perform a join with alias
     */
    public TupleQueryBuilder<T> join(String property, JoinType joinType, String alias) {
        if (root == null) {
            throw new IllegalStateException("Must call from() before join()");
        }
        
        // The property is an attribute name of the root entity, not a dotted path; the alias
        // becomes the map key that getPath checks first.
        Join<T, ?> join = root.join(property, joinType);
        join.alias(alias);
        joins.put(alias, join);
        return this;
    }
    
    /**
     * Perform a join
     */
    public TupleQueryBuilder<T> join(String property, JoinType joinType) {
        // The property name doubles as the alias, so selectors can start with that name.
        return join(property, joinType, property);
    }
    
    /**
     * Perform an inner join with alias
     */
    public TupleQueryBuilder<T> join(String property, String alias) {
        return join(property, JoinType.INNER, alias);
    }
    
    /**
     * Perform an inner join
     */
    public TupleQueryBuilder<T> join(String property) {
        return join(property, JoinType.INNER, property);
    }

    /**
     * Apply filter criteria
     */
    public TupleQueryBuilder<T> where(Filter filter) {
        this.filter = filter == null ? Filter.empty() : filter;
        return this;
    }

    /**
     * Select fields (can specify multiple fields)
     * Use field name as alias for reference
     */
    public TupleQueryBuilder<T> select(String... fields) {
        
        if (root == null) {
            throw new IllegalStateException("Must call from() before select()");
        }
        
        // Each field is aliased with its own text, so select("customer.name") yields a tuple
        // element keyed "customer.name".
        for (String field : fields) {
            Path<?> selection = toPath(field);
            selections.add(selection.alias(field));
        }

        return this;
    }
    
    /**
     * Select field with custom alias
     */
    public TupleQueryBuilder<T> selectAs(String field, String alias) {
        // Unlike select, there is no root check here; before from, path resolution fails with a
        // NullPointerException.
        Path<?> selection = toPath(field);
        selections.add(selection.alias(alias));
        return this;
    }

    /**
     * Order by
     */
    public TupleQueryBuilder<T> orderBy(Sort sort) {
        // Replaces any earlier ordering; an unsorted Sort clears it.
        List<Order> orders = new ArrayList<>();

        sort.stream().forEach(order -> {
            if (order.isDescending()) {
                orders.add(criteriaBuilder.desc(toPath(order.getProperty())));
            } else {
                orders.add(criteriaBuilder.asc(toPath(order.getProperty())));
            }
        });

        this.criteriaQuery.orderBy(orders);
        return this;
    }

    /**
     * Same dotted-path walk as PredicateBuilder, except that getPath consults the registered
     * aliases first.
     */
    private Path<?> toPath(String field) {

        String[] tokens = field.split("\\.");
        Path<?> root = this.root;

        for (String token : tokens) {
            root = getPath(root, token);
        }

        return root;
    }

    /**
     * Get path with support for joins, both alias and property name
     */
    private Path<?> getPath(Path<?> parent, String name) {

        Path<?> found = null;
        
        // Check if it's a registered alias first
        if (joins.containsKey(name)) {
            // The alias map is checked at every segment, not only the first. With alias o,
            // "o.total" resolves joins.get("o") and then total. A later segment equal to an alias
            // jumps to that join whatever its parent.
            return joins.get(name);
        }

        if (parent instanceof From<?, ?> from) {
            for (Join<?, ?> join : from.getJoins()) {
                String alias = join.getAlias();
                String attribute = join.getAttribute().getName();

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
     * Count aggregation on a field
     */
    public TupleQueryBuilder<T> count(String field) {
        // The count columns carry no alias, so they can only be read from the tuple by position;
        // countAs sets one.
        Expression<Long> expression = criteriaBuilder.count(toPath(field));
        selections.add(expression);
        return this;
    }

    /**
     * Count multiple fields (generates separate count columns)
     */
    public TupleQueryBuilder<T> count(String... fields) {
        for (String field : fields) {
            Expression<Long> expression = criteriaBuilder.count(toPath(field));
            selections.add(expression);
        }

        return this;
    }

    /**
     * GROUP BY support for aggregation queries
     */
    public TupleQueryBuilder<T> groupBy(String... fields) {
        for (String field : fields) {
            groupByExpressions.add(toPath(field));
        }

        return this;
    }

    /**
     * HAVING clause support for aggregation queries
     */
    public TupleQueryBuilder<T> having(Filter filter) {
        if (filter != null && !filter.isEmpty()) {
            // Built against the main root and applied immediately, so from must come first.
            // Selectors resolve to paths, not to aggregate expressions. A later having call
            // replaces this restriction.
            Predicate havingPredicate = PredicateBuilder.<T>of(criteriaBuilder).from(root).where(filter).build();
            if (havingPredicate != null) {
                criteriaQuery.having(havingPredicate);
            }
        }
        
        return this;
    }
    
    /**
     * COUNT expression (using Criteria API expression)
     */
    public TupleQueryBuilder<T> countAs(String field, String alias) {
        Expression<Long> expression = criteriaBuilder.count(toPath(field));
        expression.alias(alias);
        selections.add(expression);
        return this;
    }

    /**
     * DISTINCT support
     */
    public TupleQueryBuilder<T> distinct() {
        this.isDistinct = true;
        criteriaQuery.distinct(true);
        return this;
    }

    /**
     * SUM aggregation
     */
    @SuppressWarnings("unchecked")
    public TupleQueryBuilder<T> sum(String field, String alias) {
        // The cast is unchecked under erasure, so a non-numeric attribute is not rejected at this
        // point.
        Expression<Number> numericExpression = (Expression<Number>) toPath(field);
        Expression<Number> expression = criteriaBuilder.sum(numericExpression);
        selections.add(expression.alias(alias));
        return this;
    }

    /**
     * AVG aggregation
     */
    @SuppressWarnings("unchecked")
    public TupleQueryBuilder<T> avg(String field, String alias) {
        Expression<Number> numericExpression = (Expression<Number>) toPath(field);
        // avg always yields Double, whatever the attribute's numeric type.
        Expression<Double> expression = criteriaBuilder.avg(numericExpression);
        selections.add(expression.alias(alias));
        return this;
    }

    /**
     * MAX aggregation
     */
    @SuppressWarnings("unchecked")
    public TupleQueryBuilder<T> max(String field, String alias) {
        Expression<Number> numericExpression = (Expression<Number>) toPath(field);
        Expression<Number> expression = criteriaBuilder.max(numericExpression);
        selections.add(expression.alias(alias));
        return this;
    }

    /**
     * MIN aggregation
     */
    @SuppressWarnings("unchecked")
    public TupleQueryBuilder<T> min(String field, String alias) {
        Expression<Number> numericExpression = (Expression<Number>) toPath(field);
        Expression<Number> expression = criteriaBuilder.min(numericExpression);
        selections.add(expression.alias(alias));
        return this;
    }

    /**
     * Build the final tuple query
     */
    public CriteriaQuery<Tuple> build() {
        if (criteriaQuery == null) {
            throw new IllegalStateException("Must call from() before build()");
        }
        if (selections.isEmpty()) {
            throw new IllegalStateException("Must add at least one selection before build()");
        }

        // The filter predicate is rebuilt on every build call and replaces any earlier where; when
        // PredicateBuilder returns null, no restriction is set.
        Predicate predicate = PredicateBuilder.<T>of(criteriaBuilder).from(root).where(filter).build();
        if (predicate != null) {
            criteriaQuery.where(predicate);
        }

        // Apply GROUP BY if specified
        if (!groupByExpressions.isEmpty()) {
            criteriaQuery.groupBy(groupByExpressions);
        }

        // multiselect replaces the selection each time, so build can be called again after adding
        // more selections.
        criteriaQuery.multiselect(selections);

        return criteriaQuery;
    }
    
    /**
     * Uses its own root with the same joins and no group-by, so filter selectors resolve as in the
     * data query. The result counts entity rows, not groups.
     */
    public CriteriaQuery<Long> buildCountQuery() {
            
        if (entityClass == null) {
            throw new IllegalStateException("Must call from() before buildCountQuery()");
        }
        
        CriteriaQuery<Long> countQuery = criteriaBuilder.createQuery(Long.class);
        Root<T> countRoot = countQuery.from(entityClass);
        CriteriaQueryBuilder.copyJoins(root, countRoot);
        
        // An empty filter skips predicate building, leaving the count unrestricted.
        if (filter != null && filter.isNotEmpty()) {
            Predicate predicate = PredicateBuilder.<T>of(criteriaBuilder)
                    .from(countRoot)
                    .where(filter)
                    .build();
            
            if (predicate != null) {
                countQuery.where(predicate);
            }
        }
        
        if (isDistinct) {
            // When a copied join is one-to-many it repeats the root row: a customer with three
            // orders counts 3 with count and 1 with countDistinct.
            countQuery.select(criteriaBuilder.countDistinct(countRoot));
        } else {
            countQuery.select(criteriaBuilder.count(countRoot));
        }
        
        return countQuery;
    }
}
