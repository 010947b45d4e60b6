package io.ixlatra.appfuse.security.auth;

import java.io.Serial;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.springframework.security.core.GrantedAuthority;

/**
 * A plain interactive principal: username, password, authorities and account flags, with an
 * optional subject that differs from the username.
 */
public final class DefaultAuthPrincipal implements AuthPrincipal {

	@Serial
	private static final long serialVersionUID = 1L;

	private final String subject;
	private final String username;
	private final String password;
	private final List<GrantedAuthority> authorities;
	private final boolean enabled;
	private final boolean accountNonExpired;
	private final boolean credentialsNonExpired;
	private final boolean accountNonLocked;

	/** An enabled account whose subject is its username. */
	public DefaultAuthPrincipal(String username, String password, Collection<? extends GrantedAuthority> authorities) {
		this(null, username, password, authorities, true, true, true, true);
	}

	/**
	 * @param subject the stable subject, or null to use the username
	 */
	public DefaultAuthPrincipal(String subject, String username, String password,
			Collection<? extends GrantedAuthority> authorities, boolean enabled, boolean accountNonExpired,
			boolean credentialsNonExpired, boolean accountNonLocked) {
		this.subject = subject;
		this.username = Objects.requireNonNull(username, "username is required.");
		this.password = password;
		this.authorities = authorities == null ? List.of() : List.copyOf(authorities);
		this.enabled = enabled;
		this.accountNonExpired = accountNonExpired;
		this.credentialsNonExpired = credentialsNonExpired;
		this.accountNonLocked = accountNonLocked;
	}

	@Override
	public String subject() {
		return subject != null ? subject : username;
	}

	/** True only when a subject was given apart from the username. */
	public boolean hasExplicitSubject() {
		return subject != null;
	}

	@Override
	public String getUsername() {
		return username;
	}

	@Override
	public String getPassword() {
		return password;
	}

	@Override
	public Collection<? extends GrantedAuthority> getAuthorities() {
		return authorities;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public boolean isAccountNonExpired() {
		return accountNonExpired;
	}

	@Override
	public boolean isCredentialsNonExpired() {
		return credentialsNonExpired;
	}

	@Override
	public boolean isAccountNonLocked() {
		return accountNonLocked;
	}

	@Override
	public String toString() {
		return "DefaultAuthPrincipal[" + subject() + ", " + username + ", " + authorities + "]";
	}
}
