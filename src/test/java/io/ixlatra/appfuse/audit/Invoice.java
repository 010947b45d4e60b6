/*
 * Audited entity whose insert and update give the JPA test one Envers revision per commit. The
 * no-argument constructor serves JPA, and the two-argument one is used by the test.
 */
package io.ixlatra.appfuse.audit;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.envers.Audited;

@Entity
@Audited
@Getter
@Setter
@NoArgsConstructor
public class Invoice {
    @Id
    private Long id;
    private String total;

    public Invoice(Long id, String total) {
        this.id = id;
        this.total = total;
    }
}
