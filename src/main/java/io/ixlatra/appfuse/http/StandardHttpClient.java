/*
 * Sends blocking HTTP requests through a pooled Apache HttpClient 5 and turns error statuses into
 * exceptions. Each execute call builds a log target, adds a Bearer header from the token supplier
 * when the request has none, runs the before-interceptors, rewrites the request for a gateway if
 * one is set, and runs it through the retry strategy. A successful response goes to the
 * after-interceptors and is returned open; an error status is translated by the optional
 * downstream mapper or the default exception mapper, and failures reach the error-interceptors.
 * The nested builder turns pool limits, timeouts, gateway and interceptors into one client.
 */
package io.ixlatra.appfuse.http;

import io.ixlatra.appfuse.exception.ApplicationException;
import io.ixlatra.appfuse.http.exception.BadRequestException;
import io.ixlatra.appfuse.http.exception.DownstreamHttpFailure;
import io.ixlatra.appfuse.http.exception.HttpClientException;
import io.ixlatra.appfuse.http.exception.HttpExceptionMapper;
import io.ixlatra.appfuse.http.gateway.GatewayForwarder;
import io.ixlatra.appfuse.http.logging.HttpClientInterceptor;
import io.ixlatra.appfuse.http.logging.HttpLogHandler;
import io.ixlatra.appfuse.http.logging.InterceptorContext;
import io.ixlatra.appfuse.http.logging.LoggingInterceptor;
import io.ixlatra.appfuse.http.logging.SensitiveDataMasker;
import io.ixlatra.appfuse.http.retry.LinearBackoffRetryStrategy;
import io.ixlatra.appfuse.http.retry.RetryStrategy;
import io.ixlatra.appfuse.oauth2.AccessToken;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.protocol.HttpClientContext;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.HttpHeaders;
import org.apache.hc.core5.io.Closer;
import org.apache.hc.core5.pool.PoolStats;
import org.apache.hc.core5.util.Timeout;

/**
 * Standard HTTP client with connection pooling and optional retry logic.
 *
 * <h2>Token-Based Authentication</h2>
 * <p>Provide an {@link AccessToken} supplier via {@link #setAuthenticator(Supplier)}; the access token
 * is injected as a Bearer token in the Authorization header for each request.</p>
 *
 * @see HttpClientConnectionManagerBuilder
 */

@Getter
@Setter
@Slf4j
public class StandardHttpClient implements AutoCloseable {
    /**
     * Seconds, used for the connection-request and response timeouts of the two shorter
     * constructors and as the builder's default timeout.
     */
    private static final int TIMEOUT = 60;
    /**
     * Default retry count, so execute(request) makes a single attempt unless the Lombok-generated
     * setRetries raises it.
     */
    private static final int RETRIES = 0;
    public static final String FORWARDED_URL_HEADER = "Forwarded-URL";

    private final PoolingHttpClientConnectionManager connectionManager;
    private final CloseableHttpClient httpClient;
    private final HttpRequestParser httpRequestParser = new HttpRequestParser();
    private final HttpResponseParser responseParser = new HttpResponseParser();
    /**
     * Interceptors run in the order they were added; the same list serves the before, after and
     * error hooks.
     */
    private final List<HttpClientInterceptor> interceptors = new ArrayList<>();
    private final RetryStrategy retryStrategy;
    private final HttpExceptionMapper exceptionMapper;

    /**
     * Retry count used by the one-argument execute; read on each call, so changing it affects
     * later requests only.
     */
    private int retries = RETRIES;
    /**
     * When set, its token is added to requests that carry no Authorization header; the setter is
     * generated by Lombok.
     */
    private Supplier<AccessToken> authenticator;
    private URL gateway;
    /**
     * Derived from gateway by setGateway and null when no gateway is set; forwardViaGateway checks
     * this field, not gateway.
     */
    private GatewayForwarder gatewayForwarder;
    private String serviceName;
    private DownstreamErrorMapper downstreamErrorMapper;

    /**
     * Creates an HTTP client with default configuration.
     *
     * <p>Default settings:</p>
     * <ul>
     *   <li>Timeout: 60 seconds for connection requests and responses</li>
     * </ul>
     *
     */

    public StandardHttpClient() {
        // Only the request timeouts are set here; pool size and connect or socket timeouts are
        // whatever the connection manager builder yields by default, unlike the nested builder,
        // which sets them all from one timeout.
        this(
                HttpClientConnectionManagerBuilder.create().build(),
                RequestConfig.custom()
                        .setConnectionRequestTimeout(Timeout.ofSeconds(TIMEOUT))
                        .setResponseTimeout(Timeout.ofSeconds(TIMEOUT))
                        .build()
        );
    }

    /**
     * Creates an HTTP client with custom connection manager.
     *
     * @param connectionManager Custom connection manager with pool configuration
     */

    public StandardHttpClient(PoolingHttpClientConnectionManager connectionManager) {
        this(
                connectionManager,
                RequestConfig.custom()
                        .setConnectionRequestTimeout(Timeout.ofSeconds(TIMEOUT))
                        .setResponseTimeout(Timeout.ofSeconds(TIMEOUT))
                        .build()
        );
    }

    /**
     * Creates an HTTP client with custom connection manager and request configuration.
     *
     * @param connectionManager Custom connection manager with pool configuration
     * @param requestConfig     Request configuration (timeouts, etc.)
     */

    public StandardHttpClient(PoolingHttpClientConnectionManager connectionManager, RequestConfig requestConfig) {
        this.connectionManager = connectionManager;
        // The client's own automatic retries are turned off so attempts come only from the retry
        // strategy; otherwise each strategy attempt could itself be retried and the attempt counts
        // would multiply.
        this.httpClient = HttpClients.custom()
                .setConnectionManager(this.connectionManager)
                .setDefaultRequestConfig(requestConfig)
                .disableAutomaticRetries()
                .build();
        this.retryStrategy = new LinearBackoffRetryStrategy();
        this.exceptionMapper = new HttpExceptionMapper();
    }

    /**
     * Gets an access token from the authenticator; fails if no authenticator is configured.
     */
    private AccessToken getAccessToken() {
        // addAuthorizationIfNeeded checks requireAuthenticate first, so this error is not raised
        // from that path.
        if (this.authenticator == null) throw new HttpClientException(500, "Missing the authenticator");
        return authenticator.get();
    }

    /**
     * Checks if an authenticator is configured.
     */
    private boolean requireAuthenticate() {
        return authenticator != null;
    }

    /**
     * Set optional gateway base URL for proxy routing.
     * If null, requests go directly to destination URLs.
     */
    public void setGateway(URL gateway) {
        this.gateway = gateway;
        // Keeps gateway and gatewayForwarder in step; Lombok does not generate a setter where this
        // explicit one exists, so every change of the gateway rebuilds or clears the forwarder
        // here.
        this.gatewayForwarder = gateway != null ? new GatewayForwarder(gateway) : null;
    }


    /**
     * Optional logical downstream name used in error logs.
     * Example: "download-svc", "aws-svc".
     */
    public void setServiceName(String serviceName) {
        // A blank name is rejected instead of stored because describeDownstreamFailure would
        // otherwise fall back to the host anyway; clearing the name back to null is not possible
        // through this setter.
        if (serviceName == null || serviceName.isBlank()) {
            throw new IllegalArgumentException("serviceName must not be blank");
        }
        this.serviceName = serviceName;
    }

    /**
     * Optional mapper that translates downstream error responses into application exceptions.
     */
    public void setDownstreamErrorMapper(DownstreamErrorMapper downstreamErrorMapper) {
        this.downstreamErrorMapper = downstreamErrorMapper;
    }

    /**
     * Null interceptors are ignored, so the loops that call the hooks never meet a null entry.
     */
    public void addInterceptor(HttpClientInterceptor interceptor) {
        if (interceptor != null) {
            this.interceptors.add(interceptor);
        }
    }

    /**
     * Executes HTTP request with configured number of retries.
     *
     * <p><strong>Authentication Behavior:</strong></p>
     * <p>If a {@link #setAuthenticator(Supplier) token supplier is configured} and the request has no
     * Authorization header, requests are sent with:</p>
     *
     * <ol>
     *   <li>Fetch access token from the token supplier</li>
     *   <li>Add access token as Bearer header to the request</li>
     * </ol>
     *
     * @param request HTTP request (GET, POST, PUT, DELETE, etc.)
     * @return HTTP response with status code and body
     *
     */

    public ClassicHttpResponse execute(ClassicHttpRequest request) {
        // Delegates with the current retries field, which is 0 unless changed.
        return execute(request, retries);
    }

    /**
     * Executes HTTP request with specified number of retries.
     *
     * @param request HTTP request
     * @param retries Number of retry attempts on failure (0 = no retry)
     * @return HTTP response with status code and body
     */

    public ClassicHttpResponse execute(ClassicHttpRequest request, int retries) {
        // One context per call is shared by all interceptors and by the retry listener, so
        // interceptors can read the retry count and pass state from beforeRequest to afterResponse
        // or onError.
        InterceptorContext context = new InterceptorContext();
        // The target is computed from the original request before gateway forwarding, so log and
        // error messages name the real destination with the gateway appended.
        String targetUri = buildTargetUri(request);
        // This mutates the caller's request object; a request reused for a second call already
        // carries the header, so no new token is fetched for it.
        addAuthorizationIfNeeded(request);
        // Interceptors see the request before gateway forwarding, with the Authorization header
        // already set.
        invokeBeforeInterceptors(context, request);

        try {
            ClassicHttpResponse response = executeWithRetries(forwardViaGateway(request), retries, context);
            // An error status throws an unchecked exception here, which the RuntimeException
            // branch catches, so error-interceptors run and after-interceptors do not.
            handleHttpResponse(response, request);
            // On this success path the response is returned open; the caller must close it to
            // return the connection to the pool.
            invokeAfterInterceptors(context, request, response);
            return response;
        } catch (IOException e) {
            invokeErrorInterceptors(context, request, e);
            // Only IOExceptions reach here, since executeWithRetries wraps everything else; they
            // become a 500 HttpClientException carrying the target string.
            throw new HttpClientException(500, String.format("Failed to execute the request(%s). Reason: %s.", targetUri, e.getMessage()), e);
        } catch (RuntimeException e) {
            invokeErrorInterceptors(context, request, e);
            throw e;
        }
    }

    private String buildTargetUri(ClassicHttpRequest request) {
        StringBuilder target = new StringBuilder();
        try {
            URI uri = request.getUri();
            String query = uri.getQuery();
            target.append(String.format("%s://%s%s?%s",
                    uri.getScheme(),
                    uri.getHost(),
                    uri.getPath(),
                    query == null ? "" : query));
            if (gateway != null) {
                target.append(" via ").append(gateway);
            }
            log.debug("Send the request to: {}", target);
        } catch (URISyntaxException e) {
            throw new BadRequestException("Failed to get the uri of the request.", e);
        }
        return target.toString();
    }

    @SneakyThrows
    private void addAuthorizationIfNeeded(ClassicHttpRequest request) {
        // An explicit Authorization header set by the caller always wins over the supplier.
        if ((request.getHeader(HttpHeaders.AUTHORIZATION) == null)) {
            if (requireAuthenticate()) {
                request.setHeader(HttpHeaders.AUTHORIZATION, String.format("Bearer %s", getAccessToken().getAccess_token()));
            }
        }
    }

    /**
     * Each hook call is isolated: an exception from one interceptor is logged and the remaining
     * interceptors and the request itself still run.
     */
    private void invokeBeforeInterceptors(InterceptorContext context, ClassicHttpRequest request) {
        for (HttpClientInterceptor interceptor : interceptors) {
            try {
                interceptor.beforeRequest(context, request);
            } catch (Exception e) {
                log.error("Interceptor beforeRequest failed", e);
            }
        }
    }

    /**
     * Failures are logged and swallowed, so a broken interceptor cannot turn a successful response
     * into an error.
     */
    private void invokeAfterInterceptors(InterceptorContext context, ClassicHttpRequest request, ClassicHttpResponse response) {
        for (HttpClientInterceptor interceptor : interceptors) {
            try {
                interceptor.afterResponse(context, request, response);
            } catch (Exception e) {
                log.error("Interceptor afterResponse failed", e);
            }
        }
    }

    /**
     * Exceptions thrown by onError are logged only, so the original error is the one execute
     * rethrows.
     */
    private void invokeErrorInterceptors(InterceptorContext context, ClassicHttpRequest request, Exception error) {
        for (HttpClientInterceptor interceptor : interceptors) {
            try {
                interceptor.onError(context, request, error);
            } catch (Exception ex) {
                log.error("Interceptor onError failed", ex);
            }
        }
    }

    /**
     * Forwards request through gateway if configured.
     *
     * @param request Original request to host
     * @return Modified request to gateway, or original request if no gateway
     */

    @SneakyThrows
    private ClassicHttpRequest forwardViaGateway(final ClassicHttpRequest request) {
        if (gatewayForwarder == null) {
            return request;
        }

        // The forwarded request, not the original, is what the retry strategy executes;
        // handleHttpResponse still receives the original request.
        return gatewayForwarder.forward(request);
    }

    /**
     * Executes request with retry logic using configured retry strategy.
     *
     * @param httpRequest Request to execute
     * @param retries Number of retry attempts
     * @param context Interceptor context used to record retry count
     * @return HTTP response
     * @throws IOException if all retries fail
     */

    private ClassicHttpResponse executeWithRetries(final ClassicHttpRequest httpRequest, int retries, InterceptorContext context) throws IOException {
        try {
            return retryStrategy.execute(
                    () -> {
                        try {
                            // executeOpen is used with a fresh context per attempt; IOExceptions
                            // are rethrown unchanged so the strategy can see them, and any other
                            // exception becomes a 500 HttpClientException.
                            return httpClient.executeOpen(null, httpRequest, HttpClientContext.create());
                        } catch (IOException ioException) {
                            throw ioException;
                        } catch (Exception exception) {
                            throw new HttpClientException(500, "Failed to execute HTTP request", exception);
                        }
                    },
                    retries,
                    (attemptNumber, remainingRetries, exception) -> {
                        // Called by the strategy before each retry, so the context counts retries
                        // made, not total attempts; with retries 2 and two failures followed by a
                        // success, the count ends at 2.
                        context.incrementRetryCount();
                        log.debug("Failed to execute the request. But will retry({}). Reason: {}", remainingRetries, exception.getMessage(), exception);
                    }
            );
        } catch (IOException e) {
            // IOExceptions keep their type so execute can turn them into its target-naming
            // message; every other exception, including an HttpClientException from the lambda, is
            // wrapped again as a 500.
            throw e;
        } catch (Exception e) {
            throw new HttpClientException(500, "Unexpected exception during HTTP execution", e);
        }
    }

    /**
     * Validates HTTP response status and throws an exception for error responses,
     * using the downstream error mapper first if one is configured.
     *
     * @param response HTTP response to validate
     * @param request  Request that produced the response
     */

    protected void handleHttpResponse(ClassicHttpResponse response, ClassicHttpRequest request) {
        // Whether a code counts as an error is decided only by HttpExceptionMapper.isError;
        // anything else returns with the response untouched.
        int statusCode = response.getCode();
        if (!HttpExceptionMapper.isError(statusCode)) {
            return;
        }

        // The failure is described from the original request, so the service name and path refer
        // to the destination, not the gateway.
        DownstreamHttpFailure failure = describeDownstreamFailure(response, request);
        Optional<ApplicationException> mappedError = mapDownstreamError(failure, response);
        if (mappedError.isPresent()) {
            ApplicationException translated = mappedError.get();
            logDownstreamTranslation(failure, translated);
            // The mapper may read the body before this point; the response is closed only after
            // mapping so the body is still available to it.
            Closer.closeQuietly(response);
            throw translated;
        }

        String message = buildErrorMessage(failure);
        // The response is closed before the throw, so its pooled connection is released.
        Closer.closeQuietly(response);
        throw exceptionMapper.mapDownstream(failure, message);
    }

    /**
     * The custom mapper is optional and may decline; null, an empty Optional and a thrown
     * RuntimeException all lead back to the default mapping in handleHttpResponse.
     */
    private Optional<ApplicationException> mapDownstreamError(DownstreamHttpFailure failure, ClassicHttpResponse response) {
        if (downstreamErrorMapper == null) {
            return Optional.empty();
        }
        try {
            // The mapper gets the live response and the shared response parser, so it can inspect
            // the body before the response is closed.
            Optional<ApplicationException> mapped = downstreamErrorMapper.map(failure, response, responseParser);
            if (mapped != null) {
                return mapped;
            }
            log.warn("Downstream error mapper returned null; using opaque fallback: service={}, status={}, target={}",
                    failure.serviceName(), failure.statusCode(), failure.target());
            return Optional.empty();
        } catch (RuntimeException ex) {
            log.warn("Downstream error mapper failed; using opaque fallback: service={}, status={}, target={}",
                    failure.serviceName(), failure.statusCode(), failure.target(), ex);
            return Optional.empty();
        }
    }

    /**
     * Translated failures with status 500 or above are logged at error level and others at debug:
     * a 503 logs as an error, a 404 only at debug.
     */
    private void logDownstreamTranslation(DownstreamHttpFailure failure, ApplicationException translated) {
        String message = "Translated downstream HTTP failure: service={}, status={}, reason={}, target={}, applicationException={}";
        if (failure.statusCode() >= 500) {
            log.error(message,
                    failure.serviceName(),
                    failure.statusCode(),
                    failure.reason(),
                    failure.target(),
                    translated.getClass().getName());
        } else {
            log.debug(message,
                    failure.serviceName(),
                    failure.statusCode(),
                    failure.reason(),
                    failure.target(),
                    translated.getClass().getName());
        }
    }

    /**
     * Each field has a fallback so the message never contains null: an empty reason phrase becomes
     * "Unknown", the service name falls back to the request host and then to "unknown-downstream",
     * and the target is the raw path, "/" when empty, or "(invalid-uri)" when the URI cannot be
     * parsed.
     */
    private DownstreamHttpFailure describeDownstreamFailure(ClassicHttpResponse response, ClassicHttpRequest request) {
        String reason = response.getReasonPhrase();
        if (reason == null || reason.isEmpty()) {
            reason = "Unknown";
        }
        String resolvedServiceName = this.serviceName;
        String target = "/";
        try {
            java.net.URI uri = request.getUri();
            if (resolvedServiceName == null || resolvedServiceName.isBlank()) {
                resolvedServiceName = uri.getHost();
            }
            // The raw path keeps percent-encoding and omits the query: with no service name set, a
            // request to host "files" and path "/a%20b?x=1" yields service "files" and target
            // "/a%20b".
            if (uri.getRawPath() != null && !uri.getRawPath().isBlank()) {
                target = uri.getRawPath();
            }
        } catch (java.net.URISyntaxException e) {
            target = "(invalid-uri)";
        }
        if (resolvedServiceName == null || resolvedServiceName.isBlank()) {
            resolvedServiceName = "unknown-downstream";
        }
        return new DownstreamHttpFailure(resolvedServiceName, response.getCode(), target, reason);
    }

    /**
     * For service "files", status 404, reason "Not Found" and target "/a" this yields "Downstream
     * HTTP failure: service=files, status=404, reason=Not Found, target=/a".
     */
    private String buildErrorMessage(DownstreamHttpFailure failure) {
        return String.format(
                "Downstream HTTP failure: service=%s, status=%d, reason=%s, target=%s",
                failure.serviceName(),
                failure.statusCode(),
                failure.reason(),
                failure.target()
        );
    }

    /**
     * Closes the underlying HTTP client and releases all resources.
     */
    @Override
    public void close() throws Exception {
        // Only the client is closed here; responses still held by callers should be closed before
        // this.
        httpClient.close();
    }

    /**
     * Gets connection pool statistics.
     */
    public Stats getTotalStats() {
        // Builds a new Stats from the pool totals at the time of the call, so repeated calls are
        // needed to watch the counts change.
        return new Stats(
                connectionManager.getTotalStats()
        );
    }


    /**
     * Creates a new builder for StandardHttpClient.
     */
    public static StandardHttpClientBuilder builder() {
        return new StandardHttpClientBuilder();
    }

    /**
     * Read-only view that exposes the leased, maximum, available and pending counts of one
     * pool-statistics snapshot.
     */
    @AllArgsConstructor
    public static class Stats {
        private final PoolStats poolStats;

        public int getLeased() {
            return poolStats.getLeased();
        }

        public int getMax() {
            return poolStats.getMax();
        }

        public int getAvailable() {
            return poolStats.getAvailable();
        }

        public int getPending() {
            return poolStats.getPending();
        }

    }

    /**
     * Builder for StandardHttpClient with fluent configuration API.
     *
     * <p>Example:</p>
     * <pre>{@code
     * StandardHttpClient client = StandardHttpClient.builder()
     *     .withMaxTotal(200)
     *     .withDefaultMaxPerRoute(50)
     *     .withTimeout(30)
     *     .withAuthenticator(tokenSupplier)
     *     .disableSSLVerification()
     *     .build();
     * }</pre>
     */
    @Getter
    @Setter
    @NoArgsConstructor
    public static class StandardHttpClientBuilder {
        /**
         * Both limits default to 100, so by default a single route may take the whole pool.
         */
        private static final int DEFAULT_MAX_TOTAL = 100;
        private static final int DEFAULT_MAX_PER_ROUTE = 100;


        private Supplier<AccessToken> authenticator;
        private URL gateway;
        private String serviceName;
        private DownstreamErrorMapper downstreamErrorMapper;
        private int maxTotal = DEFAULT_MAX_TOTAL;
        private int defaultMaxPerRoute = DEFAULT_MAX_PER_ROUTE;
        /**
         * One timeout in seconds drives the connect, socket, connection-request and response
         * timeouts in build.
         */
        private int timeout = TIMEOUT;
        private boolean sslVerification = true;
        /**
         * Collected instances are added to every client this builder builds, so two built clients
         * share the same interceptor objects.
         */
        private final List<HttpClientInterceptor> interceptors = new ArrayList<>();

        /**
         * Build the HTTP client with configured settings.
         *
         * @return Configured StandardHttpClient instance
         */
        public StandardHttpClient build() {
            // Each build call creates a new connection pool, so clients built from the same
            // builder do not share connections.
            HttpClientConnectionManagerBuilder connManagerBuilder = HttpClientConnectionManagerBuilder
                    .create()
                    .setMaxTotal(maxTotal)
                    .setDefaultMaxPerRoute(defaultMaxPerRoute)
                    .setConnectTimeout(timeout, TimeUnit.SECONDS)
                    .setSocketTimeout(timeout, TimeUnit.SECONDS);

            // SSL verification stays on unless disableSSLVerification was called on this builder.
            if (!sslVerification) {
                connManagerBuilder.disableSSLVerification();
            }

            PoolingHttpClientConnectionManager connectionManager = connManagerBuilder.build();

            RequestConfig requestConfig = RequestConfig.custom()
                    .setConnectionRequestTimeout(Timeout.ofSeconds(timeout))
                    .setResponseTimeout(Timeout.ofSeconds(timeout))
                    .build();

            StandardHttpClient httpClient = new StandardHttpClient(connectionManager, requestConfig);
            // The authenticator and gateway are passed even when null; a null gateway leaves the
            // client without a forwarder.
            httpClient.setAuthenticator(authenticator);
            httpClient.setGateway(gateway);
            // setServiceName rejects null, so it is called only when a name was configured,
            // leaving the host fallback in place otherwise.
            if (serviceName != null) {
                httpClient.setServiceName(serviceName);
            }
            // May pass null, which mapDownstreamError treats as no custom mapping.
            httpClient.setDownstreamErrorMapper(downstreamErrorMapper);
            for (HttpClientInterceptor interceptor : interceptors) {
                httpClient.addInterceptor(interceptor);
            }
            return httpClient;
        }

        /**
         * Non-positive values are rejected here so the connection manager builder always receives
         * a positive pool size.
         */
        public StandardHttpClientBuilder withMaxTotal(int maxTotal) {
            if (maxTotal <= 0) {
                throw new IllegalArgumentException("maxTotal must be positive, got: " + maxTotal);
            }
            this.maxTotal = maxTotal;
            return this;
        }

        public StandardHttpClientBuilder withDefaultMaxPerRoute(int defaultMaxPerRoute) {
            if (defaultMaxPerRoute <= 0) {
                throw new IllegalArgumentException("defaultMaxPerRoute must be positive, got: " + defaultMaxPerRoute);
            }
            this.defaultMaxPerRoute = defaultMaxPerRoute;
            return this;
        }

        /**
         * Must be positive because the same value becomes every timeout in build.
         */
        public StandardHttpClientBuilder withTimeout(int timeout) {
            if (timeout <= 0) {
                throw new IllegalArgumentException("timeout must be positive, got: " + timeout);
            }
            this.timeout = timeout;
            return this;
        }

        public StandardHttpClientBuilder withAuthenticator(Supplier<AccessToken> authenticator) {
            this.authenticator = authenticator;
            return this;
        }

        public StandardHttpClientBuilder withServiceName(String serviceName) {
            if (serviceName == null || serviceName.isBlank()) {
                throw new IllegalArgumentException("serviceName must not be blank");
            }
            this.serviceName = serviceName;
            return this;
        }

        public StandardHttpClientBuilder withDownstreamErrorMapper(DownstreamErrorMapper downstreamErrorMapper) {
            // Null is rejected here, though omitting this call also leaves the client with no
            // custom mapper.
            if (downstreamErrorMapper == null) {
                throw new IllegalArgumentException("downstreamErrorMapper must not be null");
            }
            this.downstreamErrorMapper = downstreamErrorMapper;
            return this;
        }

        public StandardHttpClientBuilder usingGateway(URL gateway) {
            this.gateway = gateway;
            return this;
        }

        public StandardHttpClientBuilder disableSSLVerification() {
            this.sslVerification = false;
            return this;
        }

        public StandardHttpClientBuilder withInterceptor(HttpClientInterceptor interceptor) {
            if (interceptor != null) {
                this.interceptors.add(interceptor);
            }
            return this;
        }

        /**
         * Each withLogging variant adds another LoggingInterceptor, so calling two of them logs
         * every request twice.
         */
        public StandardHttpClientBuilder withLogging() {
            return withInterceptor(new LoggingInterceptor());
        }

        public StandardHttpClientBuilder withLogging(HttpLogHandler logHandler) {
            return withInterceptor(new LoggingInterceptor(logHandler));
        }

        public StandardHttpClientBuilder withLogging(HttpLogHandler logHandler,
                                                     boolean includeRequestBody,
                                                     boolean includeResponseBody,
                                                     boolean includeStackTrace) {
            // The detailed variant adds a new sensitive-data masker and the chosen flags for
            // request bodies, response bodies and stack traces.
            return withInterceptor(new LoggingInterceptor(
                    logHandler,
                    new SensitiveDataMasker(),
                    includeRequestBody,
                    includeResponseBody,
                    includeStackTrace
            ));
        }
    }
}
