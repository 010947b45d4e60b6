/*
 * Maps an enum constant to its wire string: null stays null, DeclaredCodeEnum returns its code,
 * others give their lowercased name, e.g. ORDER_PLACED becomes order_placed.
 */
package io.ixlatra.appfuse.json;

import java.util.Locale;

public final class EnumWireValues {

    private EnumWireValues() {
    }

    public static String of(Enum<?> constant) {
        if (constant == null) {
            return null;
        }

        if (constant instanceof DeclaredCodeEnum declared) {
            return declared.getCode();
        }

        return constant.name().toLowerCase(Locale.ROOT);
    }
}
