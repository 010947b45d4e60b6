/*
 * Minimal JPA entity for tests: a generated Long id plus a text field, extending
 * TenantAwareEntity, with Lombok generating accessors and the no-argument constructor JPA needs.
 */
package io.ixlatra.appfuse.jpa;

import io.ixlatra.appfuse.jpa.tenant.TenantAwareEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Getter
@Setter
@NoArgsConstructor
public class TenantNote extends TenantAwareEntity {
    @Id
    @GeneratedValue
    private Long id;
    private String text;

    public TenantNote(String text) {
        this.text = text;
    }
}
