/*
 * Envers revision entity that stores, with each revision number and timestamp, the subject,
 * principal kind and source of the change. The revision listener named in the annotation is given
 * this entity for each new revision. applyAuditChangeContext copies the context fields onto it,
 * and the audit test then reads them back per commit.
 */
package io.ixlatra.appfuse.audit;

import io.ixlatra.appfuse.audit.entity.AuditChangeContext;
import io.ixlatra.appfuse.audit.entity.AuditChangeContextAware;
import io.ixlatra.appfuse.audit.entity.envers.EnversAuditRevisionListener;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;

import lombok.Getter;

import org.hibernate.envers.RevisionEntity;
import org.hibernate.envers.RevisionNumber;
import org.hibernate.envers.RevisionTimestamp;

@Entity
@Getter
@RevisionEntity(EnversAuditRevisionListener.class)
public class ChangeRevision implements AuditChangeContextAware {
    /**
     * One generated id per revision; the test orders by it to tell the insert revision from the
     * update revision.
     */
    @Id
    @GeneratedValue
    @RevisionNumber
    private int id;
    @RevisionTimestamp
    private long timestamp;
    private String subject;
    /**
     * Stored as enum names so the column values do not depend on constant order.
     */
    @Enumerated(EnumType.STRING)
    private io.ixlatra.appfuse.audit.entity.AuditPrincipalKind principalKind;
    @Enumerated(EnumType.STRING)
    private io.ixlatra.appfuse.audit.entity.AuditSource source;

    @Override
    public void applyAuditChangeContext(AuditChangeContext context) {
        this.subject = context.subjectId();
        this.principalKind = context.principalKind();
        this.source = context.source();
    }
}
