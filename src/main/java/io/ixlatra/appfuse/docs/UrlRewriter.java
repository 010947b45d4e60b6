package io.ixlatra.appfuse.docs;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class UrlRewriter {

    /**
     * Group 1 is the opening tag, group 2 the body up to the first closing tag (lazy, and [\s\S]
     * spans newlines), group 3 the closing tag.
     */
    private static final Pattern JSON_LD_PATTERN = Pattern.compile(
            "(<script[^>]*type=\"application/ld\\+json\"[^>]*>)([\\s\\S]*?)(</script>)",
            Pattern.CASE_INSENSITIVE);

    public static String rewriteHtml(String html, String sourceUrl, String targetUrl) {
        if (html == null || html.isEmpty() || sourceUrl == null || sourceUrl.isEmpty()
                || targetUrl == null || targetUrl.isEmpty()) {
            return html;
        }

        sourceUrl = normalizeUrl(sourceUrl);
        targetUrl = normalizeUrl(targetUrl);

        if (sourceUrl.equals(targetUrl)) {
            return html;
        }

        html = html.replace("rel=\"canonical\" href=\"" + sourceUrl, "rel=\"canonical\" href=\"" + targetUrl);
        html = html.replace("property=\"og:url\" content=\"" + sourceUrl,
                "property=\"og:url\" content=\"" + targetUrl);
        html = html.replace("property=\"og:image\" content=\"" + sourceUrl,
                "property=\"og:image\" content=\"" + targetUrl);
        html = html.replace("name=\"twitter:url\" content=\"" + sourceUrl,
                "name=\"twitter:url\" content=\"" + targetUrl);
        html = html.replace("name=\"twitter:image\" content=\"" + sourceUrl,
                "name=\"twitter:image\" content=\"" + targetUrl);
        html = html.replace("rel=\"alternate\" href=\"" + sourceUrl, "rel=\"alternate\" href=\"" + targetUrl);

        html = rewriteJsonLd(html, sourceUrl, targetUrl);

        log.debug("Rewrote URLs from '{}' to '{}'", sourceUrl, targetUrl);

        return html;
    }

    private static String rewriteJsonLd(String html, String sourceUrl, String targetUrl) {
        Matcher matcher = JSON_LD_PATTERN.matcher(html);
        StringBuilder sb = new StringBuilder();

        while (matcher.find()) {
            String opening = matcher.group(1);
            String body = matcher.group(2);
            String closing = matcher.group(3);

            // Every occurrence in the script body is replaced, whatever JSON key holds it.
            body = body.replace(sourceUrl, targetUrl);

            // quoteReplacement stops "$" or "\" in the JSON from being read as group references.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(opening + body + closing));
        }
        // Copies the text after the last match; with no JSON-LD block the result equals the input.
        matcher.appendTail(sb);

        return sb.toString();
    }

    public static String rewriteSitemap(String sitemap, String sourceUrl, String targetUrl) {
        if (sitemap == null || sitemap.isEmpty() || sourceUrl == null || sourceUrl.isEmpty()
                || targetUrl == null || targetUrl.isEmpty()) {
            return sitemap;
        }

        sourceUrl = normalizeUrl(sourceUrl);
        targetUrl = normalizeUrl(targetUrl);

        if (sourceUrl.equals(targetUrl)) {
            return sitemap;
        }

        sitemap = sitemap.replace(sourceUrl, targetUrl);

        log.debug("Rewrote sitemap URLs from '{}' to '{}'", sourceUrl, targetUrl);

        return sitemap;
    }

    public static String buildUrl(String siteUrl, String basename) {
        if (siteUrl == null || siteUrl.isEmpty()) {
            return null;
        }

        siteUrl = normalizeUrl(siteUrl);

        if (basename == null || basename.isEmpty() || basename.equals("/")) {
            return siteUrl;
        }

        // Removes at most one leading and one trailing slash, so "//x" keeps one slash.
        basename = basename.replaceAll("^/|/$", "");
        return siteUrl + "/" + basename;
    }

    public static String normalizeUrl(String url) {
        if (url == null || url.isEmpty()) {
            return url;
        }
        return url.replaceAll("/$", "");
    }
}
