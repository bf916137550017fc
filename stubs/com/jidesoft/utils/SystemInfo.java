// Stand-in for the outside component library: facts about the running system.
package com.jidesoft.utils;

public final class SystemInfo {
    public static boolean isAnyMac() {
        return System.getProperty("os.name", "").startsWith("Mac");
    }

    /**
     * True from Java 5 on, read from the running version.
     */
    public static boolean isJdk15Above() {
        return Runtime.version().feature() >= 5;
    }
}
