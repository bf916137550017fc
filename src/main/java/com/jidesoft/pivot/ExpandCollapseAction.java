/*
 * A named Swing action for one header cell that, when fired, either collapses or expands the cell
 * at the stored row and column, as chosen by the expanded flag given at construction.
 */
package com.jidesoft.pivot;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ExpandCollapseAction extends AbstractAction {
    private static final long serialVersionUID = -1922964687650823793L;
    final boolean expanded;
    final HeaderTableModel headerTableModel;
    final int rowIndex;
    final int columnIndex;
    final HeaderTable headerTable;

    /**
     * Row comes before column here, the reverse of the expand and collapse actions, so callers
     * must pass them in this order.
     */
    ExpandCollapseAction(final HeaderTable headerTable, final String name, final boolean expanded, final HeaderTableModel headerTableModel, final int rowIndex, final int columnIndex) {
        super(name);
        this.headerTable = headerTable;
        this.expanded = expanded;
        this.headerTableModel = headerTableModel;
        this.rowIndex = rowIndex;
        this.columnIndex = columnIndex;
    }

    public void actionPerformed(ActionEvent e) {
        // The flag is final and is never read back from the model, so every firing of one instance
        // does the same thing, whatever the cell's state is now.
        if (expanded) {
            headerTableModel.collapse(rowIndex, columnIndex);
        }
        else {
            headerTableModel.expand(rowIndex, columnIndex);
        }
    }
}
