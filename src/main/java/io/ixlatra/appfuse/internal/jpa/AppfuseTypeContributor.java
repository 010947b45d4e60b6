/*
 * Registers the shared YearMonthJavaType instance with Hibernate at bootstrap, so YearMonth
 * attributes are read and written through it as text.
 */
package io.ixlatra.appfuse.internal.jpa;

import org.hibernate.boot.model.TypeContributions;
import org.hibernate.boot.model.TypeContributor;
import org.hibernate.service.ServiceRegistry;

public class AppfuseTypeContributor implements TypeContributor {

    @Override
    public void contribute(
            TypeContributions typeContributions,
            ServiceRegistry serviceRegistry
    ) {
        typeContributions.contributeJavaType(YearMonthJavaType.INSTANCE);
    }
}
