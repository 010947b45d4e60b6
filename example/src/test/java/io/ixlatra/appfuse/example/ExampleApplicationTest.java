/*
 * Boots the example once for the class through ExampleApplication.start with server.port=0, then
 * reads the port the server actually bound. One end-to-end flow runs over java.net.http. Its steps
 * are ordered because later steps reuse the login's access token: an authenticated call, an
 * anonymous rejection, a wrong password, the public report, then logout and a retry with the
 * revoked token.
 */
package io.ixlatra.appfuse.example;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.boot.web.server.context.WebServerApplicationContext;

/** Starts the example as main does, on a free port, and calls it over HTTP. */
class ExampleApplicationTest {

    static ConfigurableApplicationContext context;
    static String base;
    static final HttpClient HTTP = HttpClient.newHttpClient();

    @BeforeAll
    static void start() {
        context = ExampleApplication.start("--server.port=0");
        // With port 0 the server picks a free port, so the real port is read back from the web
        // server after startup.
        base = "http://127.0.0.1:" + ((WebServerApplicationContext) context).getWebServer().getPort();
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    static HttpRequest.Builder post(String path, String json) {
        return HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json));
    }

    @Test
    void loginMeReportAndLogout() throws Exception {
        HttpResponse<String> login = send(post("/api/login", "{\"username\":\"demo\",\"password\":\"demo-password\"}"));
        assertThat(login.statusCode()).isEqualTo(200);
        // The regex takes the accessToken value out of the JSON text without parsing it. If the
        // pattern does not match, the whole body is kept as the token and the following calls get
        // 401.
        String token = login.body().replaceAll(".*\"accessToken\":\"([^\"]+)\".*", "$1");

        HttpResponse<String> me = send(HttpRequest.newBuilder(URI.create(base + "/api/me")).header("Authorization", "Bearer " + token));
        assertThat(me.statusCode()).isEqualTo(200);
        // The greeting text comes from the app-home conf file, so this also checks that app.home
        // was set and read.
        assertThat(me.body()).contains("\"user\":\"demo\"", "Hello from the example's conf folder");

        HttpResponse<String> anonymous = send(HttpRequest.newBuilder(URI.create(base + "/api/me")));
        assertThat(anonymous.statusCode()).isEqualTo(401);
        assertThat(anonymous.headers().firstValue("Content-Type")).hasValueSatisfying(v -> assertThat(v).contains("problem+json"));

        HttpResponse<String> wrong = send(post("/api/login", "{\"username\":\"demo\",\"password\":\"nope\"}"));
        assertThat(wrong.statusCode()).isEqualTo(401);
        assertThat(wrong.body()).contains("\"status\":401");

        HttpResponse<byte[]> report = HTTP.send(HttpRequest.newBuilder(URI.create(base + "/api/report")).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertThat(report.statusCode()).isEqualTo(200);
        // A PDF file starts with the bytes %PDF-, so the first five bytes confirm that a PDF came
        // back.
        assertThat(new String(report.body(), 0, 5)).isEqualTo("%PDF-");

        assertThat(send(post("/api/logout", "{}").header("Authorization", "Bearer " + token)).statusCode()).isEqualTo(200);
        // The token that worked earlier now gets 401, which shows that logout placed it on the
        // blacklist the filter chain checks.
        assertThat(send(HttpRequest.newBuilder(URI.create(base + "/api/me")).header("Authorization", "Bearer " + token)).statusCode())
                .isEqualTo(401);
    }
}
