/*
 * Assembles an Apache HttpClient 5 classic client from a request configuration and a pooled
 * connection manager. Settings are staged in a RequestConfig.Builder and a
 * HttpClientConnectionManagerBuilder. The pool setters check that the value is positive and then
 * forward to the latter, setTimeout writes to both, and build turns each into its product and
 * joins them.
 */
package io.ixlatra.appfuse.http;

import java.util.concurrent.TimeUnit;

import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.io.HttpClientConnectionManager;
import org.apache.hc.core5.util.Timeout;

public class HttpClientBuilder {
    /**
     * Default for the connection-request and response timeouts. The pool's connect and socket
     * timeouts default to the same 60 seconds inside the connection manager builder.
     */
    private static final int TIMEOUT = 60; // seconds

    private HttpClientConnectionManagerBuilder httpClientConnectionManagerBuilder;
    private final RequestConfig.Builder requestConfigBuilder;

    public static HttpClientBuilder create() {
        return new HttpClientBuilder();
    }

    public HttpClientBuilder() {
        // The connection request timeout bounds the wait to lease a pooled connection, and the
        // response timeout bounds the wait for response data.
        this.requestConfigBuilder =
                RequestConfig.custom()
                        .setConnectionRequestTimeout(Timeout.ofSeconds(TIMEOUT))
                        .setResponseTimeout(Timeout.ofSeconds(TIMEOUT));

        this.httpClientConnectionManagerBuilder = HttpClientConnectionManagerBuilder.create();
    }

    public HttpClientBuilder disableSSLVerification() {
        this.httpClientConnectionManagerBuilder = this.httpClientConnectionManagerBuilder.disableSSLVerification();
        return this;
    }

    public HttpClientBuilder setMaxTotal(int max) {
        if (max <= 0) {
            throw new IllegalArgumentException("maxTotal must be positive, got: " + max);
        }

        this.httpClientConnectionManagerBuilder = this.httpClientConnectionManagerBuilder.setMaxTotal(max);
        return this;
    }

    public HttpClientBuilder setDefaultMaxPerRoute(int max) {
        if (max <= 0) {
            throw new IllegalArgumentException("defaultMaxPerRoute must be positive, got: " + max);
        }

        this.httpClientConnectionManagerBuilder = this.httpClientConnectionManagerBuilder.setDefaultMaxPerRoute(max);
        return this;
    }

    /**
     * Sets one value for four timeouts: connect and socket on the pool, and connection request and
     * response on each request. Example: setTimeout(30, TimeUnit.SECONDS) converts to 30000 ms and
     * applies it to all four.
     */
    public HttpClientBuilder setTimeout(int timeout, TimeUnit timeUnit) {
        if (timeout <= 0) {
            throw new IllegalArgumentException("timeout must be positive, got: " + timeout);
        }

        if (timeUnit == null) {
            throw new IllegalArgumentException("timeUnit cannot be null");
        }

        long timeoutMillis = timeUnit.toMillis(timeout);

        this.httpClientConnectionManagerBuilder
                .setConnectTimeout(timeout, timeUnit)
                .setSocketTimeout(timeout, timeUnit);

        this.requestConfigBuilder
                .setConnectionRequestTimeout(Timeout.ofMilliseconds(timeoutMillis))
                .setResponseTimeout(Timeout.ofMilliseconds(timeoutMillis));

        return this;
    }

    /**
     * Each call builds a new connection manager, so clients from separate build calls do not share
     * a pool.
     */
    public CloseableHttpClient build() {
        RequestConfig config = this.requestConfigBuilder.build();
        HttpClientConnectionManager httpClientConnectionManager = this.httpClientConnectionManagerBuilder.build();

        return HttpClients
                .custom()
                .setDefaultRequestConfig(config)
                .setConnectionManager(httpClientConnectionManager)
                .build();
    }
}
