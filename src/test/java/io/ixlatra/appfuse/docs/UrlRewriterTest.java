/*
 * Checks the URL rewriting helpers against fixed strings: swapping a base path inside href and src
 * attributes, swapping an origin in canonical links, JSON-LD and sitemap loc entries, and joining
 * or trimming URLs.
 */
package io.ixlatra.appfuse.docs;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

class UrlRewriterTest {

    @Test
    void rewritesBasePathsCanonicalUrlsAndSitemaps() {
        assertThat(BaseUrlRewriter.rewrite("<a href=\"/docs/x\"><img src=\"/docs/i.png\">", "docs", "/v2/docs/"))
                .isEqualTo("<a href=\"/v2/docs/x\"><img src=\"/v2/docs/i.png\">");

        String html = "<link rel=\"canonical\" href=\"https://old.example/a\">"
                + "<script type=\"application/ld+json\">{\"url\":\"https://old.example/a\"}</script>";
        // The new origin ends with a slash, yet the output has a single slash before the path, so
        // that trailing slash is dropped when the origin is swapped.
        assertThat(UrlRewriter.rewriteHtml(html, "https://old.example", "https://new.example/"))
                .isEqualTo("<link rel=\"canonical\" href=\"https://new.example/a\">"
                        + "<script type=\"application/ld+json\">{\"url\":\"https://new.example/a\"}</script>");
        assertThat(UrlRewriter.rewriteSitemap("<loc>https://old.example/p</loc>", "https://old.example", "https://new.example"))
                .isEqualTo("<loc>https://new.example/p</loc>");
        assertThat(UrlRewriter.buildUrl("https://new.example/", "/guide.html")).isEqualTo("https://new.example/guide.html");
        assertThat(UrlRewriter.normalizeUrl("https://new.example/")).isEqualTo("https://new.example");
    }
}
