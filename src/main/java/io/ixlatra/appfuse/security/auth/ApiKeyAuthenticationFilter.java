/*
 * Authenticates requests that carry an API key header. The filter hashes the key, resolves a
 * principal through the lookup and stores a token for it in the security context. Requests with no
 * key, or that are already authenticated, pass through untouched. A rejected key never stops the
 * chain: the request continues unauthenticated and later authorization rules decide the outcome.
 */
package io.ixlatra.appfuse.security.auth;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.OncePerRequestFilter;

@Slf4j
public class ApiKeyAuthenticationFilter extends OncePerRequestFilter {

	public static final String DEFAULT_HEADER = "X-Api-Key";

	private final ApiKeyPrincipalLookup principalLookup;
	private final String headerName;

	public ApiKeyAuthenticationFilter(ApiKeyPrincipalLookup principalLookup) {
		this(principalLookup, DEFAULT_HEADER);
	}

	public ApiKeyAuthenticationFilter(ApiKeyPrincipalLookup principalLookup, String headerName) {
		this.principalLookup = principalLookup;
		// A null or blank header name falls back to X-Api-Key.
		this.headerName = headerName == null || headerName.isBlank() ? DEFAULT_HEADER : headerName;
	}

	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
			throws ServletException, IOException {
		String rawKey = request.getHeader(headerName);
		// Skipping when an authentication already exists keeps an earlier mechanism's result from
		// being replaced by the API key.
		if (rawKey == null || rawKey.isBlank()
				|| SecurityContextHolder.getContext().getAuthentication() != null) {
			filterChain.doFilter(request, response);
			return;
		}

		authenticate(rawKey)
				.ifPresent(principal -> {
					// Credentials are null, so the token does not hold the raw key; authorities
					// come from the principal.
					AuthPrincipalAuthenticationToken authentication =
							AuthPrincipalAuthenticationToken.authenticated(principal, null);
					SecurityContextHolder.getContext().setAuthentication(authentication);
					log.debug("Authenticated by API key: {}", principal.subject());
				});
		// Runs whether or not the key was accepted.
		filterChain.doFilter(request, response);
	}

	private Optional<? extends AuthPrincipal> authenticate(String rawKey) {
		// Only the hash of the key reaches the lookup.
		Optional<? extends AuthPrincipal> found = principalLookup.findByApiKeyHash(ApiKeyHash.of(rawKey));
		if (found.isEmpty()) {
			log.warn("[AUDIT] API key rejected: no matching principal");
			return Optional.empty();
		}
		AuthPrincipal principal = found.get();
		// Interactive principals are refused even if the lookup returned one, so a human account
		// cannot be reached through an API key.
		if (principal.interactiveLoginAllowed()) {
			log.warn("[AUDIT] API key rejected: principal is interactive ({})", principal.getUsername());
			return Optional.empty();
		}
		// Disabled, locked or expired accounts are refused, matching the UserDetails status
		// checks.
		if (!principal.isEnabled() || !principal.isAccountNonLocked() || !principal.isAccountNonExpired()) {
			log.warn("[AUDIT] API key rejected: principal not usable ({})", principal.getUsername());
			return Optional.empty();
		}
		return found;
	}
}
