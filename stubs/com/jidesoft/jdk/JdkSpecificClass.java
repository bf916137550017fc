// Stand-in for the outside component library: helpers for JDK-specific painting.
package com.jidesoft.jdk;

import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.plaf.synth.SynthIcon;

public final class JdkSpecificClass {
    /**
     * True if the icon is a Synth look-and-feel icon.
     */
    public static boolean isSynthIcon(Icon icon) {
        return icon instanceof SynthIcon;
    }

    /**
     * Paints the icon at (x, y) with the table as its component.
     */
    public static void paintTableCellIcon(JTable table, Icon icon, Graphics g, int x, int y) {
        icon.paintIcon(table, g, x, y);
    }
}
