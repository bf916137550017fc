/*
 * A named Swing action that, when fired, asks the header table model to collapse one header index,
 * picking which stored index to use by whether the model is a row header.
 */
package com.jidesoft.pivot;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class CollapseAction extends AbstractAction {
    private static final long serialVersionUID = -3276704545148986941L;
    final HeaderTableModel headerTableModel;
    final int columnIndex;
    final int rowIndex;
    final HeaderTable headerTable;

    CollapseAction(final HeaderTable headerTable, final String name, final HeaderTableModel headerTableModel, final int columnIndex, final int rowIndex) {
        super(name);
        this.headerTable = headerTable;
        this.headerTableModel = headerTableModel;
        this.columnIndex = columnIndex;
        this.rowIndex = rowIndex;
    }

    public void actionPerformed(ActionEvent e) {
        // A row header passes the stored column index and a column header passes the row index;
        // built with columnIndex 2 and rowIndex 5, a row header collapses 2 and a column header
        // collapses 5.
        headerTableModel.collapse(headerTableModel.isRowHeader() ? columnIndex : rowIndex);
    }
}
