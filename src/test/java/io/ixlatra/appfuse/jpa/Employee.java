/*
 * JPA entity used by the query tests: it joins a Department, keeps tags in an eagerly loaded
 * collection for has filters, and stores a month value.
 */
package io.ixlatra.appfuse.jpa;

import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;

import java.time.YearMonth;
import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Getter
@Setter
@NoArgsConstructor
public class Employee {
    @Id
    private Long id;
    private String name;
    private Integer age;
    @ManyToOne
    private Department dept;
    @ElementCollection(fetch = FetchType.EAGER)
    private Set<String> tags = new HashSet<>();
    private YearMonth period;

    public Employee(Long id, String name, Integer age, Department dept, Set<String> tags) {
        this.id = id;
        this.name = name;
        this.age = age;
        this.dept = dept;
        // Copies the tags into a mutable HashSet, since callers pass immutable sets.
        this.tags = new HashSet<>(tags);
        // The month number is the id, so ids outside 1 to 12 make YearMonth.of throw.
        this.period = YearMonth.of(2024, id.intValue());
    }
}
