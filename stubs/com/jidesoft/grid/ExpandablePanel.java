// Stand-in for the outside component library.
package com.jidesoft.grid;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import javax.swing.CellRendererPane;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * A cell renderer that paints the background, an expand or collapse icon for an
 * {@link Expandable} node, and then the wrapped renderer after the icon.
 */
public class ExpandablePanel extends JPanel implements TableCellRenderer {
    protected JTable _table;
    protected Component _actualRenderer;
    protected Object _node;
    protected Icon _expandedIcon;
    protected Icon _collapsedIcon;
    private boolean _selected;
    private final CellRendererPane _rendererPane = new CellRendererPane();

    public ExpandablePanel(JTable table, Icon expandedIcon, Icon collapsedIcon, Color foreground, Color background) {
        this(table, new DefaultTableCellRenderer(), expandedIcon, collapsedIcon, foreground, background);
    }

    public ExpandablePanel(JTable table, Component actualRenderer, Icon expandedIcon, Icon collapsedIcon, Color foreground, Color background) {
        super(null);
        _table = table;
        _actualRenderer = actualRenderer;
        _expandedIcon = expandedIcon;
        _collapsedIcon = collapsedIcon;
        setForeground(foreground);
        setBackground(background);
        add(_rendererPane);
    }

    /**
     * Takes the value as the row's node and configures the wrapped renderer when it is a
     * TableCellRenderer.
     */
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        _table = table;
        _node = value;
        _selected = isSelected;
        if (_actualRenderer instanceof TableCellRenderer) {
            ((TableCellRenderer) _actualRenderer).getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        }
        return this;
    }

    public boolean isSelected() {
        return _selected;
    }

    /**
     * @return false when the table has the client property "ExpandIconVisible" set to false.
     */
    public boolean isExpandIconVisible(JTable table) {
        return table != null && !Boolean.FALSE.equals(table.getClientProperty("ExpandIconVisible"));
    }

    @Override
    protected void paintComponent(Graphics g) {
        paintBackground(g);
        int x = paintIcon(g, 0);
        if (_actualRenderer != null) {
            int w = Math.max(0, getWidth() - x);
            _rendererPane.paintComponent(g, _actualRenderer, this, getComponentOrientation().isLeftToRight() ? x : 0, 0, w, getHeight(), true);
        }
    }

    protected void paintBackground(Graphics g) {
        g.setColor(isSelected() && _table != null ? _table.getSelectionBackground() : getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    /**
     * Paints the icon of the node at x.
     *
     * @return the x where the content starts.
     */
    protected int paintIcon(Graphics g, int x) {
        if (!(_node instanceof Expandable) || !((Expandable) _node).hasChildren() || !((Expandable) _node).isExpandable()
            || !isExpandIconVisible(_table)) {
            return x;
        }
        Icon icon = ((Expandable) _node).isExpanded() ? _expandedIcon : _collapsedIcon;
        if (icon == null) {
            return x;
        }
        int left = getComponentOrientation().isLeftToRight() ? x + 2 : getWidth() - x - 2 - icon.getIconWidth();
        icon.paintIcon(this, g, left, (getHeight() - icon.getIconHeight()) / 2);
        return x + icon.getIconWidth() + 6;
    }
}
