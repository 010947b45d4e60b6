/*
 * Reads the body of a classic HTTP response by supplying its entity to the shared text, JSON and
 * XML reading methods.
 */
package io.ixlatra.appfuse.http;

import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.HttpEntity;

public class HttpResponseParser extends AbstractHttpMessageParser<ClassicHttpResponse> {

    @Override
    protected HttpEntity getEntity(ClassicHttpResponse response) {
        return response.getEntity();
    }

}
