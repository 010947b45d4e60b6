/*
 * Serializable village record that names both its city and its town by code.
 */
package io.ixlatra.appfuse.almanac.address;

import java.io.Serializable;

public record Village(String id, String code, String name, String cityCode, String townCode) implements Serializable {

    private static final long serialVersionUID = 1L;
}
