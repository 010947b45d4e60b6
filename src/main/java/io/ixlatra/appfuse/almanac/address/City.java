/*
 * Serializable city record whose code is used as the key for town lookups.
 */
package io.ixlatra.appfuse.almanac.address;

import java.io.Serializable;

public record City(String id, String code, String name) implements Serializable {

    private static final long serialVersionUID = 1L;
}
