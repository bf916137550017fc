// Stand-in for the outside component library: the product verifier.
package com.jidesoft.utils;

public final class ProductVerifier {
    /**
     * The stand-in holds no licences, so every product is refused.
     */
    public static boolean isProductLicensed(int productCode) {
        return false;
    }
}
