/*
 * Serializable town record that links back to its city through cityCode and carries a zip code.
 */
package io.ixlatra.appfuse.almanac.address;

import java.io.Serializable;

public record Town(String id, String code, String name, String cityCode, String zipCode) implements Serializable {

    private static final long serialVersionUID = 1L;
}
