// Stand-in for the outside component library: a flat button.
package com.jidesoft.swing;

import java.awt.Graphics;

import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.UIManager;

/**
 * A button without border or filled content area, highlighted only while the mouse is over it
 * or it is pressed.
 */
public class JideButton extends JButton {
    public JideButton(Icon icon) {
        super(icon);
        setContentAreaFilled(false);
        setBorderPainted(false);
        setRolloverEnabled(true);
    }

    @Override
    protected void paintComponent(Graphics g) {
        ButtonModel model = getModel();
        if (model.isRollover() || model.isPressed() && model.isArmed()) {
            g.setColor(UIManager.getColor(model.isPressed() ? "controlShadow" : "controlHighlight"));
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        super.paintComponent(g);
    }
}
