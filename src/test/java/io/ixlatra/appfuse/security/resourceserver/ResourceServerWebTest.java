/*
 * Spring Boot integration test that starts a small application (App) with a resource-server
 * security chain and drives it through MockMvc. App wires an RSA key pair into a JwtTokenProvider,
 * a cache-backed token blacklist, a password AuthenticationManager over the in-memory USERS map, a
 * LoginService and an in-memory mock session controller. It builds one SecurityFilterChain that
 * accepts bearer JWTs, X-Api-Key headers and HTTP Basic. Tests obtain tokens by calling
 * LoginService directly and send them through MockMvc, which setUp wires to the
 * springSecurityFilterChain. They check authentication outcomes, ProblemDetail error bodies from
 * the Errors advice, tenant cleanup, mock-session rotation and link building. Because LoginService
 * and MockMvc share the test thread, login clears the security context after each call.
 */
package io.ixlatra.appfuse.security.resourceserver;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import io.ixlatra.appfuse.cache.api.CacheManager;
import io.ixlatra.appfuse.cache.api.CacheUnavailableException;
import io.ixlatra.appfuse.cache.builder.CacheBuilder;
import io.ixlatra.appfuse.cache.builder.CacheManagerBuilder;
import io.ixlatra.appfuse.error.StandardRestExceptionHandler;
import io.ixlatra.appfuse.exception.ConflictException;
import io.ixlatra.appfuse.exception.LockoutException;
import io.ixlatra.appfuse.exception.NotFoundException;
import io.ixlatra.appfuse.http.exception.DownstreamHttpFailure;
import io.ixlatra.appfuse.http.exception.HttpClientException;
import io.ixlatra.appfuse.security.auth.ApiKeyHash;
import io.ixlatra.appfuse.security.auth.AuthPrincipal;
import io.ixlatra.appfuse.security.auth.DefaultAuthPrincipal;
import io.ixlatra.appfuse.security.auth.JwtTokenProvider;
import io.ixlatra.appfuse.security.auth.LoginService;
import io.ixlatra.appfuse.security.auth.RsaKeyPairs;
import io.ixlatra.appfuse.security.auth.mock.MockAuthSessionController;
import io.ixlatra.appfuse.security.blacklist.store.CacheTokenBlacklistStore;
import io.ixlatra.appfuse.security.blacklist.store.TokenBlacklistStore;
import io.ixlatra.appfuse.security.tenant.TenantContext;
import io.ixlatra.appfuse.security.tenant.TenantContextCleanupFilter;
import io.ixlatra.appfuse.web.link.LinkBuilder;

import jakarta.servlet.http.Cookie;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;

import java.security.KeyPair;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.http.MediaType;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.crypto.factory.PasswordEncoderFactories;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.oauth2.server.resource.web.access.BearerTokenAccessDeniedHandler;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.www.BasicAuthenticationEntryPoint;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.transaction.TransactionSystemException;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.context.WebApplicationContext;

import tools.jackson.databind.ObjectMapper;

@SpringBootTest(classes = ResourceServerWebTest.App.class, properties = {"app.msw.enabled=true", "spring.main.banner-mode=off"})
class ResourceServerWebTest {

    // The delegating encoder prefixes each hash with its algorithm id, so the same ENCODER must be
    // given to the DaoAuthenticationProvider in passwordManager to verify these hashes.
    static final PasswordEncoder ENCODER = PasswordEncoderFactories.createDelegatingPasswordEncoder();
    // API-key lookups compare ApiKeyHash.of values rather than raw strings; this key maps to the
    // machine principal "robot".
    static final String API_KEY = "machine-key-1";
    // The hashes are computed once, when the class loads, and shared by the login service and the
    // password manager; Map.of makes the map immutable.
    static final Map<String, DefaultAuthPrincipal> USERS = Map.of(
            "ann", new DefaultAuthPrincipal("ann", ENCODER.encode("secret"), List.of(new SimpleGrantedAuthority("ROLE_USER"))),
            "admin", new DefaultAuthPrincipal("admin", ENCODER.encode("root"), List.of(new SimpleGrantedAuthority("ROLE_ADMIN"))));

    /** A machine principal that may not log in interactively. */
    record Machine(String getUsername) implements AuthPrincipal {
        /**
         * The test expects the key that resolves to this principal to succeed, while "human-key",
         * which resolves to the interactive user ann, gets 401.
         */
        @Override
        public boolean interactiveLoginAllowed() {
            return false;
        }

        /**
         * Null because this principal is only reached through the API-key lookup, never through a
         * password check.
         */
        @Override
        public String getPassword() {
            return null;
        }

        @Override
        public List<SimpleGrantedAuthority> getAuthorities() {
            return List.of(new SimpleGrantedAuthority("ROLE_MACHINE"));
        }
    }

    // A blank name fails @NotBlank, which the test expects as 400 with a violations array.
    public record Item(@NotBlank String name) {
    }

    @RestController
    @RequestMapping("/api")
    static class Api {
        @GetMapping("/me")
        Map<String, Object> me(Authentication authentication) {
            // getTenantIdOrNull returns null when no tenant is set; String.valueOf turns that into
            // "null", which Map.of accepts, whereas a null value would make Map.of throw.
            return Map.of("name", authentication.getName(), "tenant", String.valueOf(TenantContext.getTenantIdOrNull()));
        }

        @GetMapping("/admin")
        String admin() {
            // Thrown even for an authenticated caller, so the test can check the 403 body and its
            // errorCode.
            throw new AccessDeniedException("no");
        }

        @GetMapping("/fail/{kind}")
        String fail(@PathVariable String kind) {
            // Chooses the exception from the path segment so one endpoint covers every error
            // mapping; any unknown kind falls to the default, whose "boom" must not appear in the
            // response.
            throw switch (kind) {
                // "${0}" is filled from the argument, giving "Order 7 not found".
                case "missing" -> new NotFoundException("Order ${0} not found", 7);
                case "conflict" -> new ConflictException("Stale");
                case "data" -> new DataIntegrityViolationException("duplicate key SECRET_SQL");
                case "tx" -> new TransactionSystemException("commit failed");
                case "lock" -> new OptimisticLockingFailureException("changed");
                case "locked" -> new LockoutException("Locked for ${0} minutes", 5);
                // The downstream service answered 401, yet the test expects 502 for this request,
                // so the downstream status is not passed through to the caller.
                case "downstream" -> new HttpClientException(new DownstreamHttpFailure("billing", 401, "/pay", "Unauthorized"), "down");
                case "cache" -> new CacheUnavailableException("cache down");
                default -> new IllegalStateException("boom");
            };
        }

        @PostMapping("/items")
        Item create(@Valid @RequestBody Item item) {
            return item;
        }

        @GetMapping("/links/{id}")
        String link(@PathVariable String id) {
            // linkTo(Api.class) takes "/api" from the class mapping, withContext puts "/ctx" in
            // front and slash appends the id, so id 42 ends in "/ctx/api/42".
            return LinkBuilder.linkTo(Api.class).withContext("/ctx").slash(id).withRel("item").getHref();
        }

        @GetMapping("/tenant")
        String tenant() {
            // Sets a tenant on the request thread; tenantContextIsClearedAfterTheRequest checks
            // that the cleanup filter removes it once the request completes.
            TenantContext.setCurrentTenantId("t-9");
            return TenantContext.getCurrentTenantId();
        }
    }

    // An empty subclass whose only job is to register the inherited handlers as advice for this
    // application.
    @RestControllerAdvice
    static class Errors extends StandardRestExceptionHandler {
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @EnableWebSecurity
    @Import({Api.class, Errors.class})
    static class App {
        @Bean
        KeyPair keyPair() throws Exception {
            // A new key pair for each context, so only tokens issued during this run verify.
            return RsaKeyPairs.generate(2048);
        }

        @Bean
        JwtTokenProvider jwtTokenProvider(KeyPair keyPair) {
            // The same key pair signs and verifies; its public key is later passed to the
            // STANDALONE decoder in api.
            return new JwtTokenProvider(keyPair.getPrivate(), keyPair.getPublic(), 60_000, 3_600_000);
        }

        // Closed through destroyMethod when the context shuts down.
        @Bean(destroyMethod = "close")
        CacheManager appCacheManager() {
            return CacheManagerBuilder.newCacheManager().ungoverned().build();
        }

        @Bean
        TokenBlacklistStore blacklist(CacheManager appCacheManager) {
            // Holds revoked tokens in a 1000-entry heap cache; after logout the chain refuses the
            // token with errorCode "access-token-revoked".
            return new CacheTokenBlacklistStore(CacheBuilder.newCache(appCacheManager, "blacklist", String.class, Boolean.class).heap(1000).build());
        }

        @Bean
        AuthenticationManager passwordManager() {
            // Unknown names throw UsernameNotFoundException, so Basic auth with them fails like a
            // wrong password.
            DaoAuthenticationProvider provider = new DaoAuthenticationProvider(name -> Optional.ofNullable(USERS.get(name))
                    .orElseThrow(() -> new UsernameNotFoundException(name)));
            provider.setPasswordEncoder(ENCODER);
            return new ProviderManager(provider);
        }

        @Bean
        LoginService loginService(AuthenticationManager passwordManager, JwtTokenProvider jwt, TokenBlacklistStore blacklist) {
            return new LoginService(passwordManager, jwt, name -> Optional.ofNullable(USERS.get(name)), blacklist,
                    Optional.empty(), Optional.empty());
        }

        @Bean
        MockAuthSessionController mockSessions() {
            return MockAuthSessionController.inMemory();
        }

        @Bean
        SecurityFilterChain api(HttpSecurity http, TokenBlacklistStore blacklist, ObjectMapper objectMapper,
                JwtTokenProvider jwt, AuthenticationManager passwordManager) throws Exception {
            // STANDALONE mode accepts a null issuer, unlike FEDERATED with a blank one in the unit
            // test.
            ResourceServerFactory.validateMode(AuthMode.STANDALONE, null);
            // The entry point produces the problem+json 401 bodies the tests check, and
            // BearerTokenAccessDeniedHandler answers 403 for authenticated callers that are
            // denied.
            return ResourceServerSecurity.builder(http, blacklist, objectMapper, jwt,
                            ResourceServerFactory.jwtDecoder(AuthMode.STANDALONE, jwt.getPublicKey(), null),
                            ResourceServerFactory.authenticationConverter(AuthMode.STANDALONE),
                            new ProblemDetailBearerTokenAuthenticationEntryPoint(objectMapper),
                            new BearerTokenAccessDeniedHandler())
                    .apiKey(true, hash -> hash.equals(ApiKeyHash.of(API_KEY)) ? Optional.of(new Machine("robot"))
                            : hash.equals(ApiKeyHash.of("human-key")) ? Optional.of(USERS.get("ann")) : Optional.empty(), null)
                    .basicAuth(true, passwordManager, new BasicAuthenticationEntryPoint())
                    .configure()
                    .addFilterAfter(new TenantContextCleanupFilter(), BasicAuthenticationFilter.class)
                    .authorizeHttpRequests(auth -> auth
                            .requestMatchers("/api/v1/auth/__mock-session/**", "/api/fail/**", "/api/items", "/api/links/**", "/api/tenant").permitAll()
                            .anyRequest().authenticated())
                    .build();
        }
    }

    @Autowired
    WebApplicationContext context;
    @Autowired
    LoginService loginService;
    @Autowired
    JwtTokenProvider jwt;
    MockMvc mvc;

    @BeforeEach
    void setUp() {
        // A context-based MockMvc does not apply security on its own; adding the
        // springSecurityFilterChain bean sends every request through the chain built in api.
        mvc = MockMvcBuilders.webAppContextSetup(context)
                .addFilters(context.getBean("springSecurityFilterChain", jakarta.servlet.Filter.class))
                .build();
    }

    // The finally block clears the context even when login throws, so a failed login cannot leave
    // an authentication behind for the next MockMvc call.
    private LoginService.LoginResult login(String user, String password) {
        try {
            return loginService.login(user, password, "demo");
        } finally {
            // LoginService leaves the authentication on the calling thread, which MockMvc shares.
            org.springframework.security.core.context.SecurityContextHolder.clearContext();
        }
    }

    @Test
    void standaloneTokensReachProtectedEndpointsAndLoggedOutTokensAreRefused() throws Exception {
        LoginService.LoginResult login = login("ann", "secret");
        mvc.perform(get("/api/me").header("Authorization", "Bearer " + login.accessToken()))
                .andExpect(status().isOk()).andExpect(jsonPath("$.name").value("ann"));

        // With no credentials the entry point answers 401 as application/problem+json.
        mvc.perform(get("/api/me")).andExpect(status().isUnauthorized())
                .andExpect(content().contentTypeCompatibleWith(MediaType.APPLICATION_PROBLEM_JSON));
        mvc.perform(get("/api/me").header("Authorization", "Bearer not-a-token")).andExpect(status().isUnauthorized())
                .andExpect(content().contentTypeCompatibleWith(MediaType.APPLICATION_PROBLEM_JSON))
                .andExpect(jsonPath("$.detail").value("Invalid or expired access token"));
        // A refresh token is refused as a bearer access token.
        mvc.perform(get("/api/me").header("Authorization", "Bearer " + login.refreshToken())).andExpect(status().isUnauthorized());

        // Logout puts the access token on the blacklist, so the same, still unexpired token now
        // gets 401 with a revocation error code.
        loginService.logout(login.accessToken());
        mvc.perform(get("/api/me").header("Authorization", "Bearer " + login.accessToken()))
                .andExpect(status().isUnauthorized())
                .andExpect(jsonPath("$.errorCode").value("access-token-revoked"));
    }

    @Test
    void apiKeyAndBasicAuthentication() throws Exception {
        mvc.perform(get("/api/me").header("X-Api-Key", API_KEY)).andExpect(status().isOk()).andExpect(jsonPath("$.name").value("robot"));
        mvc.perform(get("/api/me").header("X-Api-Key", "human-key")).andExpect(status().isUnauthorized());
        mvc.perform(get("/api/me").header("X-Api-Key", "wrong")).andExpect(status().isUnauthorized());
        // The Basic credentials are checked by passwordManager against the encoded USERS entries.
        mvc.perform(get("/api/me").with(org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic("admin", "root")))
                .andExpect(status().isOk()).andExpect(jsonPath("$.name").value("admin"));
        mvc.perform(get("/api/me").with(org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic("admin", "bad")))
                .andExpect(status().isUnauthorized());
    }

    @Test
    void tenantContextIsClearedAfterTheRequest() throws Exception {
        // MockMvc runs the request on the test thread, so a null tenant here shows the cleanup
        // filter cleared what the controller set.
        mvc.perform(get("/api/tenant")).andExpect(status().isOk()).andExpect(content().string("t-9"));
        assertThat(TenantContext.getTenantIdOrNull()).isNull();
    }

    @Test
    void mockSessionBackEndIssuesRefreshesAndRevokes() throws Exception {
        // The session payload uses epoch seconds, expires 600 seconds after issue and is marked as
        // a refresh token.
        long now = System.currentTimeMillis() / 1000;
        String payload = "{\"payload\":{\"sub\":\"ann\",\"iat\":" + now + ",\"exp\":" + (now + 600) + ",\"tokenType\":\"refresh\"},\"remembered\":false}";
        MvcResult issued = mvc.perform(post("/api/v1/auth/__mock-session/issue").contentType(MediaType.APPLICATION_JSON).content(payload))
                .andExpect(status().isCreated()).andReturn();
        Cookie cookie = issued.getResponse().getCookie(MockAuthSessionController.DEFAULT_COOKIE_NAME);
        assertThat(cookie).isNotNull();

        // Refreshing returns the payload and a rotated cookie; reusing the old cookie then gets
        // 401, so each cookie can be refreshed only once.
        MvcResult refreshed = mvc.perform(post("/api/v1/auth/__mock-session/refresh").cookie(cookie))
                .andExpect(status().isOk()).andExpect(jsonPath("$.payload.sub").value("ann")).andReturn();
        Cookie rotated = refreshed.getResponse().getCookie(MockAuthSessionController.DEFAULT_COOKIE_NAME);
        mvc.perform(post("/api/v1/auth/__mock-session/refresh").cookie(cookie)).andExpect(status().isUnauthorized());

        // A new session is issued for ann, then replace swaps it for bob's payload and returns a
        // new cookie; after revoke, refreshing with that cookie gets 401.
        String other = payload.replace("\"ann\"", "\"bob\"");
        MvcResult fresh = mvc.perform(post("/api/v1/auth/__mock-session/issue").contentType(MediaType.APPLICATION_JSON).content(payload))
                .andExpect(status().isCreated()).andReturn();
        Cookie live = fresh.getResponse().getCookie(MockAuthSessionController.DEFAULT_COOKIE_NAME);
        MvcResult replaced = mvc.perform(post("/api/v1/auth/__mock-session/replace").cookie(live).contentType(MediaType.APPLICATION_JSON).content(other))
                .andExpect(status().isOk()).andReturn();
        Cookie bob = replaced.getResponse().getCookie(MockAuthSessionController.DEFAULT_COOKIE_NAME);
        mvc.perform(post("/api/v1/auth/__mock-session/revoke").cookie(bob)).andExpect(status().isOk());
        mvc.perform(post("/api/v1/auth/__mock-session/refresh").cookie(bob)).andExpect(status().isUnauthorized());
        assertThat(rotated).isNotNull();

        // The test expects 404 for the access-sessions endpoint in this in-memory setup, even with
        // the protocol header set.
        mvc.perform(post("/api/v1/auth/__mock-session/access-sessions").header("X-Appfuse-Session-Protocol", "1")
                        .contentType(MediaType.APPLICATION_JSON).content("{}"))
                .andExpect(status().isNotFound());
    }

    @Test
    void restErrorsBecomeProblemDetailsWithErrorCodes() throws Exception {
        mvc.perform(get("/api/fail/missing")).andExpect(status().isNotFound())
                .andExpect(content().contentTypeCompatibleWith(MediaType.APPLICATION_PROBLEM_JSON))
                .andExpect(jsonPath("$.detail").value("Order 7 not found"));
        mvc.perform(get("/api/fail/conflict")).andExpect(status().isConflict()).andExpect(jsonPath("$.detail").value("Stale"));
        // Data-integrity failures map to a 5xx with an errorCode, and the SQL text in the
        // exception message must not reach the body.
        mvc.perform(get("/api/fail/data")).andExpect(status().is5xxServerError())
                .andExpect(jsonPath("$.errorCode").exists())
                .andExpect(result -> assertThat(result.getResponse().getContentAsString()).doesNotContain("SECRET_SQL"));
        mvc.perform(get("/api/fail/tx")).andExpect(jsonPath("$.errorCode").exists());
        // An optimistic-locking failure maps to 409, a LockoutException to 423, a downstream HTTP
        // failure to 502 and an unavailable cache to 503.
        mvc.perform(get("/api/fail/lock")).andExpect(status().isConflict());
        mvc.perform(get("/api/fail/locked")).andExpect(status().isLocked());
        mvc.perform(get("/api/fail/downstream")).andExpect(status().isBadGateway());
        mvc.perform(get("/api/fail/cache")).andExpect(status().isServiceUnavailable());
        mvc.perform(get("/api/fail/other")).andExpect(status().isInternalServerError())
                .andExpect(result -> assertThat(result.getResponse().getContentAsString()).doesNotContain("boom"));
        // A blank name fails bean validation before the controller runs, and the 400 body lists
        // the violations.
        mvc.perform(post("/api/items").contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"\"}"))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.violations").isArray());

        LoginService.LoginResult login = login("ann", "secret");
        // A valid token passes authentication, so the controller's AccessDeniedException produces
        // a 403 with an errorCode instead of a 401.
        mvc.perform(get("/api/admin").header("Authorization", "Bearer " + login.accessToken()))
                .andExpect(status().isForbidden()).andExpect(jsonPath("$.errorCode").exists());
    }

    @Test
    void linksAreBuiltFromTheController() throws Exception {
        // The "/ctx" prefix comes from withContext in the controller, not from the request path.
        mvc.perform(get("/api/links/42")).andExpect(status().isOk())
                .andExpect(content().string(org.hamcrest.Matchers.endsWith("/ctx/api/42")));
    }
}
