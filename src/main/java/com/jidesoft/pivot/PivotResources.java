/*
 * Exposes the pivot resource bundle, loaded once for the default locale or looked up per requested
 * locale.
 */
package com.jidesoft.pivot;

import java.util.Locale;
import java.util.ResourceBundle;

public class PivotResources {
    final static ResourceBundle resourceBundle = ResourceBundle.getBundle("com.jidesoft.pivot.pivot");

    /**
     * Resolves the same base name for the given locale instead of returning the default-locale
     * field.
     */
    public static ResourceBundle getResourceBundle(Locale locale) {
        return ResourceBundle.getBundle("com.jidesoft.pivot.pivot", locale);
    }
}
