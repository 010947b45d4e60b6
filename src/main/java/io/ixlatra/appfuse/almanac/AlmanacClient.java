/*
 * Sends GET requests to the almanac API through one HTTP client and maps the response bodies to
 * single objects or lists. Both public getters go through execute, which builds the URL, lets the
 * credentials decorate the request and runs it with the configured retry count. They then pass the
 * response to the HTTP client's parser. Closing this client closes the underlying HTTP client.
 */
package io.ixlatra.appfuse.almanac;

import io.ixlatra.appfuse.http.StandardHttpClient;
import io.ixlatra.appfuse.http.exception.HttpClientException;

import java.io.IOException;
import java.net.URI;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.core5.http.ClassicHttpResponse;

/**
 * GET-only wrapper that prefixes every path with the base URL and API_PREFIX, turns HTTP failures
 * into AlmanacException and closes each
 * response after parsing it.
 */
@Slf4j
public class AlmanacClient implements AutoCloseable {

    public static final String DEFAULT_BASE_URL = "https://calendar-api.example";

    public static final String API_PREFIX = "/api/v1";

    private static final int DEFAULT_RETRIES = 2;

    private final String baseUrl;

    private final StandardHttpClient httpClient;

    private final AlmanacCredentials credentials;

    private final int retries;

    public AlmanacClient(AlmanacCredentials credentials) {
        this(DEFAULT_BASE_URL, credentials);
    }

    public AlmanacClient(String baseUrl, AlmanacCredentials credentials) {
        this(baseUrl, credentials, DEFAULT_RETRIES,
                StandardHttpClient.builder().withLogging().build());
    }

    public AlmanacClient(String baseUrl, AlmanacCredentials credentials, int retries, StandardHttpClient httpClient) {
        this.baseUrl = stripTrailingSlash(baseUrl);
        this.credentials = credentials;
        this.retries = retries;
        this.httpClient = httpClient;
    }

    public <R> List<R> getList(String path, Class<R> type) {
        // Stays null until execute succeeds, so the finally block can tell whether there is a
        // response to close. When execute throws, closeQuietly sees null and returns.
        ClassicHttpResponse response = null;
        try {
            response = execute(path);
            return httpClient.getResponseParser().readAsList(response, type);
        } finally {
            closeQuietly(response);
        }
    }

    public <R> R get(String path, Class<R> type) {
        ClassicHttpResponse response = null;
        try {
            response = execute(path);
            return httpClient.getResponseParser().read(response, type);
        } finally {
            closeQuietly(response);
        }
    }

    private ClassicHttpResponse execute(String path) {
        // For example, a base URL given as "base/" is stored as "base", so the path
        // "/calendar/2024" yields "base/api/v1/calendar/2024". The path is appended verbatim, so
        // it must begin with a slash to form its own segment.
        URI uri = URI.create(baseUrl + API_PREFIX + path);
        HttpGet request = new HttpGet(uri);
        if (credentials != null) {
            credentials.apply(request);
        }
        try {
            return httpClient.execute(request, retries);
        } catch (HttpClientException e) {
            // Wraps the HTTP client's failure so callers see an AlmanacException carrying the
            // status code and path, with the original kept as the cause.
            throw new AlmanacException("The almanac request failed (" + e.getStatusCode() + "): " + path, e);
        }
    }

    /**
     * A null URL falls back to the default, and only one trailing slash is removed.
     */
    private static String stripTrailingSlash(String url) {
        if (url == null) {
            return DEFAULT_BASE_URL;
        }
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    private static void closeQuietly(ClassicHttpResponse response) {
        if (response == null) {
            return;
        }
        try {
            response.close();
        } catch (IOException e) {
            log.debug("Failed to close the almanac response.", e);
        }
    }

    @Override
    public void close() throws Exception {
        httpClient.close();
    }
}
