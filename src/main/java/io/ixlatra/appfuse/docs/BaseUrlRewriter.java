/*
 * Moves the path prefix of href, src and content attribute values in an HTML string from one base
 * path to another by literal text replacement. Both bases are normalized first, so "docs" and
 * "/docs/" count as equal.
 */
package io.ixlatra.appfuse.docs;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class BaseUrlRewriter {

    public static String rewrite(String html, String sourceBase, String targetBase) {
        if (html == null || html.isEmpty()) {
            return html;
        }

        sourceBase = normalizeBase(sourceBase);
        targetBase = normalizeBase(targetBase);

        // Equal bases would make every replacement a no-op, so the text is returned at once.
        if (sourceBase.equals(targetBase)) {
            return html;
        }

        // The href replacement also covers data-href attributes
        html = html.replace("href=\"" + sourceBase, "href=\"" + targetBase);
        html = html.replace("src=\"" + sourceBase, "src=\"" + targetBase);
        html = html.replace("content=\"" + sourceBase, "content=\"" + targetBase);

        log.debug("Rewrote baseUrl from '{}' to '{}'", sourceBase, targetBase);

        return html;
    }

    /**
     * Examples: null or "" gives "/", "docs" gives "/docs/", "/a/b" gives "/a/b/"; with source "/"
     * and target "/docs/", href="/x" becomes href="/docs/x".
     */
    public static String normalizeBase(String base) {
        if (base == null || base.isEmpty()) {
            return "/";
        }

        if (!base.startsWith("/")) {
            base = "/" + base;
        }

        if (!base.endsWith("/")) {
            base = base + "/";
        }

        return base;
    }
}
