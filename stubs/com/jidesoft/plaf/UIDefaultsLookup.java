// Stand-in for the outside component library: UIManager lookups.
package com.jidesoft.plaf;

import javax.swing.UIManager;
import javax.swing.border.Border;

public final class UIDefaultsLookup {
    /**
     * The border under that key, or null if there is none.
     */
    public static Border getBorder(Object key) {
        return UIManager.getBorder(key);
    }

    /**
     * The boolean under that key, false if there is none.
     */
    public static boolean getBoolean(Object key) {
        return UIManager.getBoolean(key);
    }
}
