/*
 * Scrolls the pivot pane's data area one row or column per tick while auto-scrolling runs from a
 * row or column header. When scrolling starts it records the cell at the visible edge it moves
 * toward; each later tick steps that cell by one and sets the scroll pane's view position so the
 * cell lines up with that edge. rowIndex and columnIndex carry the position between calls, so
 * autoScrollingStarted must run before the ticks.
 */
package com.jidesoft.pivot;

import com.jidesoft.swing.AutoScroll;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JViewport;

class HeaderAutoScroll extends AutoScroll {
    final HeaderTable headerTable;
    /**
     * The header component that was dragged in; ticks compare it with the pane's row and column
     * header tables, so vertical steps happen only in the row header and horizontal steps only in
     * the column header.
     */
    final Component component;
    /**
     * Current data-table row and column of the scroll target, set when scrolling starts and
     * stepped by one on each tick.
     */
    int rowIndex;
    int columnIndex;

    HeaderAutoScroll(final HeaderTable headerTable, final Component scrollComponent, final Component component) {
        super(scrollComponent);
        this.headerTable = headerTable;
        this.component = component;
    }

    /**
     * Left empty, so events during auto-scrolling make no selection change here.
     */
    @Override
    public void updateSelectionForEvent(MouseEvent e, boolean dragEnabled) {

    }

    // direction: 0 = up, 1 = down, 2 = left, 4 = right
    @Override
    public void autoScrollingStarted(int direction) {
        Rectangle dataView = headerTable.pivotTablePane.getDataTable().getVisibleRect();
        Dimension dataSize = headerTable.pivotTablePane.getDataTable().getSize();
        Rectangle scrollPaneView = headerTable.pivotTablePane.getScrollPane().getVisibleRect();
        // If the scroll pane already shows the whole data table along the scroll axis there is
        // nothing to scroll, so scrolling stops at once; a 400-pixel-high view over a
        // 300-pixel-high table stops for up and down.
        if (direction == 0 || direction == 1) {
            if (scrollPaneView.getHeight() >= dataSize.getHeight()) {
                stopAutoScrolling();
                return;
            }
        }
        else {
            if (scrollPaneView.getWidth() >= dataSize.getWidth()) {
                stopAutoScrolling();
                return;
            }
        }

        Point cell;
        // Points sit 2 pixels inside the right or bottom edge of the visible data area so they
        // land on the last visible cell and not the one past it; any other direction, 3 included,
        // throws.
        switch (direction) {
            case 0:
                cell = new Point(dataView.x + dataView.width - 2, dataView.y);
                break;

            case 1:
                cell = new Point(dataView.x + dataView.width - 2, dataView.y + dataView.height - 2);
                break;

            case 2:
                cell = new Point(dataView.x, dataView.y + dataView.height - 2);
                break;

            case 4:
                cell = new Point(dataView.x + dataView.width - 2, dataView.y + dataView.height - 2);
                break;
            default:
                throw new IllegalArgumentException("Invalid parameter direction" + direction);
        }

        rowIndex = headerTable.rowAtPoint(cell);
        columnIndex = headerTable.columnAtPoint(cell);
    }

    @Override
    public void autoScrolling(int direction) {
        // Ticks after scrolling has stopped, for example by the fit check in autoScrollingStarted,
        // do nothing.
        if (!isAutoScrolling()) {
            return;
        }
        // viewRect holds the viewport's visible area; only its x or y is changed below before it
        // is applied as the new view position.
        JViewport scrollPaneViewport = headerTable.pivotTablePane.getScrollPane().getViewport();
        Rectangle viewRect = scrollPaneViewport.getViewRect();
        switch (direction) {
            case 0:
                // Upward steps stop at row 0 and happen only in the row header; otherwise the tick
                // returns without scrolling.
                if (rowIndex > 0 && this.component == headerTable.pivotTablePane.getRowHeaderTable()) {
                    rowIndex--;
                }
                else {
                    return;
                }
                Rectangle cellRect = headerTable.pivotTablePane.getDataTable().getCellRect(rowIndex, columnIndex, true);
                // Puts the top of the new row at the top of the view.
                viewRect.y = (int) cellRect.getMinY();
                break;

            case 1:
                if (rowIndex < headerTable.pivotTablePane.getDataTable().getModel().getRowCount() - 1 && this.component == headerTable.pivotTablePane.getRowHeaderTable()) {
                    rowIndex++;
                }
                else {
                    return;
                }
                cellRect = headerTable.pivotTablePane.getDataTable().getCellRect(rowIndex, columnIndex, true);
                // Moves the view by how far the new row's bottom lies below the view's bottom; a
                // row ending at 520 in a view ending at 500 moves y down by 20.
                viewRect.y += cellRect.getMaxY() - viewRect.getMaxY();
                break;

            case 2:
                // Leftward steps stop at column 0 and happen only in the column header.
                if (columnIndex != 0 && this.component == headerTable.pivotTablePane.getColumnHeaderTable()) {
                    columnIndex--;
                }
                else {
                    return;
                }
                cellRect = headerTable.pivotTablePane.getDataTable().getCellRect(rowIndex, columnIndex, true);
                viewRect.x = (int) cellRect.getMinX();
                break;

            case 4:
                if (columnIndex < headerTable.pivotTablePane.getDataTable().getModel().getColumnCount() - 1 && this.component == headerTable.pivotTablePane.getColumnHeaderTable()) {
                    columnIndex++;
                }
                else {
                    return;
                }
                cellRect = headerTable.pivotTablePane.getDataTable().getCellRect(rowIndex, columnIndex, true);
                // Moves the view right by how far the new column's right edge lies past the view's
                // right edge, so that column just comes into view.
                viewRect.x += cellRect.getMaxX() - viewRect.getMaxX();
                break;
            default:
                throw new IllegalArgumentException("Invalid parameter direction" + direction);
        }
        // Only one coordinate changed above, so the other keeps its current value.
        Point viewPosition = new Point(viewRect.x, viewRect.y);
        headerTable.pivotTablePane.getScrollPane().getViewport().setViewPosition(viewPosition);
    }
}
