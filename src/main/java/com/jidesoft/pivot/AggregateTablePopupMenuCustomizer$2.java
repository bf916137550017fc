package com.jidesoft.pivot;

import com.jidesoft.grid.TableColumnChooser;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JTable;

/**
 * Hides the row grand total. Only checking the item acts; unchecking changes nothing.
 */
class AggregateTablePopupMenuCustomizer$2 extends AbstractAction {
    private static final long serialVersionUID = 4212450631836275447L;
    final IPivotDataModel dataModel;
    final JTable table;
    final AggregateTableModel tableModel;
    final AggregateTablePopupMenuCustomizer customizer;

    AggregateTablePopupMenuCustomizer$2(AggregateTablePopupMenuCustomizer customizer, String name, IPivotDataModel dataModel, JTable table, AggregateTableModel tableModel) {
        super(name);
        this.customizer = customizer;
        this.dataModel = dataModel;
        this.table = table;
        this.tableModel = tableModel;
    }

    public void actionPerformed(ActionEvent e) {
        int flag = PivotField.C;
        // The event source must be a JCheckBoxMenuItem, or the cast throws ClassCastException.
        boolean selected = ((JCheckBoxMenuItem) e.getSource()).isSelected();
        if (flag == 0) {
            if (!selected) {
                return;
            }

            dataModel.setShowGrandTotalForRow(false);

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
