/*
 * Runs Criteria queries through the EntityManager it is given. The paged findAll adds the
 * Pageable's sort and limits to the data query, then runs the separate count query for the total.
 * The other methods return all rows, the first row as an Optional, or that row or null.
 */
package io.ixlatra.appfuse.jpa;

import io.ixlatra.appfuse.exception.InvalidDataException;

import jakarta.persistence.EntityManager;
import jakarta.persistence.TypedQuery;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Order;
import jakarta.persistence.criteria.Path;
import jakarta.persistence.criteria.Root;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;

public class QueryRunner<T> {
    
    private EntityManager entityManager;
    
    public QueryRunner(EntityManager entityManager) {
        this.entityManager = entityManager;
    }
    
    public Page<T> findAll(CriteriaQuery<T> dataQuery, CriteriaQuery<Long> countQuery, Pageable pageable) {
        
        CriteriaBuilder cb = entityManager.getCriteriaBuilder();
        Root<?> root = dataQuery.getRoots().stream()
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Query must have at least one root"));
        
        // Any existing ordering on dataQuery is replaced, and the query object itself is changed,
        // so a reused query keeps this sort.
        if (!pageable.getSort().isUnsorted()) {
            List<Order> orders = new ArrayList<>();
            pageable.getSort().forEach(order -> {
                // Sort properties are resolved with plain get from the first root, one dotted
                // segment at a time; join aliases are not consulted.
                Path<?> path = toPath(root, order.getProperty());
                orders.add(order.isDescending() ? cb.desc(path) : cb.asc(path));
            });
            dataQuery.orderBy(orders);
        }
        
        TypedQuery<T> typedQuery = entityManager.createQuery(dataQuery);
        if (pageable.isPaged()) {
            // For example, page 2 of size 20 gives first result 40 and at most 20 rows; the long
            // offset is narrowed to int. Unpaged requests return every row.
            typedQuery.setFirstResult((int) pageable.getOffset())
                    .setMaxResults(pageable.getPageSize());
        }
        List<T> content = typedQuery.getResultList();
        
        // The count query has to restrict the same rows as the data query for the total to match;
        // it runs even when the page is empty.
        Long totalElements = entityManager.createQuery(countQuery)
                .getSingleResult();
        
        return new PageImpl<>(content, pageable, totalElements);

    }
    
    public List<T> findAll(CriteriaQuery<T> dataQuery) {
        TypedQuery<T> typedQuery = entityManager.createQuery(dataQuery);
        return typedQuery.getResultList();
    }

    public Optional<T> findOne(CriteriaQuery<T> dataQuery) {
        // All matching rows are loaded and the first in result order is taken; no rows gives an
        // empty Optional.
        List<T> tuples = findAll(dataQuery);
        return tuples.stream().findFirst();
    }

    public T get(CriteriaQuery<T> dataQuery) {
        return findOne(dataQuery).orElse(null);
    }
    
    private Path<?> toPath(Root<?> root, String field) {
        
        try {
            String[] paths = field.split("\\.");
            Path<?> current = root;
            for (String path : paths) {
                current = current.get(path);
            }
            return current;
        } catch (IllegalArgumentException exception) {
            // get() throws IllegalArgumentException for an unknown attribute
            throw new InvalidDataException("Sort property '" + field + "' does not exist.", exception);
        }
    }
}
