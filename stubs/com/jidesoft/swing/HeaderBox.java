// Stand-in for the outside component library: a button painted like a table-header cell.
package com.jidesoft.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.DefaultButtonModel;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * A button that holds child components under its own layout manager and is painted like a table
 * header cell: lighter while the mouse is over it, darker while pressed. Clicking it fires an
 * ActionEvent, as any button does.
 */
public class HeaderBox extends AbstractButton {
    public HeaderBox() {
        setModel(new DefaultButtonModel());
        setRolloverEnabled(true);
        updateUI();
    }

    @Override
    public void updateUI() {
        setUI(new HeaderBoxUI());
    }

    /**
     * Button behaviour from the basic UI; with no preferred size (the basic minimum and maximum
     * follow it), sizes come from the layout manager.
     */
    private static class HeaderBoxUI extends BasicButtonUI {
        @Override
        public Dimension getPreferredSize(JComponent c) {
            return null;
        }

        @Override
        public void paint(Graphics g, JComponent c) {
            ButtonModel model = ((AbstractButton) c).getModel();
            Color background = UIManager.getColor("TableHeader.background");
            if (background == null) {
                background = c.getBackground();
            }
            if (model.isPressed() && model.isArmed()) {
                background = background.darker();
            }
            else if (model.isRollover()) {
                background = background.brighter();
            }
            g.setColor(background);
            g.fillRect(0, 0, c.getWidth(), c.getHeight());
            if (((AbstractButton) c).isBorderPainted()) {
                g.setColor(UIManager.getColor("controlShadow"));
                g.drawRect(0, 0, c.getWidth() - 1, c.getHeight() - 1);
            }
        }
    }
}
