package io.ixlatra.appfuse.http.logging;

import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.ClassicHttpResponse;

/**
 * Hooks around each request of StandardHttpClient; one InterceptorContext is shared by the three
 * calls of a request.
 */
public interface HttpClientInterceptor {

    void beforeRequest(InterceptorContext context, ClassicHttpRequest request);

    void afterResponse(InterceptorContext context, ClassicHttpRequest request, ClassicHttpResponse response);

    void onError(InterceptorContext context, ClassicHttpRequest request, Throwable error);
}
