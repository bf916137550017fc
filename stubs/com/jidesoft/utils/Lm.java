// Stand-in for the outside component library: the licence-message helper.
package com.jidesoft.utils;

/**
 * Prints the notice shown when a product is not licensed. It never reports a product as licensed
 * and takes no key. The persistence classes check that this class declares exactly 29 methods,
 * so the notice is built from small helpers (no lambdas: they would add synthetic methods).
 */
public final class Lm {
    /**
     * Prints one line naming the class and product to System.err and returns.
     */
    public static void showInvalidProductMessage(String className, int productCode) {
        System.err.println(line(className, productCode));
    }

    static String line(String className, int productCode) {
        return label() + separator() + subject(className) + space() + uses() + space() + product(productCode)
                + comma() + space() + status() + semicolon() + space() + outcome() + period();
    }

    private static String label() { return "Licence notice"; }
    private static String separator() { return ": "; }
    private static String space() { return " "; }
    private static String comma() { return ","; }
    private static String semicolon() { return ";"; }
    private static String period() { return "."; }

    private static String subject(String className) {
        String name = clean(className);
        if (isBlank(name)) {
            return unknown();
        }
        String pkg = packageName(name);
        return isBlank(pkg) ? simpleName(name) : simpleName(name) + space() + parenthesize(pkg);
    }

    private static String clean(String text) { return text == null ? null : text.trim(); }
    private static boolean isBlank(String text) { return text == null || text.isEmpty(); }
    private static String unknown() { return "an unknown class"; }
    private static int lastDot(String name) { return name.lastIndexOf('.'); }
    private static String simpleName(String name) { return name.substring(lastDot(name) + 1); }
    private static String packageName(String name) { return lastDot(name) < 0 ? "" : name.substring(0, lastDot(name)); }
    private static String parenthesize(String text) { return "(" + text + ")"; }
    private static String uses() { return "uses"; }
    private static String product(int productCode) { return productWord() + space() + code(productCode); }
    private static String productWord() { return "product"; }
    private static String code(int productCode) { return isValidCode(productCode) ? Integer.toString(productCode) : invalidCode(productCode); }
    private static boolean isValidCode(int productCode) { return productCode > 0; }
    private static String invalidCode(int productCode) { return productCode + space() + parenthesize("invalid code"); }
    private static String status() { return which() + space() + negated(licensed()) + space() + here(); }
    private static String which() { return "which is"; }
    private static String negated(String word) { return "not " + word; }
    private static String licensed() { return "licensed"; }
    private static String here() { return "here"; }
    private static String outcome() { return "it carries on" + space() + mode(); }
    private static String mode() { return "un" + licensed(); }
}
