package io.ixlatra.appfuse.security;

import org.springframework.core.Ordered;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.AuthorizeHttpRequestsConfigurer;

/**
 * Registers a Spring-Security rule set for the request-authorization filter
 * chain.
 *
 * <p>Sample:
 * <pre>{@code
 * public class PayrollSecurityContributor implements SecurityContributor {
 *     @Override public void authorize(AuthorizationManagerRequestMatcherRegistry matchers) {
 *         matchers.requestMatchers("/api/payroll/**").hasAuthority("ROLE_PAYROLL_READ");
 *     }
 * }
 * }</pre>
 *
 * @see AuthorityContributor
 */
public interface SecurityContributor extends Ordered {

	/**
	 * Registers this contributor's matcher rules.
	 *
	 * @param matchers callback owned by Spring's authorization DSL
	 */
	void authorize(AuthorizeHttpRequestsConfigurer<HttpSecurity>.AuthorizationManagerRequestMatcherRegistry matchers);

	/** Default order is 0. */
	@Override
	default int getOrder() {
		// Under Ordered, lower values take precedence. Contributors left at 0 tie, so this value
		// does not decide their relative order.
		return 0;
	}
}
