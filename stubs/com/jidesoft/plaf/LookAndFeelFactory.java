// Stand-in for the outside component library: look-and-feel queries.
package com.jidesoft.plaf;

import javax.swing.LookAndFeel;
import javax.swing.UIManager;

public final class LookAndFeelFactory {
    /**
     * True if the look-and-feel class can be loaded.
     */
    public static boolean isLnfInstalled(String lnfClassName) {
        try {
            Class.forName(lnfClassName, false, LookAndFeelFactory.class.getClassLoader());
            return true;
        }
        catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    /**
     * True if the current look and feel is of that class.
     */
    public static boolean isLnfInUse(String lnfClassName) {
        LookAndFeel lnf = UIManager.getLookAndFeel();
        return lnf != null && lnf.getClass().getName().equals(lnfClassName);
    }
}
