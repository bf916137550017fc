// Stand-in for the outside component library: type helpers.
package com.jidesoft.utils;

public final class TypeUtils {
    /**
     * True for the Java primitive types; false for null and wrapper classes.
     */
    public static boolean isPrimitive(Class<?> type) {
        return type != null && type.isPrimitive();
    }
}
