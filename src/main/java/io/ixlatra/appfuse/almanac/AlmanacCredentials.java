/*
 * Callback that adds authentication data to each outgoing almanac request.
 */
package io.ixlatra.appfuse.almanac;

import org.apache.hc.core5.http.ClassicHttpRequest;

@FunctionalInterface
public interface AlmanacCredentials {

    void apply(ClassicHttpRequest request);
}
