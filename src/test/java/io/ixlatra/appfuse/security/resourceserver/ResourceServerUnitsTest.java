/*
 * Unit tests that exercise resource-server building blocks without a Spring context: a federated
 * JWT decoder pointed at a local HTTP server acting as an OpenID issuer, tenant id resolution and
 * scoped overrides in TenantContext, exception-to-ProblemDetail mapping and disclosure policies,
 * the public endpoint registry with request binding, and OAuth2 client token caching and refresh.
 * Tests that need HTTP call startServer and then register their handler contexts, because the port
 * and therefore the base URL is only known after the server starts. The shared server field and
 * the thread-bound security and tenant state are reset after every test, so nothing carries into
 * the next one.
 */
package io.ixlatra.appfuse.security.resourceserver;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.ixlatra.appfuse.error.ExceptionMapper;
import io.ixlatra.appfuse.error.ExceptionMappingRegistry;
import io.ixlatra.appfuse.error.ExceptionResponseMapper;
import io.ixlatra.appfuse.error.MaximalErrorDisclosurePolicy;
import io.ixlatra.appfuse.error.MinimalErrorDisclosurePolicy;
import io.ixlatra.appfuse.error.ProblemDetailFactory;
import io.ixlatra.appfuse.exception.InvalidDataException;
import io.ixlatra.appfuse.oauth2.AccessToken;
import io.ixlatra.appfuse.oauth2.OAuth2Authenticator;
import io.ixlatra.appfuse.security.tenant.TenantAwareUserDetails;
import io.ixlatra.appfuse.security.tenant.TenantContext;
import io.ixlatra.appfuse.security.tenant.resolver.CompositeTenantIdResolver;
import io.ixlatra.appfuse.security.tenant.resolver.JwtClaimTenantIdResolver;
import io.ixlatra.appfuse.security.tenant.resolver.UserDetailsTenantIdResolver;
import io.ixlatra.appfuse.web.url.PublicEndpoint;
import io.ixlatra.appfuse.web.url.PublicEndpointRegistry;
import io.ixlatra.appfuse.web.url.PublicEndpointRequest;
import io.ixlatra.appfuse.web.url.PublicOrigin;
import io.ixlatra.appfuse.web.url.PublicServerUrl;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.ProblemDetail;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;

class ResourceServerUnitsTest {

    /**
     * Stays null unless a test calls startServer, which is why stop checks it before stopping.
     */
    HttpServer server;

    /**
     * Clears the thread-bound state as well as the server:
     * tenantContextResolvesFromClaimsUserDetailsAndScopes sets an authentication and configures a
     * resolver, and leaving either in place would change what TenantContext resolves in later
     * tests on the same thread.
     */
    @AfterEach
    void stop() {
        if (server != null) {
            // A delay of 0 stops the server immediately rather than waiting for open exchanges to
            // finish.
            server.stop(0);
        }
        SecurityContextHolder.clearContext();
        TenantContext.clear();
        // Resets the resolver installed with CompositeTenantIdResolver.withDefaults(); clearing
        // the current tenant alone would leave it configured.
        TenantContext.configure(null);
    }

    /**
     * The declared length is the UTF-8 byte count, not the string length, so Content-Length stays
     * correct even if the JSON held multi-byte characters; closing the exchange ends the response.
     */
    private static void reply(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private String startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Test
    void federatedDecoderAcceptsTheIssuersTokensAndMapsScopes() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        // The key id "k1" must match the kid in the JWS header built below, so the decoder can
        // select this key from the published JWK set.
        RSAKey jwk = new RSAKey.Builder((RSAPublicKey) pair.getPublic()).keyID("k1").build();
        String issuer = startServer();
        // The issuer in the discovery document must equal the URL handed to jwtDecoder, and
        // jwks_uri points back at this server; both contexts exist before the decoder is created,
        // so they are there whenever it fetches them.
        server.createContext("/.well-known/openid-configuration", ex -> reply(ex,
                "{\"issuer\":\"" + issuer + "\",\"jwks_uri\":\"" + issuer + "/jwks\",\"subject_types_supported\":[\"public\"]}"));
        server.createContext("/jwks", ex -> reply(ex, new JWKSet(jwk).toString()));

        // FEDERATED mode with a blank issuer (a single space) is rejected with
        // IllegalStateException.
        assertThatThrownBy(() -> ResourceServerFactory.validateMode(AuthMode.FEDERATED, " ")).isInstanceOf(IllegalStateException.class);
        JwtDecoder decoder = ResourceServerFactory.jwtDecoder(AuthMode.FEDERATED, null, issuer);
        // The expiry is one minute ahead so the token is still valid when decoded a moment later.
        SignedJWT signed = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID("k1").build(),
                new JWTClaimsSet.Builder().issuer(issuer).subject("ann").claim("scope", "orders:read orders:write")
                        .claim("roles", List.of("auditor")).expirationTime(new Date(System.currentTimeMillis() + 60_000)).build());
        signed.sign(new RSASSASigner((RSAPrivateKey) pair.getPrivate()));

        Jwt jwt = decoder.decode(signed.serialize());
        assertThat(jwt.getSubject()).isEqualTo("ann");
        // The space-separated scope "orders:read orders:write" yields two authorities with no
        // prefix, and roles ["auditor"] yields "ROLE_auditor"; containsExactly also fixes the
        // order, with scopes first.
        assertThat(ResourceServerFactory.authenticationConverter(AuthMode.FEDERATED).convert(jwt).getAuthorities())
                .extracting(GrantedAuthority::getAuthority).containsExactly("orders:read", "orders:write", "ROLE_auditor");
    }

    /**
     * The record component is named getTenantId, so the generated accessor is getTenantId();
     * UserDetailsTenantIdResolver reads "globex" from it below.
     */
    record TenantUser(String getTenantId) implements TenantAwareUserDetails {
    }

    @Test
    void tenantContextResolvesFromClaimsUserDetailsAndScopes() throws Exception {
        // Built directly with the Jwt builder, so no signature or decoding is involved; the claim
        // "tenantId" is what JwtClaimTenantIdResolver picks up.
        Jwt jwt = Jwt.withTokenValue("t").header("alg", "none").subject("ann").claim("tenantId", "acme").build();
        assertThat(new JwtClaimTenantIdResolver().resolve(new JwtAuthenticationToken(jwt))).isEqualTo("acme");
        assertThat(new UserDetailsTenantIdResolver().resolve(new TestingAuthenticationToken(new TenantUser("globex"), null))).isEqualTo("globex");

        // From here getCurrentTenantId derives the tenant from the current Authentication, giving
        // "acme" from the JWT claim.
        TenantContext.configure(CompositeTenantIdResolver.withDefaults());
        SecurityContextHolder.getContext().setAuthentication(new JwtAuthenticationToken(jwt));
        assertThat(TenantContext.getCurrentTenantId()).isEqualTo("acme");
        // supplyAs, callAs and runAs each override the tenant only while their callback runs;
        // afterwards the lookup falls back to the authentication-derived "acme".
        assertThat(TenantContext.supplyAs("t2", TenantContext::getCurrentTenantId)).isEqualTo("t2");
        assertThat(TenantContext.callAs("t3", TenantContext::getCurrentTenantId)).isEqualTo("t3");
        List<String> seen = new ArrayList<>();
        TenantContext.runAs("t4", () -> seen.add(TenantContext.getCurrentTenantId()));
        assertThat(seen).containsExactly("t4");
        assertThat(TenantContext.getCurrentTenantId()).isEqualTo("acme");

        // With no authentication and no override, hasTenantContext is false and getCurrentTenantId
        // throws instead of returning null.
        SecurityContextHolder.clearContext();
        assertThat(TenantContext.hasTenantContext()).isFalse();
        assertThatThrownBy(TenantContext::getCurrentTenantId).isInstanceOf(IllegalStateException.class);
    }

    @Test
    void errorMappingIsExtensibleAndDisclosureIsPolicyDriven() {
        ExceptionMappingRegistry registry = new ExceptionMappingRegistry();
        // supports decides whether the registry uses this mapper; map builds a 422 problem and
        // adds the errorCode "not-supported".
        registry.register(new ExceptionMapper<UnsupportedOperationException>() {
            @Override
            public boolean supports(Exception exception) {
                return exception instanceof UnsupportedOperationException;
            }

            @Override
            public ProblemDetail map(UnsupportedOperationException exception) {
                return ProblemDetailFactory.withErrorCode(ProblemDetailFactory.unprocessableEntity("nope"), "not-supported");
            }
        });
        // The error code set by withErrorCode is stored in the ProblemDetail properties map.
        assertThat(registry.map(new UnsupportedOperationException()).getProperties()).containsEntry("errorCode", "not-supported");

        ExceptionResponseMapper mapper = new ExceptionResponseMapper(registry);
        // The "${0}" placeholder is filled from the first argument, so "bad ${0}" with "x" becomes
        // "bad x".
        assertThat(mapper.toProblemDetail(new InvalidDataException("bad ${0}", "x")).getDetail()).isEqualTo("bad x");
        assertThat(ProblemDetailFactory.fromStatusCode(502, "upstream").getStatus()).isEqualTo(502);

        // Each policy receives both a detailed and a minimal variant plus the cause: the maximal
        // one adds exceptionMessage and stackTrace properties, the minimal one returns the generic
        // detail.
        ProblemDetail detailed = ProblemDetailFactory.internalError("SQL failed: select");
        ProblemDetail minimal = ProblemDetailFactory.internalError("An unexpected error occurred");
        IllegalStateException cause = new IllegalStateException("secret detail");
        assertThat(new MaximalErrorDisclosurePolicy().disclose(detailed, minimal, cause).getProperties())
                .containsEntry("exceptionMessage", "secret detail").containsKey("stackTrace");
        assertThat(new MinimalErrorDisclosurePolicy().disclose(detailed, minimal, cause).getDetail()).isEqualTo("An unexpected error occurred");
    }

    @Test
    void publicEndpointsAreFoundByOriginAuthorityAndBoundToRequests() {
        PublicEndpoint platform = new PublicEndpoint("main", null, PublicServerUrl.of("https://app.example.test/"),
                Map.of("web", PublicServerUrl.of("https://www.example.test")), Set.of());
        // Upper-case host with an explicit port 443; the lookups below find it by a lower-case
        // origin without a port and by the authority "acme.example.test:443".
        PublicEndpoint tenant = new PublicEndpoint("acme", "acme", PublicServerUrl.of("https://ACME.example.test:443"),
                Map.of(), Set.of("acme-oidc"));
        PublicEndpointRegistry registry = new PublicEndpointRegistry(List.of(platform, tenant),
                Set.of(PublicOrigin.of("https://old.example.test")));

        // Here platform() returns the entry created with a null second argument.
        assertThat(registry.platform()).isEqualTo(platform);
        assertThat(registry.byOrigin(PublicOrigin.of("https://acme.example.test"))).contains(tenant);
        assertThat(registry.byAuthority("acme.example.test:443")).contains(tenant);
        assertThat(registry.isRetiredAuthority("old.example.test")).isTrue();
        assertThat(platform.frontend("web").baseUri().toString()).isEqualTo("https://www.example.test");
        // Both a non-HTTP(S) scheme and a URL carrying user info are refused with
        // IllegalArgumentException.
        assertThatThrownBy(() -> PublicServerUrl.of("ftp://x.example.test")).isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> PublicServerUrl.of("https://user@x.example.test")).isInstanceOf(IllegalArgumentException.class);

        String context = tenant.binding().credentialContext();
        // Each endpoint's binding yields a different credential context, 43 characters long here.
        assertThat(context).hasSize(43).isNotEqualTo(platform.binding().credentialContext());

        MockHttpServletRequest request = new MockHttpServletRequest();
        // A request with no bound endpoint throws; once bound to tenant, binding it again to
        // another endpoint throws too.
        assertThatThrownBy(() -> PublicEndpointRequest.current(request)).isInstanceOf(IllegalStateException.class);
        PublicEndpointRequest.bind(request, tenant);
        assertThat(PublicEndpointRequest.current(request)).isEqualTo(tenant);
        assertThatThrownBy(() -> PublicEndpointRequest.bind(request, platform)).isInstanceOf(IllegalStateException.class);
    }

    @Test
    void oauth2ClientTokensAreFetchedCachedAndRefreshed() throws Exception {
        String base = startServer();
        List<String> grants = new ArrayList<>();
        // Records each grant type and answers the initial grant with "first" (expires_in 61) and a
        // refresh with "second" (expires_in 3600); both responses carry refresh token "r-1".
        server.createContext("/token", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Picks the grant type out of the form body, for example
            // "grant_type=client_credentials&scope=api" becomes "client_credentials".
            grants.add(body.replaceAll(".*grant_type=([a-z_]+).*", "$1"));
            boolean refresh = body.contains("grant_type=refresh_token");
            reply(ex, "{\"access_token\":\"" + (refresh ? "second" : "first") + "\",\"token_type\":\"bearer\","
                    + "\"expires_in\":" + (refresh ? 3600 : 61) + ",\"refresh_token\":\"r-1\"}");
        });
        OAuth2Authenticator authenticator = new OAuth2Authenticator();
        OAuth2Authenticator.OAuth2Config config = new OAuth2Authenticator.OAuth2Config();
        config.setClientId("client");
        config.setClientSecret("s3cret");
        config.setTokenEndpoint(base + "/token");
        config.setScope("api");

        assertThat(authenticator.getAccessToken(config)).isEqualTo("first");
        // The second call is served from the cache, so only one grant reaches the server.
        assertThat(authenticator.getAccessToken(config)).isEqualTo("first");
        assertThat(grants).containsExactly("client_credentials");
        // The test relies on the authenticator renewing early: a 61-second token must still count
        // as fresh right after issue, yet as due for renewal 1.2 seconds later; a longer
        // expires_in or a shorter sleep would let the third call hit the cache.
        Thread.sleep(1200);
        assertThat(authenticator.getAccessToken(config)).isEqualTo("second");
        // The renewal uses the refresh_token grant because the first response included a refresh
        // token.
        assertThat(grants).containsExactly("client_credentials", "refresh_token");

        AccessToken token = new AccessToken();
        // The exp claim is base64url-encoded without padding into the middle of a three-part token
        // "h.<payload>.s"; only that segment carries data, and its far-future exp makes
        // isNotExpired true.
        String payload = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString("{\"exp\":4102444800}".getBytes(StandardCharsets.UTF_8));
        token.setAccess_token("h." + payload + ".s");
        assertThat(token.getExpiryDate()).isEqualTo(Instant.ofEpochSecond(4102444800L));
        assertThat(token.isNotExpired()).isTrue();
    }
}
