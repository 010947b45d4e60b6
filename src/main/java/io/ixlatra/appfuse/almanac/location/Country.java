package io.ixlatra.appfuse.almanac.location;

import java.io.Serializable;

/**
 * ISO 3166-1 country details as returned by almanac-api's
 * {@code /location/countries} endpoint.
 *
 * <p>Fields correspond to ISO 3166-1 code elements:
 * <ul>
 *   <li>{@code alpha2} — two-letter code (e.g. {@code US})</li>
 *   <li>{@code alpha3} — three-letter code (e.g. {@code USA})</li>
 *   <li>{@code numeric} — three-digit numeric code (e.g. {@code 840})</li>
 *   <li>{@code name} — English short name (e.g. {@code United States})</li>
 * </ul>
 *
 * @param alpha2  ISO 3166-1 alpha-2 code
 * @param alpha3  ISO 3166-1 alpha-3 code
 * @param numeric ISO 3166-1 numeric code
 * @param name    English short name
 */
public record Country(String alpha2, String alpha3, String numeric, String name) implements Serializable {
    /**
     * Kept fixed so a recompile does not change the serialized form's identity; changing it makes
     * earlier serialized countries unreadable.
     */
    private static final long serialVersionUID = 1L;
}
