// Stand-in for the outside component library.
package com.jidesoft.grid;

/**
 * The style of a table cell: the background and foreground colours a style provider gives it.
 */
public class CellStyle {
    private java.awt.Color _background;
    private java.awt.Color _foreground;

    public java.awt.Color getBackground() {
        return _background;
    }

    public void setBackground(java.awt.Color background) {
        _background = background;
    }

    public java.awt.Color getForeground() {
        return _foreground;
    }
}
