// Stand-in for the outside component library: the product licence check.
package com.jidesoft.utils;

public final class ProductLicense {
    /**
     * The stand-in holds no licences, so no product licence is valid.
     */
    public static boolean isValid(int productCode) {
        return false;
    }
}
