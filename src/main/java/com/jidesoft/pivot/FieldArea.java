package com.jidesoft.pivot;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * The area of a pivot pane that holds the field boxes of one area type (see PivotConstants), side
 * by side. An empty area shows a hint to drop fields on it.
 */
public class FieldArea extends JPanel {
    private static final long serialVersionUID = 1L;

    private final int _areaType;

    public FieldArea(int areaType) {
        super(new FlowLayout(FlowLayout.LEADING, 2, 2));
        _areaType = areaType;
        setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
    }

    public int getAreaType() {
        return _areaType;
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension size = super.getPreferredSize();
        size.height = Math.max(size.height, 26);
        if (getComponentCount() == 0) {
            size.width = Math.max(size.width, getFontMetrics(getFont()).stringWidth(getHint()) + 12);
        }
        return size;
    }

    private String getHint() {
        return PivotResources.getResourceBundle(getLocale()).getString("FieldArea.hint" + _areaType);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (getComponentCount() == 0) {
            g.setColor(UIManager.getColor("Label.disabledForeground"));
            g.drawString(getHint(), 6, (getHeight() + g.getFontMetrics().getAscent()) / 2 - 2);
        }
    }
}
