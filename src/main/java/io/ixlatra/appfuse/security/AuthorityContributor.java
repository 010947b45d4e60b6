package io.ixlatra.appfuse.security;

import java.util.List;

/**
 * Contributes authority names.
 *
 * <p>Sample:
 * <pre>{@code
 * @Component
 * public class HrAuthorityContributor implements AuthorityContributor {
 *     @Override public List<String> authorityNames() {
 *         return List.of("ROLE_PAYROLL_VIEW", "ROLE_PAYROLL_WRITE");
 *     }
 * }
 * }</pre>
 *
 * @see SecurityContributor
 */
public interface AuthorityContributor {

	/**
	 * Authority names contributed by this module.
	 */
	List<String> authorityNames();
}
