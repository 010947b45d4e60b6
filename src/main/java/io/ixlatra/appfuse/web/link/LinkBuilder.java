/*
 * Builds relative hrefs and HATEOAS links, starting from the URI mapping that Spring HATEOAS
 * discovers on a controller class. Each withContext or slash call returns a new LinkBuilder
 * instead of changing the receiver's fields, and carries the context prefix forward. toHref drops
 * the leading slash of the built path and, when a context prefix is set, joins it in front with a
 * slash; toUri, withRel and withSelfRel all build on toHref.
 */
package io.ixlatra.appfuse.web.link;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.hc.core5.net.URIBuilder;
import org.springframework.hateoas.Link;
import org.springframework.hateoas.server.core.SpringAffordanceBuilder;
import org.springframework.hateoas.server.core.UriMapping;
import org.springframework.lang.NonNull;

/**
 * Builds links from the request mapping of a controller, optionally
 * prefixed with a context path.
 */
public class LinkBuilder {

    URIBuilder uriBuilder;
    String contextPrefix = "";

    public static LinkBuilder linkTo (@NonNull Class<?> controller) {
        return new LinkBuilder(controller);
    }

    public LinkBuilder (@NonNull Class<?> controller) {
        UriMapping uriMapping = SpringAffordanceBuilder.DISCOVERER.getUriMapping(controller);
        // A controller with no discovered mapping falls back to the root path "/".
        String mapping = uriMapping != null ? uriMapping.getMapping() : null;
        try {
             uriBuilder = new URIBuilder(mapping == null ? "/" : mapping);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public LinkBuilder (URIBuilder uriBuilder) {
        this.uriBuilder = uriBuilder;
    }

    public LinkBuilder withContext(String context) {
        LinkBuilder newBuilder = new LinkBuilder(uriBuilder);
        newBuilder.contextPrefix = context == null ? "" : context;
        return newBuilder;
    }

    public LinkBuilder slash(Object path) {
        URIBuilder newUriBuilder;
        try {
            // When the path already ends in a slash, the segment is concatenated as raw text so no
            // double slash appears, and text that is not valid URI syntax ends in
            // IllegalArgumentException; otherwise appendPath adds the separator, so /users plus 7
            // gives /users/7.
            if (uriBuilder.getPath().endsWith("/")) {
                newUriBuilder = new URIBuilder(uriBuilder.build().toString() + path.toString());
            } else {
                newUriBuilder = new URIBuilder(uriBuilder.build());
                newUriBuilder.appendPath(path.toString());
            }
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
        LinkBuilder newBuilder = new LinkBuilder(newUriBuilder);
        // Copying the prefix keeps withContext in effect across chained slash calls.
        newBuilder.contextPrefix = contextPrefix;
        return newBuilder;
    }

    public URI toUri() {
        return URI.create(toHref());
    }

    public  String toHref () {
        String href = uriBuilder.toString();
        // Example: a path of /users/7 with context api gives api/users/7, and with no context
        // gives users/7.
        if (href.startsWith("/")) {
            href = href.substring(1);
        }

        // Prepend context path if present
        if (!contextPrefix.isEmpty()) {
            href = contextPrefix + "/" + href;
        }

        return href;
    }

    public Link withRel(@NonNull String rel) {
        String href = toHref();
        return Link.of(href, rel);
    }

    public Link withSelfRel() {
        String href = toHref();
        return Link.of(href, "self");
    }
    
}
