package io.ixlatra.appfuse.http.gateway;

import io.ixlatra.appfuse.http.StandardHttpClient;

import java.net.URISyntaxException;
import java.net.URL;

import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.io.support.ClassicRequestBuilder;

/**
 * Sends a request to a gateway instead of its destination: the same method, headers and entity,
 * with the original absolute URI in the Forwarded-URL header.
 */
public class GatewayForwarder {
    private final URL gateway;

    public GatewayForwarder(URL gateway) {
        this.gateway = gateway;
    }

    public ClassicHttpRequest forward(ClassicHttpRequest request) throws URISyntaxException {
        return ClassicRequestBuilder.copy(request)
                .setUri(gateway.toURI())
                .setHeader(StandardHttpClient.FORWARDED_URL_HEADER, request.getUri().toString())
                .build();
    }
}
