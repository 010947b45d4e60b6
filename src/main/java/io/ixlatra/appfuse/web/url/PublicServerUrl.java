package io.ixlatra.appfuse.web.url;

import java.net.URI;
import java.util.Locale;

/**
 * The absolute http(s) base URL a public endpoint is served at: no user info, query or fragment,
 * and a canonical authority.
 */
public record PublicServerUrl(URI baseUri) {

  public PublicServerUrl {
    String scheme = baseUri.getScheme() == null ? null : baseUri.getScheme().toLowerCase(Locale.ROOT);
    if (!"https".equals(scheme) && !"http".equals(scheme) || baseUri.getRawAuthority() == null)
      throw new IllegalArgumentException("An absolute HTTP(S) URL is required");
    if (baseUri.getRawUserInfo() != null || baseUri.getRawQuery() != null || baseUri.getRawFragment() != null)
      throw new IllegalArgumentException("Server URL must have no userinfo, query or fragment");
    String path = baseUri.getRawPath() == null ? "" : baseUri.getRawPath();
    baseUri = URI.create(scheme + "://" + PublicOrigin.canonicalAuthority(baseUri.getRawAuthority(), scheme)
        + (path.endsWith("/") ? path.substring(0, path.length() - 1) : path));
  }

  /** Parses and checks the URL text; refuses anything that is not an absolute http(s) base URL. */
  public static PublicServerUrl of(String value) {
    if (value == null || value.isBlank()) throw new IllegalArgumentException("Server URL must not be blank");
    return new PublicServerUrl(URI.create(value.strip()));
  }
}
