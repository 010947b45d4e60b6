/*
 * Declares a single-method hook that takes a downstream HTTP failure, the raw response and a
 * response parser, and may return an application exception; an empty Optional means it produced
 * none.
 */
package io.ixlatra.appfuse.http;

import io.ixlatra.appfuse.exception.ApplicationException;
import io.ixlatra.appfuse.http.exception.DownstreamHttpFailure;

import java.util.Optional;

import org.apache.hc.core5.http.ClassicHttpResponse;

@FunctionalInterface
public interface DownstreamErrorMapper {

    Optional<ApplicationException> map(
            DownstreamHttpFailure failure,
            ClassicHttpResponse response,
            HttpResponseParser responseParser);

}
