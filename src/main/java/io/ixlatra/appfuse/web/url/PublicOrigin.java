/*
 * Represents a web origin as a lower-cased http or https scheme plus a canonical authority, so
 * equal origins compare equal as records. of parses a full origin string and rejects anything
 * beyond scheme, authority and an optional trailing slash. canonicalAuthority validates host and
 * port, lower-cases the host, converts internationalized names to ASCII and drops the scheme's
 * default port.
 */
package io.ixlatra.appfuse.web.url;

import java.net.IDN;
import java.net.URI;
import java.util.Locale;

public record PublicOrigin(String scheme, String authority) {
  public PublicOrigin {
    scheme = scheme.toLowerCase(Locale.ROOT);
    if (!scheme.equals("https") && !scheme.equals("http")) throw new IllegalArgumentException("HTTP(S) origin is required");
    authority = canonicalAuthority(authority, scheme);
  }
  public static PublicOrigin of(String value) {
    URI uri = URI.create(value);
    if (uri.getScheme() == null || uri.getRawAuthority() == null || uri.getRawUserInfo() != null
      || uri.getRawQuery() != null || uri.getRawFragment() != null || !uri.getRawPath().isEmpty() && !uri.getRawPath().equals("/"))
      throw new IllegalArgumentException("Origin must have no userinfo, path, query or fragment");
    return new PublicOrigin(uri.getScheme(), uri.getRawAuthority());
  }
  public static String canonicalAuthority(String value, String scheme) {
    // Whitespace, control characters and delimiters such as slash, backslash, at sign, question
    // mark, hash, percent and comma are refused before any splitting.
    if (value == null || value.isBlank() || !value.equals(value.strip())
      || value.chars().anyMatch(c -> c <= 0x20 || c == 0x7f)
      || value.matches(".*[/\\\\@?#%,;*].*") || value.endsWith(":"))
      throw new IllegalArgumentException("Invalid public authority");
    String host, portText = null;
    if (value.startsWith("[")) {
      int end = value.indexOf(']');
      if (end < 0) throw new IllegalArgumentException("Invalid IPv6 authority");
      // Brackets stay part of the host, and URI parsing confirms the bracketed text is a usable
      // IPv6 host.
      host = value.substring(0, end + 1).toLowerCase(Locale.ROOT);
      String rest = value.substring(end + 1);
      if (!rest.isEmpty()) {
        if (!rest.startsWith(":")) throw new IllegalArgumentException("Invalid authority suffix");
        portText = rest.substring(1);
      }
      if (URI.create(scheme + "://" + host).getHost() == null)
        throw new IllegalArgumentException("Invalid IPv6 host");
    } else {
      int colon = value.indexOf(':');
      // More than one colon outside brackets means an unbracketed IPv6 literal, which is refused.
      if (colon != value.lastIndexOf(':')) throw new IllegalArgumentException("Bracket IPv6 hosts");
      host = colon < 0 ? value : value.substring(0, colon);
      portText = colon < 0 ? null : value.substring(colon + 1);
      host = IDN.toASCII(host, IDN.USE_STD3_ASCII_RULES).toLowerCase(Locale.ROOT);
      if (host.isEmpty() || host.endsWith(".") || URI.create(scheme + "://" + host).getHost() == null)
        throw new IllegalArgumentException("Invalid public host");
    }
    int port = scheme.equals("https") ? 443 : 80;
    if (portText != null) {
      // Allowing at most five digits keeps Integer.parseInt from overflowing; zero and values
      // above 65535 are then refused.
      if (!portText.matches("[0-9]{1,5}")) throw new IllegalArgumentException("Invalid public port");
      port = Integer.parseInt(portText);
      if (port < 1 || port > 65535) throw new IllegalArgumentException("Invalid public port");
    }
    // Example: https with "Example.COM:443" gives example.com, while http with port 8080 gives
    // example.com:8080.
    return host + (port == (scheme.equals("https") ? 443 : 80) ? "" : ":" + port);
  }
  public String value() { return scheme + "://" + authority; }
}
