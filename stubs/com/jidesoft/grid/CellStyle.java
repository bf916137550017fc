// Stand-in for the outside component library.
package com.jidesoft.grid;

/**
 * The style of a table cell: the background colour a style provider gives it.
 */
public class CellStyle {
    private java.awt.Color _background;

    public java.awt.Color getBackground() {
        return _background;
    }

    public void setBackground(java.awt.Color background) {
        _background = background;
    }
}
