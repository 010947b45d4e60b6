package io.ixlatra.appfuse.almanac.location;

import java.io.Serializable;

/**
 * A country subdivision (state, province, district, etc.) as returned by
 * almanac-api's {@code /location/countries/{code}/subdivisions} endpoint.
 *
 * <p>The {@code code} field uses a qualified subdivision code prefixed with the
 * country code (for example {@code US-CA} or {@code DE-BE}). The
 * {@code name} is the English name and {@code type} the subdivision
 * category (for example {@code State}, {@code Province}, {@code District}).
 *
 * @param code    ISO 3166-2 subdivision code, e.g. {@code US-CA}, {@code DE-BE}
 * @param country ISO 3166-1 country code, e.g. {@code US}, {@code DE}
 * @param name    English subdivision name, e.g. {@code California}
 * @param type    subdivision category, e.g. {@code State}, {@code Province}
 */
public record Subdivision(String code, String country, String name, String type) implements Serializable {
    /**
     * Kept fixed so a recompile does not change the serialized form's identity; changing it makes
     * earlier serialized subdivisions unreadable.
     */
    private static final long serialVersionUID = 1L;
}
