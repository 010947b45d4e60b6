/*
 * Reads a classic HTTP request's body through the shared parser methods; a request without an
 * entity yields null text.
 */
package io.ixlatra.appfuse.http;

import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.HttpEntity;

public class HttpRequestParser extends AbstractHttpMessageParser<ClassicHttpRequest> {

    @Override
    protected HttpEntity getEntity(ClassicHttpRequest request) {
        return request.getEntity();
    }

}
