package com.jidesoft.pivot;

import com.jidesoft.grid.TableColumnChooser;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JTable;

/**
 * Shows the row grand total; counterpart of $2. Only checking the item acts; unchecking changes
 * nothing.
 */
class AggregateTablePopupMenuCustomizer$4 extends AbstractAction {
    private static final long serialVersionUID = -3996557736634426455L;
    final IPivotDataModel dataModel;
    final JTable table;
    final AggregateTableModel tableModel;
    final AggregateTablePopupMenuCustomizer customizer;

    AggregateTablePopupMenuCustomizer$4(AggregateTablePopupMenuCustomizer customizer, String name, IPivotDataModel dataModel, JTable table, AggregateTableModel tableModel) {
        super(name);
        this.customizer = customizer;
        this.dataModel = dataModel;
        this.table = table;
        this.tableModel = tableModel;
    }

    public void actionPerformed(ActionEvent e) {
        int flag = PivotField.C;
        boolean selected = ((JCheckBoxMenuItem) e.getSource()).isSelected();
        if (flag == 0) {
            if (!selected) {
                return;
            }

            // Set before aggregating so the rebuilt table includes the grand total row.
            dataModel.setShowGrandTotalForRow(true);

            // Only an AggregateTable with hidden columns aggregates through the table; otherwise
            // the model aggregates directly.
            if (!(table instanceof AggregateTable)) {
                tableModel.aggregate();
                return;
            }

            if (!TableColumnChooser.hasHiddenColumns(table)) {
                tableModel.aggregate();
                return;
            }

            ((AggregateTable) table).aggregate();
            return;
        }
        tableModel.aggregate();
    }
}
