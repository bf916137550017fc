// Stand-in for the outside component library: a one-axis layout with fixed and flexible children.
package com.jidesoft.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BoxLayout;

/**
 * Lays the visible children out along one axis with a gap between them. Children added with
 * {@link #FIX} keep their preferred length; the others share the rest of the space. Across the
 * axis each child fills the container up to its maximum size and is centred.
 */
public class JideBoxLayout implements LayoutManager2 {
    /**
     * The constraint for a child that keeps its preferred size.
     */
    public static final String FIX = "fix";

    private final boolean _horizontal;
    private final int _gap;
    private final Map<Component, Object> _constraints = new HashMap<Component, Object>();
    private boolean _alwaysLayout;
    private Dimension _laidOutSize;

    public JideBoxLayout(Container target, int axis, int gap) {
        _horizontal = axis == BoxLayout.X_AXIS || axis == BoxLayout.LINE_AXIS;
        _gap = gap;
    }

    /**
     * When true, every layout request lays the children out; otherwise only the first one after
     * the container's size or children changed.
     */
    public void setAlwaysLayout(boolean alwaysLayout) {
        _alwaysLayout = alwaysLayout;
    }

    public void addLayoutComponent(Component comp, Object constraints) {
        _constraints.put(comp, constraints);
        _laidOutSize = null;
    }

    public void addLayoutComponent(String name, Component comp) {
        addLayoutComponent(comp, name);
    }

    public void removeLayoutComponent(Component comp) {
        _constraints.remove(comp);
        _laidOutSize = null;
    }

    public Dimension preferredLayoutSize(Container parent) {
        return size(parent, true);
    }

    public Dimension minimumLayoutSize(Container parent) {
        return size(parent, false);
    }

    public Dimension maximumLayoutSize(Container target) {
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    public float getLayoutAlignmentX(Container target) {
        return 0.5f;
    }

    public float getLayoutAlignmentY(Container target) {
        return 0.5f;
    }

    public void invalidateLayout(Container target) {
        _laidOutSize = null;
    }

    private Dimension size(Container parent, boolean preferred) {
        int along = 0;
        int across = 0;
        int count = 0;
        for (Component c : parent.getComponents()) {
            if (!c.isVisible()) {
                continue;
            }
            Dimension d = preferred || FIX.equals(_constraints.get(c)) ? c.getPreferredSize() : c.getMinimumSize();
            along += _horizontal ? d.width : d.height;
            across = Math.max(across, _horizontal ? d.height : d.width);
            count++;
        }
        along += Math.max(0, count - 1) * _gap;
        Insets in = parent.getInsets();
        return _horizontal ? new Dimension(along + in.left + in.right, across + in.top + in.bottom)
                : new Dimension(across + in.left + in.right, along + in.top + in.bottom);
    }

    public void layoutContainer(Container parent) {
        Dimension size = parent.getSize();
        if (!_alwaysLayout && size.equals(_laidOutSize)) {
            return;
        }
        _laidOutSize = size;
        Insets in = parent.getInsets();
        int length = _horizontal ? size.width - in.left - in.right : size.height - in.top - in.bottom;
        int breadth = _horizontal ? size.height - in.top - in.bottom : size.width - in.left - in.right;

        // space left for the flexible children, shared evenly on top of their preferred lengths
        int flexible = 0;
        int extra = length;
        int visible = 0;
        for (Component c : parent.getComponents()) {
            if (c.isVisible()) {
                Dimension d = c.getPreferredSize();
                extra -= _horizontal ? d.width : d.height;
                visible++;
                if (!FIX.equals(_constraints.get(c))) {
                    flexible++;
                }
            }
        }
        extra -= Math.max(0, visible - 1) * _gap;

        boolean leftToRight = parent.getComponentOrientation().isLeftToRight();
        int pos = 0;
        for (Component c : parent.getComponents()) {
            if (!c.isVisible()) {
                continue;
            }
            Dimension pref = c.getPreferredSize();
            int len = _horizontal ? pref.width : pref.height;
            if (!FIX.equals(_constraints.get(c)) && flexible > 0) {
                int share = extra / flexible;
                extra -= share;
                flexible--;
                len = Math.max(0, len + share);
            }
            Dimension max = c.getMaximumSize();
            int wide = Math.min(breadth, _horizontal ? max.height : max.width);
            int offset = (breadth - wide) / 2;
            if (_horizontal) {
                int x = leftToRight ? in.left + pos : size.width - in.right - pos - len;
                c.setBounds(x, in.top + offset, len, wide);
            }
            else {
                c.setBounds(in.left + offset, in.top + pos, wide, len);
            }
            pos += len + _gap;
        }
    }
}
