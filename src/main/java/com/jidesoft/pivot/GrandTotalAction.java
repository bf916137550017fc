/*
 * An action for a check box menu item that turns the grand total on or off for the side this
 * header model stands for, row or column. It writes the setting to the pivot pane's data model and
 * then tells the pane both headers changed.
 */
package com.jidesoft.pivot;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;

class GrandTotalAction extends AbstractAction {
    private static final long serialVersionUID = -3592530306539431491L;
    final HeaderTableModel headerTableModel;
    final HeaderTable headerTable;

    GrandTotalAction(final HeaderTable headerTable, final String name, final HeaderTableModel headerTableModel) {
        super(name);
        this.headerTable = headerTable;
        this.headerTableModel = headerTableModel;
    }

    public void actionPerformed(ActionEvent e) {
        // The event source is cast to JCheckBoxMenuItem, so this action only works on such an
        // item; any other source throws ClassCastException.
        JCheckBoxMenuItem jCheckBoxMenuItem = ((JCheckBoxMenuItem) e.getSource());
        if (headerTableModel.isRowHeader()) {
            headerTable.pivotTablePane.getPivotDataModel().setShowGrandTotalForRow(jCheckBoxMenuItem.isSelected());
        }
        else {
            headerTable.pivotTablePane.getPivotDataModel().setShowGrandTotalForColumn(jCheckBoxMenuItem.isSelected());
        }
        // Runs after the data model setting has changed, so the headers are updated from the new
        // grand total state.
        headerTable.pivotTablePane.bothHeadersUpdated();
    }
}
