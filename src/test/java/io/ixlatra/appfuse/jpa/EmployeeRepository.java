/*
 * Spring Data repository whose specification support lets tests run Filter-based specifications on
 * Employee.
 */
package io.ixlatra.appfuse.jpa;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface EmployeeRepository extends JpaRepository<Employee, Long>, JpaSpecificationExecutor<Employee> {
}
