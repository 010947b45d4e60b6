/*
 * Lets an enum supply its own wire value to EnumWireValues.
 */
package io.ixlatra.appfuse.json;

public interface DeclaredCodeEnum {

    String getCode();
}
