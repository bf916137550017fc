// Stand-in for the outside component library: the content panel of a drop-down popup.
package com.jidesoft.combobox;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JPanel;

public class PopupPanel extends JPanel {
    private boolean _resizable;

    public PopupPanel() {
        super(new BorderLayout());
    }

    /**
     * True: a drop-down is made at least as wide as its owner.
     */
    public boolean isStretchToFit() {
        return true;
    }

    /**
     * The size the layout asks for, ignoring any preferred size set on the panel.
     */
    public Dimension getActualPreferredSize() {
        return getLayout().preferredLayoutSize(this);
    }

    /**
     * The child to focus when the popup opens, or null.
     */
    public Component getDefaultFocusComponent() {
        return null;
    }

    public boolean isResizable() {
        return _resizable;
    }

    public void setResizable(boolean resizable) {
        _resizable = resizable;
    }
}
