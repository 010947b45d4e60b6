/*
 * Boots a Spring Boot context with a resource-server filter chain and uses MockMvc to show that
 * access tokens of a revoked session family are refused even when they are not blacklisted. It
 * also checks that the mock access-session endpoint answers. The nested App configuration owns a
 * key pair, token provider, in-memory refresh session store, profile, clock and blacklist. It
 * hands the same instances to both the LoginService bean and the filter chain, so tokens from the
 * service are checked against the store that the chain reads. The test reaches that store through
 * the App bean and revokes the family there directly.
 */
package io.ixlatra.appfuse.security.auth.mock;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import io.ixlatra.appfuse.cache.builder.CacheBuilder;
import io.ixlatra.appfuse.cache.builder.CacheManagerBuilder;
import io.ixlatra.appfuse.security.auth.DefaultAuthPrincipal;
import io.ixlatra.appfuse.security.auth.JwtTokenProvider;
import io.ixlatra.appfuse.security.auth.LoginService;
import io.ixlatra.appfuse.security.auth.RefreshCredentialCodec;
import io.ixlatra.appfuse.security.auth.RefreshSessionRotationMode;
import io.ixlatra.appfuse.security.auth.RsaKeyPairs;
import io.ixlatra.appfuse.security.auth.SessionFamilyProfile;
import io.ixlatra.appfuse.security.auth.SessionOptions;
import io.ixlatra.appfuse.security.auth.SessionPrincipalRegistry;
import io.ixlatra.appfuse.security.blacklist.store.CacheTokenBlacklistStore;
import io.ixlatra.appfuse.security.resourceserver.AuthMode;
import io.ixlatra.appfuse.security.resourceserver.ProblemDetailBearerTokenAuthenticationEntryPoint;
import io.ixlatra.appfuse.security.resourceserver.ResourceServerFactory;
import io.ixlatra.appfuse.security.resourceserver.ResourceServerSecurity;

import java.security.KeyPair;
import java.time.Clock;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.http.MediaType;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.authentication.TestingAuthenticationProvider;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.server.resource.web.access.BearerTokenAccessDeniedHandler;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.WebApplicationContext;

import tools.jackson.databind.ObjectMapper;

@SpringBootTest(classes = SessionFamilyChainTest.App.class, properties = "spring.main.banner-mode=off")
class SessionFamilyChainTest {

    /**
     * The session is issued for the id u-1, and the test later revokes by that same id to hit it.
     */
    static final DefaultAuthPrincipal ANN = new DefaultAuthPrincipal("u-1", "ann", null, List.of(), true, true, true, true);

    /**
     * A protected endpoint that echoes the authenticated name, used to probe whether the chain
     * lets a token through.
     */
    @RestController
    static class Me {
        @GetMapping("/api/me")
        String me(Authentication authentication) {
            return authentication.getName();
        }
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @EnableWebSecurity
    @Import(Me.class)
    static class App {
        /**
         * These are instance fields of the configuration bean, so the login service and the chain
         * share one set of keys, store and blacklist.
         */
        final KeyPair keys = generate();
        final JwtTokenProvider jwt = new JwtTokenProvider(keys.getPrivate(), keys.getPublic(), 60_000, 3_600_000);
        final MockRefreshSessionStore store = new MockRefreshSessionStore();
        final SessionFamilyProfile profile = new SessionFamilyProfile("standard", Duration.ofHours(1));
        final Clock clock = Clock.systemUTC();
        /**
         * The blacklist lives in its own small cache and is never written in this test, so a
         * refusal cannot come from it.
         */
        final CacheTokenBlacklistStore blacklist = new CacheTokenBlacklistStore(CacheBuilder.newCache(
                CacheManagerBuilder.newCacheManager().ungoverned().build(), "bl", String.class, Boolean.class).heap(100).build());

        /**
         * Key generation throws a checked exception, which a field initializer cannot propagate,
         * so it is wrapped in an unchecked one.
         */
        static KeyPair generate() {
            try {
                return RsaKeyPairs.generate(2048);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Bean
        LoginService loginService() {
            // The lookup returns ANN for every name. The test only calls issue, so the testing
            // provider never sees a password.
            return new LoginService(new ProviderManager(new TestingAuthenticationProvider()), jwt,
                    name -> Optional.of(ANN), blacklist, Optional.empty(), Optional.empty(), store, new RefreshCredentialCodec(),
                    clock, SessionOptions.nonRemembered(Duration.ofHours(1)), RefreshSessionRotationMode.STRICT,
                    Optional.empty(), Optional.empty(), profile, new SessionPrincipalRegistry(Map.of(DefaultAuthPrincipal.class, "v1")));
        }

        @Bean
        MockAuthSessionController accessSessions() {
            // Serves the mock access-session endpoints that the chain leaves open.
            return MockAuthSessionController.inMemoryWithAccessSessions(MockAccessSessionOptions.defaults());
        }

        @Bean
        SecurityFilterChain chain(HttpSecurity http, ObjectMapper objectMapper) throws Exception {
            // sessionFamilies with the same profile, store and clock makes the chain check each
            // token's family against the store. The mock-session paths are public, and every other
            // request must be authenticated.
            return ResourceServerSecurity.builder(http, blacklist, objectMapper, jwt,
                            ResourceServerFactory.jwtDecoder(AuthMode.STANDALONE, keys.getPublic(), null),
                            ResourceServerFactory.authenticationConverter(AuthMode.STANDALONE),
                            new ProblemDetailBearerTokenAuthenticationEntryPoint(objectMapper), new BearerTokenAccessDeniedHandler())
                    .sessionFamilies(profile, store, clock)
                    .configure()
                    .authorizeHttpRequests(auth -> auth.requestMatchers("/api/v1/auth/__mock-session/**").permitAll()
                            .anyRequest().authenticated())
                    .build();
        }
    }

    @Autowired
    WebApplicationContext context;
    @Autowired
    LoginService loginService;

    @Test
    void tokensOfARevokedFamilyAreRefusedOnTheChain() throws Exception {
        // webAppContextSetup applies no servlet filters by itself, so the security chain is added
        // explicitly, or every request would bypass it.
        MockMvc mvc = MockMvcBuilders.webAppContextSetup(context)
                .addFilters(context.getBean("springSecurityFilterChain", jakarta.servlet.Filter.class)).build();
        LoginService.LoginResult issued = loginService.issue(ANN, "demo");
        // Cleared so that any authentication left on this thread cannot affect the requests, which
        // must authenticate only by the bearer header.
        SecurityContextHolder.clearContext();

        mvc.perform(get("/api/me").header("Authorization", "Bearer " + issued.accessToken())).andExpect(status().isOk());
        // Revoked in the store alone (not blacklisted), so only the session family filter can refuse it.
        assertThat(context.getBean(App.class).store.revokeByPrincipal("u-1", java.time.Instant.now(), "reset")).hasSize(1);
        // The same token now gets 401 from the problem-detail entry point, with errorCode
        // access-token-invalid.
        mvc.perform(get("/api/me").header("Authorization", "Bearer " + issued.accessToken()))
                .andExpect(status().isUnauthorized()).andExpect(jsonPath("$.errorCode").value("access-token-invalid"));

        // A complete creation request with the protocol header gets 201.
        mvc.perform(post("/api/v1/auth/__mock-session/access-sessions").header("X-Appfuse-Session-Protocol", "1")
                        .contentType(MediaType.APPLICATION_JSON)
                        .content("{\"requestId\":\"r1\",\"subject\":\"ann\",\"claims\":{\"role\":\"user\"},"
                                + "\"accessTtlSeconds\":60,\"sessionTtlSeconds\":600,\"remembered\":false}"))
                .andExpect(status().isCreated());
        // An empty body sent without the protocol header is answered with 409.
        mvc.perform(post("/api/v1/auth/__mock-session/access-sessions").contentType(MediaType.APPLICATION_JSON).content("{}"))
                .andExpect(status().isConflict());
    }
}
