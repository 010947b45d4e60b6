/*
 * Adapts a Filter into a Spring Data Specification whose predicate is built by a fresh
 * PredicateBuilder on each call.
 */
package io.ixlatra.appfuse.jpa;

import io.ixlatra.appfuse.search.Filter;

import java.io.Serializable;

import org.springframework.data.jpa.domain.Specification;

public final class SpecificationBuilder {

    private SpecificationBuilder() {
        throw new UnsupportedOperationException("Utility class");
    }

    public static <T> Specification<T> build(Filter filter) {
        Filter f = filter == null ? Filter.empty() : filter;
        // The intersection cast makes the lambda Serializable.
        return (Specification<T> & Serializable) (root, query, criteriaBuilder) -> 
                PredicateBuilder.<T>of(criteriaBuilder)
                .from(root)
                .where(f)
                .build();
    }
}
