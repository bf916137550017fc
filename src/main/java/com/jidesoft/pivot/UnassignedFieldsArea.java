package com.jidesoft.pivot;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * The field chooser's list of the boxes of the fields in no area, one under the other at their
 * preferred heights. Dropping a box on it takes the field out of its area.
 */
public class UnassignedFieldsArea extends JPanel {
    private static final long serialVersionUID = 1L;

    public UnassignedFieldsArea() {
        super(null);
        setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
    }

    @Override
    public void doLayout() {
        Insets insets = getInsets();
        int y = insets.top;
        for (Component c : getComponents()) {
            if (c.isVisible()) {
                int height = c.getPreferredSize().height;
                c.setBounds(insets.left, y, getWidth() - insets.left - insets.right, height);
                y += height + 2;
            }
        }
    }

    @Override
    public Dimension getPreferredSize() {
        Insets insets = getInsets();
        Dimension size = new Dimension(0, insets.top + insets.bottom);
        for (Component c : getComponents()) {
            if (c.isVisible()) {
                size.width = Math.max(size.width, c.getPreferredSize().width);
                size.height += c.getPreferredSize().height + 2;
            }
        }
        size.width += insets.left + insets.right;
        return size;
    }
}
