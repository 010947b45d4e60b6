package io.ixlatra.appfuse.security.resourceserver;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.springframework.core.convert.converter.Converter;
import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;
import org.springframework.security.oauth2.server.resource.authentication.JwtGrantedAuthoritiesConverter;

/**
 * Builds a {@link JwtAuthenticationToken} from an enterprise IdP JWT.
 *
 * <p>{@code scope} / {@code scp} values are split on whitespace and used as authorities
 * without a prefix. The roles claim ({@code roles} by default) is also read; a {@code ROLE_}
 * prefix is added when absent so those values retain the {@code hasRole(...)} convention.</p>
 */
public class ScopeJwtAuthenticationConverter implements Converter<Jwt, AbstractAuthenticationToken> {

    private static final String ROLE_PREFIX = "ROLE_";

    private final String rolesClaim;
    private final JwtGrantedAuthoritiesConverter scopeConverter = new JwtGrantedAuthoritiesConverter();

    public ScopeJwtAuthenticationConverter() {
        this("roles");
    }

    public ScopeJwtAuthenticationConverter(String rolesClaim) {
        this.rolesClaim = rolesClaim;
        // Example: scope " read  write" splits into "", "read" and "write". The empty entry is
        // dropped below, and no SCOPE_ prefix is added.
        scopeConverter.setAuthorityPrefix("");
        scopeConverter.setAuthoritiesClaimDelimiter("\\s+");
    }

    @Override
    public AbstractAuthenticationToken convert(Jwt jwt) {
        return new JwtAuthenticationToken(jwt, extractAuthorities(jwt));
    }

    private Set<GrantedAuthority> extractAuthorities(Jwt jwt) {
        // LinkedHashSet keeps claim order and drops duplicates, such as a role that is also listed
        // as a scope value.
        Set<GrantedAuthority> authorities = new LinkedHashSet<>();
        for (GrantedAuthority scope : scopeConverter.convert(jwt)) {
            if (!scope.getAuthority().isBlank()) {
                authorities.add(scope);
            }
        }

        // A null or blank claim name turns role mapping off, leaving scope authorities only.
        if (rolesClaim == null || rolesClaim.isBlank()) {
            return authorities;
        }

        List<String> roles = jwt.getClaimAsStringList(rolesClaim);
        // A missing roles claim is not an error; the scope authorities are returned alone.
        if (roles == null) {
            return authorities;
        }
        for (String role : roles) {
            if (role == null || role.isBlank()) {
                continue;
            }
            // Example: roles ["admin", "ROLE_user"] yields ROLE_admin and ROLE_user. The prefix is
            // never doubled.
            String value = role.startsWith(ROLE_PREFIX) ? role : ROLE_PREFIX + role;
            authorities.add(new SimpleGrantedAuthority(value));
        }
        return authorities;
    }
}
