// Stand-in for the outside component library.
package com.jidesoft.grid;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The grid's labels (grid.properties next to this class).
 */
public class GridResource {
    public static ResourceBundle getResourceBundle(Locale locale) {
        return ResourceBundle.getBundle("com.jidesoft.grid.grid", locale);
    }
}
