package com.jidesoft.pivot;

import com.jidesoft.grid.TableColumnChooser;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JTable;

/**
 * Applies one grand total summary type to every data field and turns the row grand total on.
 */
class AggregateTablePopupMenuCustomizer$5 extends AbstractAction {
    private static final long serialVersionUID = 6206309302274670226L;
    final IPivotDataModel dataModel;
    final int summaryType;
    final JTable table;
    final AggregateTableModel tableModel;
    final AggregateTablePopupMenuCustomizer customizer;

    AggregateTablePopupMenuCustomizer$5(AggregateTablePopupMenuCustomizer customizer, String name, IPivotDataModel dataModel, int summaryType, JTable table, AggregateTableModel tableModel) {
        super(name);
        this.customizer = customizer;
        this.dataModel = dataModel;
        this.summaryType = summaryType;
        this.table = table;
        this.tableModel = tableModel;
    }

    public void actionPerformed(ActionEvent e) {
        int flag = PivotField.C;
        // Only checking acts; unchecking leaves the summary types and grand total untouched.
        if (((JCheckBoxMenuItem) e.getSource()).isSelected()) {
            PivotField[] dataFields = dataModel.getDataFields();
            int i = 0;
            for (int length = dataFields.length; i < length; i++) {
                // Every data field gets the same type, replacing any per-field grand total type.
                dataFields[i].setGrandTotalSummaryType(summaryType);

                if (flag != 0) {
                    break;
                }
            }
            // With no data fields the loop is skipped, but the grand total is still switched on.
            if (flag == 0 || dataFields.length == 0) {
                dataModel.setShowGrandTotalForRow(true);
            }

            if (flag == 0) {
                // Only an AggregateTable with hidden columns aggregates through the table;
                // otherwise the model aggregates directly.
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
}
