/*
 * Runs StandardHttpClient and its helpers against a JDK HttpServer on a loopback port chosen at
 * start-up, with handlers for JSON, XML, error statuses, a gateway and an endpoint that fails
 * twice. Handlers record what they received in the shared seen map, which tests read after their
 * own call, and the flaky counter lets retry tests assert exact attempt counts. start() must run
 * first because base holds the bound port. The captured console output is used only by the logging
 * test.
 */
package io.ixlatra.appfuse.http;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.ixlatra.appfuse.exception.ApplicationException;
import io.ixlatra.appfuse.exception.NotFoundException;
import io.ixlatra.appfuse.http.exception.HttpClientException;
import io.ixlatra.appfuse.http.logging.HttpRequestLog;
import io.ixlatra.appfuse.http.logging.HttpResponseLog;
import io.ixlatra.appfuse.http.logging.LoggingInterceptor;
import io.ixlatra.appfuse.http.logging.SensitiveDataMasker;
import io.ixlatra.appfuse.http.logging.Slf4jLogHandler;
import io.ixlatra.appfuse.http.retry.LinearBackoffRetryStrategy;
import io.ixlatra.appfuse.oauth2.AccessToken;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

@ExtendWith(OutputCaptureExtension.class)
class StandardHttpClientTest {

    /**
     * Binding target for the JSON replies; the /item reply also carries a password field, which
     * must not stop it binding to a pen with quantity 2.
     */
    public record Item(String name, int qty) {
    }

    static HttpServer server;
    static String base;
    /**
     * Concurrent because handlers write it on the server's thread while tests read it; entries are
     * overwritten by later requests and never cleared.
     */
    static final Map<String, String> seen = new ConcurrentHashMap<>();
    static final AtomicInteger flaky = new AtomicInteger();

    /**
     * A length of -1 tells HttpServer there is no body, while 0 would mean a chunked body, so an
     * empty reply sends -1 and skips the write; the exchange is closed either way.
     */
    static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            ex.getResponseBody().write(bytes);
        }
        ex.close();
    }

    @BeforeAll
    static void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/item", ex -> {
            // String.valueOf turns a missing header into the text null, since ConcurrentHashMap
            // refuses null values.
            seen.put("auth", String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            seen.put("method", ex.getRequestMethod());
            seen.put("body", body);
            // The reply carries a password field so the logging test can check that the masker
            // hides it.
            reply(ex, 200, "application/json", "{\"name\":\"pen\",\"qty\":2,\"password\":\"p4ss\"}");
        });
        server.createContext("/items", ex -> reply(ex, 200, "application/json", "[{\"name\":\"a\",\"qty\":1},{\"name\":\"b\",\"qty\":2}]"));
        server.createContext("/xml", ex -> reply(ex, 200, "application/xml", "<root><v>1</v></root>"));
        server.createContext("/missing", ex -> reply(ex, 404, "text/plain", "nope"));
        server.createContext("/broken", ex -> reply(ex, 500, "text/plain", "boom"));
        server.createContext("/gateway", ex -> {
            seen.put("forwarded", String.valueOf(ex.getRequestHeaders().getFirst("Forwarded-URL")));
            seen.put("gatewayMethod", ex.getRequestMethod());
            reply(ex, 200, "text/plain", "via gateway");
        });
        server.createContext("/flaky", ex -> {
            // The first two hits close without a reply and the third answers, so only a caller
            // that gets a third attempt in sees success.
            if (flaky.incrementAndGet() <= 2) {
                ex.close(); // no response: the client sees an I/O failure
                return;
            }
            reply(ex, 200, "text/plain", "finally");
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    private static StandardHttpClient client() {
        // A small pool of 4 connections with 2 per route, so leaked connections show up quickly;
        // the service name is what downstream failures report.
        return StandardHttpClient.builder().withMaxTotal(4).withDefaultMaxPerRoute(2).withTimeout(2000).withServiceName("items").build();
    }

    @Test
    void getAndPostWithJsonBodiesAndPoolStats() throws Exception {
        try (StandardHttpClient client = client()) {
            ClassicHttpResponse get = client.execute(new HttpGet(base + "/item"));
            assertThat(client.getResponseParser().read(get, Item.class)).isEqualTo(new Item("pen", 2));

            HttpPost post = new HttpPost(base + "/item");
            post.setEntity(new StringEntity("{\"name\":\"x\"}", ContentType.APPLICATION_JSON));
            // The second argument is the count the flaky test varies, where 0 allows a single
            // attempt; the POST body must reach the handler unchanged.
            ClassicHttpResponse posted = client.execute(post, 1);
            assertThat(posted.getCode()).isEqualTo(200);
            // Consuming the entity releases its connection back to the pool.
            EntityUtils.consume(posted.getEntity());
            assertThat(seen).containsEntry("method", "POST").containsEntry("body", "{\"name\":\"x\"}");
            assertThat(client.getTotalStats().getMax()).isEqualTo(4);
        }
    }

    @Test
    void bearerTokenFromTheAuthenticatorIsSent() throws Exception {
        AccessToken token = new AccessToken();
        token.setAccess_token("tok-123");
        // The token from the authenticator must arrive as a Bearer Authorization header.
        try (StandardHttpClient client = StandardHttpClient.builder().withAuthenticator(() -> token).build()) {
            EntityUtils.consume(client.execute(new HttpGet(base + "/item")).getEntity());
        }
        assertThat(seen).containsEntry("auth", "Bearer tok-123");
    }

    @Test
    void gatewayReceivesTheRequestWithForwardedUrl() throws Exception {
        // The request names a host that is never contacted: it goes to the gateway URL with its
        // method kept and its full original URL in the Forwarded-URL header.
        try (StandardHttpClient client = StandardHttpClient.builder().usingGateway(URI.create(base + "/gateway").toURL()).build()) {
            ClassicHttpResponse response = client.execute(new HttpGet("http://orders.internal/api/orders?id=7"));
            assertThat(client.getResponseParser().readAsText(response)).isEqualTo("via gateway");
        }
        assertThat(seen).containsEntry("forwarded", "http://orders.internal/api/orders?id=7").containsEntry("gatewayMethod", "GET");
    }

    @Test
    void errorStatusesRaiseAndDoNotExhaustThePool() throws Exception {
        try (StandardHttpClient client = client()) {
            // Five 404 calls exceed the two connections allowed per route, so if an error response
            // kept its connection the third call would wait on the pool; afterwards none may be
            // leased.
            for (int i = 0; i < 5; i++) {
                assertThatThrownBy(() -> client.execute(new HttpGet(base + "/missing")))
                        .isInstanceOfSatisfying(HttpClientException.class, e -> {
                            assertThat(e.getStatusCode()).isEqualTo(404);
                            assertThat(e.isDownstreamResponse()).isTrue();
                            assertThat(e.getDownstreamFailure().orElseThrow().serviceName()).isEqualTo("items");
                        });
            }
            assertThat(client.getTotalStats().getLeased()).isZero();
        }
        // The mapper replaces the default exception: its placeholders take the status and the body
        // text, giving Upstream said 500: boom for the /broken reply.
        DownstreamErrorMapper mapper = (failure, response, parser) ->
                Optional.of(new NotFoundException("Upstream said ${0}: ${1}", failure.statusCode(), parser.readAsText(response)));
        try (StandardHttpClient client = StandardHttpClient.builder().withDownstreamErrorMapper(mapper).build()) {
            assertThatThrownBy(() -> client.execute(new HttpGet(base + "/broken")))
                    .isInstanceOf(ApplicationException.class).hasMessage("Upstream said 500: boom");
        }
    }

    @Test
    void retriesUntilTheServerAnswers() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        // The first two calls throw and the third returns, so three attempts are enough to reach
        // up.
        String value = new LinearBackoffRetryStrategy(10).execute(() -> {
            if (calls.incrementAndGet() < 3) {
                throw new IOException("down");
            }
            return "up";
        }, 3);
        assertThat(value).isEqualTo("up");

        // Reset so the counts below hold however often the test runs.
        flaky.set(0);
        try (StandardHttpClient client = client()) {
            // A count of 0 makes one attempt: the first hit fails and the counter ends at 1.
            assertThatThrownBy(() -> client.execute(new HttpGet(base + "/flaky"), 0)).isInstanceOf(HttpClientException.class);
            assertThat(flaky.get()).isEqualTo(1);
            // With a count of 3 the second hit fails and the third answers, leaving the counter at
            // 3.
            ClassicHttpResponse response = client.execute(new HttpGet(base + "/flaky"), 3);
            assertThat(client.getResponseParser().readAsText(response)).isEqualTo("finally");
        }
        assertThat(flaky.get()).isEqualTo(3);
    }

    @Test
    void parsesListsDocumentsAndRequests() throws Exception {
        try (StandardHttpClient client = client()) {
            // readAsList keeps the array order, and readAsDocument parses the XML into a DOM.
            List<Item> items = client.getResponseParser().readAsList(client.execute(new HttpGet(base + "/items")), Item.class);
            assertThat(items).containsExactly(new Item("a", 1), new Item("b", 2));
            assertThat(client.getResponseParser().readAsDocument(client.execute(new HttpGet(base + "/xml")))
                    .getElementsByTagName("v").item(0).getTextContent()).isEqualTo("1");
        }
        HttpPost request = new HttpPost(base + "/item");
        request.setEntity(new StringEntity("{\"name\":\"r\",\"qty\":5}", ContentType.APPLICATION_JSON));
        // HttpRequestParser binds the JSON entity of an outgoing request the same way the response
        // parser binds a reply.
        assertThat(new HttpRequestParser().read((ClassicHttpRequest) request, Item.class)).isEqualTo(new Item("r", 5));
    }

    @Test
    void loggingMasksSecretsAndLeavesTheBodyReadable(CapturedOutput output) throws Exception {
        // Both bodies are logged through SLF4J at INFO with the masker applied.
        LoggingInterceptor logging = LoggingInterceptor.builder()
                .logHandler(new Slf4jLogHandler(Slf4jLogHandler.LogLevel.INFO, true))
                .masker(new SensitiveDataMasker())
                .includeRequestBody(true)
                .includeResponseBody(true)
                .build();
        try (StandardHttpClient client = StandardHttpClient.builder().withInterceptor(logging).build()) {
            HttpPost post = new HttpPost(base + "/item");
            post.setHeader("Authorization", "Bearer very-secret");
            // A single-use stream entity checks that logging the request body still leaves the
            // full body for the server, as the seen entry confirms.
            post.setEntity(new org.apache.hc.core5.http.io.entity.InputStreamEntity(
                    new java.io.ByteArrayInputStream("{\"password\":\"hunter2\"}".getBytes(StandardCharsets.UTF_8)), ContentType.APPLICATION_JSON));
            ClassicHttpResponse response = client.execute(post);
            assertThat(client.getResponseParser().read(response, Item.class)).isEqualTo(new Item("pen", 2));
        }
        assertThat(seen).containsEntry("body", "{\"password\":\"hunter2\"}");
        // The log must show the path but neither the bearer token, the request's password nor the
        // response's password.
        assertThat(output).contains("/item").doesNotContain("very-secret", "hunter2", "p4ss");
    }

    @Test
    void rawBuildersGiveAWorkingClient() throws Exception {
        // Both project builders must yield working Apache clients; each call passes a response
        // handler, which consumes the response and releases the connection.
        try (CloseableHttpClient raw = HttpClients.custom()
                .setConnectionManager(HttpClientConnectionManagerBuilder.create().setMaxTotal(2).setDefaultMaxPerRoute(1)
                        .setConnectTimeout(1, java.util.concurrent.TimeUnit.SECONDS).build())
                .build();
             CloseableHttpClient built = HttpClientBuilder.create().setMaxTotal(2).setTimeout(1, java.util.concurrent.TimeUnit.SECONDS).build()) {
            String text = raw.execute(new HttpGet(base + "/xml"), r -> EntityUtils.toString(r.getEntity()));
            Integer code = built.execute(new HttpGet(base + "/xml"), r -> r.getCode());
            assertThat(text).contains("<v>1</v>");
            assertThat(code).isEqualTo(200);
        }
    }
}
