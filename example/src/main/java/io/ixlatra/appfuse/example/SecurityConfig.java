/*
 * Wires a standalone JWT resource server around a single in-memory user. An RSA key pair generated
 * at startup both signs and verifies tokens. A heap cache backs the token blacklist, and a DAO
 * provider checks the password that LoginService receives. The filter chain decodes bearer tokens
 * with the same public key, passes the blacklist store to the library's chain, and reports
 * failures as problem details. Only login, report and the error path stay open.
 */
package io.ixlatra.appfuse.example;

import io.ixlatra.appfuse.cache.api.CacheManager;
import io.ixlatra.appfuse.cache.builder.CacheBuilder;
import io.ixlatra.appfuse.cache.builder.CacheManagerBuilder;
import io.ixlatra.appfuse.env.Environ;
import io.ixlatra.appfuse.security.auth.DefaultAuthPrincipal;
import io.ixlatra.appfuse.security.auth.JwtTokenProvider;
import io.ixlatra.appfuse.security.auth.LoginService;
import io.ixlatra.appfuse.security.auth.RsaKeyPairs;
import io.ixlatra.appfuse.security.blacklist.store.CacheTokenBlacklistStore;
import io.ixlatra.appfuse.security.blacklist.store.TokenBlacklistStore;
import io.ixlatra.appfuse.security.resourceserver.AuthMode;
import io.ixlatra.appfuse.security.resourceserver.ProblemDetailBearerTokenAuthenticationEntryPoint;
import io.ixlatra.appfuse.security.resourceserver.ResourceServerFactory;
import io.ixlatra.appfuse.security.resourceserver.ResourceServerSecurity;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.List;
import java.util.Optional;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.crypto.factory.PasswordEncoderFactories;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.oauth2.server.resource.web.access.BearerTokenAccessDeniedHandler;
import org.springframework.security.web.SecurityFilterChain;

import tools.jackson.databind.ObjectMapper;

/** Standalone resource server over the library's token provider, login service and blacklist. */
@Configuration
@EnableWebSecurity
public class SecurityConfig {

    @Bean
    KeyPair signingKeys() throws GeneralSecurityException {
        // A new 2048-bit pair is generated on every start, so tokens issued before a restart fail
        // to verify afterwards.
        return RsaKeyPairs.generate(2048);
    }

    @Bean
    JwtTokenProvider jwtTokenProvider(KeyPair signingKeys) {
        // The two lifetimes are 900,000 and 28,800,000. They are written as 15 × 60,000 and 8 ×
        // 3,600,000 so the minute and hour counts stay readable.
        return new JwtTokenProvider(signingKeys.getPrivate(), signingKeys.getPublic(), 15 * 60_000, 8 * 3_600_000);
    }

    @Bean(destroyMethod = "close")
    CacheManager exampleCaches() {
        // destroyMethod closes the manager together with the context, and the blacklist cache
        // created in it goes with it.
        return CacheManagerBuilder.newCacheManager().build();
    }

    @Bean
    TokenBlacklistStore tokenBlacklistStore(CacheManager exampleCaches) {
        // Blacklisted tokens are kept in a cache named token-blacklist, keyed by String with
        // Boolean values and sized 10,000 on the heap.
        return new CacheTokenBlacklistStore(
                CacheBuilder.newCache(exampleCaches, "token-blacklist", String.class, Boolean.class).heap(10_000).build());
    }

    /** The one in-memory user, named in conf/example.yml. */
    @Bean
    DefaultAuthPrincipal exampleUser() {
        // The password is hashed once, when the bean is created, from example.password (default
        // demo-password). The delegating encoder stores the hash with its algorithm id, so the
        // provider below must also use a delegating encoder to match it.
        PasswordEncoder encoder = PasswordEncoderFactories.createDelegatingPasswordEncoder();
        Environ environ = Environ.getInstance();
        return new DefaultAuthPrincipal(environ.property("example.user", "demo"),
                encoder.encode(environ.property("example.password", "demo-password")),
                List.of(new SimpleGrantedAuthority("ROLE_USER")));
    }

    @Bean
    AuthenticationManager loginAuthenticationManager(DefaultAuthPrincipal exampleUser) {
        // The lookup knows just one name. Any other username throws UsernameNotFoundException,
        // which makes the login fail.
        DaoAuthenticationProvider provider = new DaoAuthenticationProvider(username -> {
            if (!exampleUser.getUsername().equals(username)) {
                throw new UsernameNotFoundException(username);
            }
            return exampleUser;
        });
        provider.setPasswordEncoder(PasswordEncoderFactories.createDelegatingPasswordEncoder());
        return new ProviderManager(provider);
    }

    @Bean
    LoginService loginService(AuthenticationManager loginAuthenticationManager, JwtTokenProvider jwtTokenProvider,
            TokenBlacklistStore tokenBlacklistStore, DefaultAuthPrincipal exampleUser) {
        // The username lookup mirrors the DAO lookup: it returns the single principal for its name
        // and empty for any other. The last two arguments are passed empty.
        return new LoginService(loginAuthenticationManager, jwtTokenProvider,
                username -> exampleUser.getUsername().equals(username) ? Optional.of(exampleUser) : Optional.empty(),
                tokenBlacklistStore, Optional.empty(), Optional.empty());
    }

    @Bean
    SecurityFilterChain api(HttpSecurity http, TokenBlacklistStore tokenBlacklistStore, ObjectMapper objectMapper,
            JwtTokenProvider jwtTokenProvider) throws Exception {
        // The decoder gets the provider's public key, so only tokens signed with this
        // application's private key pass. /error stays open so that error responses for callers
        // without a token can still be produced.
        return ResourceServerSecurity.builder(http, tokenBlacklistStore, objectMapper, jwtTokenProvider,
                        ResourceServerFactory.jwtDecoder(AuthMode.STANDALONE, jwtTokenProvider.getPublicKey(), null),
                        ResourceServerFactory.authenticationConverter(AuthMode.STANDALONE),
                        new ProblemDetailBearerTokenAuthenticationEntryPoint(objectMapper),
                        new BearerTokenAccessDeniedHandler())
                .configure()
                .authorizeHttpRequests(auth -> auth
                        .requestMatchers("/api/login", "/api/report", "/error").permitAll()
                        .anyRequest().authenticated())
                .build();
    }
}
