/*
 * Paints a pivot header cell that may show an expand or collapse icon beside the wrapped renderer.
 * paintIcon places the icon and returns the offset where the cell's content should start.
 * isExpandIconVisible narrows the inherited check with the cell-span, header-table and
 * aggregate-table rules for the current node. paintBorder draws a look-and-feel header border only
 * for non-plain header tables off Mac. paintBackground fills the whole cell with the selection or
 * normal background.
 */
package com.jidesoft.pivot;

import com.jidesoft.grid.CellSpanTable;
import com.jidesoft.grid.Expandable;
import com.jidesoft.grid.ExpandablePanel;
import com.jidesoft.jdk.JdkSpecificClass;
import com.jidesoft.plaf.UIDefaultsLookup;
import com.jidesoft.utils.SystemInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.border.Border;

/**
 * ExpandablePanel used by headers.
 */
public class HeaderExpandablePanel extends ExpandablePanel {
    public HeaderExpandablePanel(JTable table, Icon expandedIcon, Icon collapsedIcon, Color aggregateComponentForeground, Color aggregateComponentBackground) {
        super(table, expandedIcon, collapsedIcon, aggregateComponentForeground, aggregateComponentBackground);
    }

    public HeaderExpandablePanel(JTable table, Component actualRenderer, Icon expandedIcon, Icon collapsedIcon, Color aggregateComponentForeground, Color aggregateComponentBackground) {
        super(table, actualRenderer, expandedIcon, collapsedIcon, aggregateComponentForeground, aggregateComponentBackground);
    }

    @Override
    protected void paintBorder(Graphics g) {
        // The border is skipped, in order: for tables other than HeaderTable, when the pivot pane
        // uses plain header tables, on any Mac, and when neither UI key yields a border.
        if (!(_table instanceof HeaderTable)) {
            return;
        }
        if (((HeaderTable) _table).getPivotTablePane().isPlainHeaderTables()) {
            return;
        }
        if (SystemInfo.isAnyMac()) {
            return;
        }
        Border border = UIDefaultsLookup.getBorder("NestedTableHeader.cellBorder");
        if (border == null) {
            border = UIDefaultsLookup.getBorder("TableHeader.cellBorder");
        }
        if (border == null) {
            return;
        }
        border.paintBorder(this, g, 0, 0, getWidth(), getHeight());
    }

    protected int paintIcon(Graphics g, int x) {
        // A renderer flagged by the client property isVertical gets the icon stacked vertically,
        // so x is then treated as a y offset.
        boolean vertical = _actualRenderer instanceof JComponent
                && "true".equals(((JComponent) _actualRenderer).getClientProperty("isVertical"));

        // Row height minus the vertical intercell spacing is the height the icon is centred in.
        int contentHeight = _table.getRowHeight() - _table.getIntercellSpacing().height;
        boolean expandIconVisible = isExpandIconVisible(_table);
        // An AggregateTable still reserves the icon slot when the icon is hidden, so its content
        // lines up with rows that show one; other tables return x unchanged.
        if (!expandIconVisible && !(_table instanceof AggregateTable)) {
            return x;
        }
        if (!(_node instanceof Expandable)) {
            return x;
        }
        if (!((Expandable) _node).hasChildren()) {
            return x;
        }

        // An expanded node gets the expanded icon only if its child count is above zero; a
        // collapsed node always gets the collapsed icon.
        Icon icon = ((Expandable) _node).isExpanded() ? (((Expandable) _node).getChildrenCount() > 0 ? _expandedIcon : null) :
                (((Expandable) _node).isExpanded() ? null : _collapsedIcon);

        if (icon == null || !((Expandable) _node).isExpandable()) {
            return x;
        }

        Rectangle iconRect = new Rectangle();
        boolean synthIcon = JdkSpecificClass.isSynthIcon(icon);
        // the icon is centered in a 16 pixel wide slot
        if (!vertical) {
            // With a 9-pixel icon and intercell width 2: left = x + 1 + 3 + 1 = x + 5, and the
            // method returns x + 5 + 9 + 4 = x + 18.
            int left = x + 1 + (16 - icon.getIconWidth()) / 2 + _table.getIntercellSpacing().width / 2;
            if (getComponentOrientation().isLeftToRight()) {
                iconRect.x = left;
            }
            else {
                // Right-to-left mirrors the slot from the right edge; the returned offset still
                // uses left.
                int right = getWidth() - x - icon.getIconWidth() - (16 - icon.getIconWidth()) / 2;
                iconRect.x = right - _table.getIntercellSpacing().width / 2;
            }
            iconRect.y = (contentHeight - icon.getIconHeight()) / 2 + _table.getIntercellSpacing().height / 2;
            iconRect.width = icon.getIconWidth();
            iconRect.height = icon.getIconHeight();
            if (expandIconVisible) {
                if (synthIcon) {
                    JdkSpecificClass.paintTableCellIcon(_table, icon, g, iconRect.x, iconRect.y);
                }
                else {
                    icon.paintIcon(this, g, iconRect.x, iconRect.y);
                }
            }
            // The next content offset is measured from the left-to-right position in both
            // orientations.
            x = left + iconRect.width;
        }
        else {
            iconRect.y = x + (16 - icon.getIconHeight()) / 2 + _table.getIntercellSpacing().height / 2;
            iconRect.x = 1 + (16 - icon.getIconWidth()) / 2 + _table.getIntercellSpacing().width / 2;
            iconRect.width = icon.getIconWidth();
            iconRect.height = icon.getIconHeight();
            if (expandIconVisible) {
                if (synthIcon) {
                    JdkSpecificClass.paintTableCellIcon(_table, icon, g, iconRect.x, iconRect.y);
                }
                else {
                    icon.paintIcon(this, g, iconRect.x, iconRect.y);
                }
            }
            // In vertical mode the result is the bottom edge of the icon, not a horizontal
            // position.
            x = iconRect.y + iconRect.height;
        }
        // gap after the icon
        return x + 4;
    }

    @Override
    public boolean isExpandIconVisible(JTable table) {
        // Every condition must hold: the inherited check, cell spanning switched on for a
        // CellSpanTable, and the node-specific check of a HeaderTable or AggregateTable.
        return super.isExpandIconVisible(table) && (!(table instanceof CellSpanTable) || ((CellSpanTable) table).isCellSpanOn()) && (!(table instanceof HeaderTable) || ((HeaderTable) table).isExpandIconVisible(_node)) && (!(table instanceof AggregateTable) || ((AggregateTable) table).isExpandIconVisible(_node));
    }

    @Override
    protected void paintBackground(Graphics g) {
        if (isSelected()) {
            g.setColor(_table.getSelectionBackground());
        }
        else {
            g.setColor(getBackground());
        }
        g.fillRect(0, 0, getWidth(), getHeight());
    }
}
