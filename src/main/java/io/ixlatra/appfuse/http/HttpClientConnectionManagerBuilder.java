/*
 * Configures and creates a PoolingHttpClientConnectionManager. The setters check and store pool
 * limits, connect and socket timeouts, and whether TLS certificates are checked. build copies the
 * timeouts into a ConnectionConfig and sets the pool sizes, and it installs a TLS strategy only
 * when verification was disabled. Timeouts are held in milliseconds, so any TimeUnit is converted
 * once, on entry.
 */
package io.ixlatra.appfuse.http;

import io.ixlatra.appfuse.http.exception.HttpClientException;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.apache.hc.client5.http.config.ConnectionConfig;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.ssl.DefaultClientTlsStrategy;
import org.apache.hc.client5.http.ssl.NoopHostnameVerifier;
import org.apache.hc.client5.http.ssl.TrustAllStrategy;
import org.apache.hc.core5.ssl.SSLContextBuilder;
import org.apache.hc.core5.util.Timeout;

public class HttpClientConnectionManagerBuilder {
    /**
     * Cap across all routes. One route cannot exceed DEFAULT_MAX_PER_ROUTE, so with the defaults
     * five busy hosts at 20 connections each fill the pool of 100.
     */
    private static final int DEFAULT_MAX_TOTAL = 100;
    private static final int DEFAULT_MAX_PER_ROUTE = 20;
    private static final int DEFAULT_CONNECT_TIMEOUT = 60;  // seconds
    private static final int DEFAULT_SOCKET_TIMEOUT = 60;   // seconds

    private int maxTotal = DEFAULT_MAX_TOTAL;
    private int defaultMaxPerRoute = DEFAULT_MAX_PER_ROUTE;
    /**
     * Stays true until disableSSLVerification is called, and no setter turns it back on.
     */
    private boolean sslVerification = true;
    // timeouts in milliseconds
    private long connectTimeout = DEFAULT_CONNECT_TIMEOUT * 1000L;
    private long socketTimeout = DEFAULT_SOCKET_TIMEOUT * 1000L;

    public static HttpClientConnectionManagerBuilder create() {
        return new HttpClientConnectionManagerBuilder();
    }

    public HttpClientConnectionManagerBuilder setMaxTotal(int max) {
        if (max <= 0) {
            throw new IllegalArgumentException("maxTotal must be positive, got: " + max);
        }

        this.maxTotal = max;
        return this;
    }

    public HttpClientConnectionManagerBuilder setDefaultMaxPerRoute(int max) {
        if (max <= 0) {
            throw new IllegalArgumentException("defaultMaxPerRoute must be positive, got: " + max);
        }

        this.defaultMaxPerRoute = max;
        return this;
    }

    /**
     * Example: setConnectTimeout(2, TimeUnit.MINUTES) stores 120000. TimeUnit.toMillis saturates
     * at Long.MAX_VALUE for values too large to fit in a long.
     */
    public HttpClientConnectionManagerBuilder setConnectTimeout(int timeout, TimeUnit timeUnit) {
        if (timeout <= 0) {
            throw new IllegalArgumentException("connectTimeout must be positive, got: " + timeout);
        }

        if (timeUnit == null) {
            throw new IllegalArgumentException("timeUnit cannot be null");
        }

        // convert to milliseconds
        this.connectTimeout = timeUnit.toMillis(timeout);

        return this;
    }

    /**
     * The socket timeout bounds the wait for data on an open connection, while the connect timeout
     * bounds establishing it.
     */
    public HttpClientConnectionManagerBuilder setSocketTimeout(int timeout, TimeUnit timeUnit) {
        if (timeout <= 0) {
            throw new IllegalArgumentException("socketTimeout must be positive, got: " + timeout);
        }

        if (timeUnit == null) {
            throw new IllegalArgumentException("timeUnit cannot be null");
        }

        // convert to milliseconds
        this.socketTimeout = timeUnit.toMillis(timeout);

        return this;
    }

    public HttpClientConnectionManagerBuilder disableSSLVerification() {
        this.sslVerification = false;

        return this;
    }

    public PoolingHttpClientConnectionManager build() {
        // The connect and socket timeouts reach every pooled connection through this default
        // ConnectionConfig.
        ConnectionConfig connectionConfig = ConnectionConfig.custom()
                .setConnectTimeout(Timeout.ofMilliseconds(this.connectTimeout))
                .setSocketTimeout(Timeout.ofMilliseconds(this.socketTimeout))
                .build();

        PoolingHttpClientConnectionManagerBuilder builder = PoolingHttpClientConnectionManagerBuilder.create()
                .setMaxConnTotal(this.maxTotal)
                .setMaxConnPerRoute(this.defaultMaxPerRoute)
                .setDefaultConnectionConfig(connectionConfig);

        // With verification off, TrustAllStrategy makes the SSLContext accept any server
        // certificate chain, and NoopHostnameVerifier skips matching the host name against the
        // certificate. With verification on, the pool keeps its default TLS setup.
        if (!this.sslVerification) {
            try {
                SSLContext sslContext = SSLContextBuilder.create()
                        .loadTrustMaterial(TrustAllStrategy.INSTANCE)
                        .build();

                builder.setTlsSocketStrategy(
                        new DefaultClientTlsStrategy(sslContext, NoopHostnameVerifier.INSTANCE)
                );

            } catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException e) {
                // The checked exceptions from building the SSLContext become an unchecked
                // HttpClientException with status 500, so build declares no checked exceptions.
                throw new HttpClientException(500, "Failed to create SSL context", e);
            }
        }

        return builder.build();
    }
}
