/*
 * Adds an API key header to requests. It reads the key from a supplier on every request, so a
 * changed key takes effect without rebuilding the client.
 */
package io.ixlatra.appfuse.almanac;

import java.util.function.Supplier;

import org.apache.hc.core5.http.ClassicHttpRequest;

public class ApiKeyCredentials implements AlmanacCredentials {

    public static final String HEADER = "X-Almanac-Api-Key";

    private final Supplier<String> apiKeySupplier;

    public ApiKeyCredentials(String apiKey) {
        this(() -> apiKey);
    }

    public ApiKeyCredentials(Supplier<String> apiKeySupplier) {
        this.apiKeySupplier = apiKeySupplier;
    }

    @Override
    public void apply(ClassicHttpRequest request) {
        String apiKey = apiKeySupplier.get();
        // A null or blank key leaves the request without the header.
        if (apiKey != null && !apiKey.isBlank()) {
            request.setHeader(HEADER, apiKey);
        }
    }
}
