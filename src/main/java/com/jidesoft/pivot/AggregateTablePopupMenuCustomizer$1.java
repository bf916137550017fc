package com.jidesoft.pivot;

import com.jidesoft.grid.TableUtils;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JTable;

/**
 * Removes the aggregated column at index, then re-aggregates. When a pane is present, its table
 * and row-header sort preferences are captured before the change and put back after it.
 */
class AggregateTablePopupMenuCustomizer$1 extends AbstractAction {
    private static final long serialVersionUID = 3190111420716325830L;
    final AggregateTablePane pane;
    final AggregateTableModel model;
    final int index;
    final AggregateTable table;
    final AggregateTablePopupMenuCustomizer customizer;

    AggregateTablePopupMenuCustomizer$1(AggregateTablePopupMenuCustomizer customizer, AggregateTablePane pane, AggregateTableModel model, int index, AggregateTable table) {
        super();
        this.customizer = customizer;
        this.pane = pane;
        this.model = model;
        this.index = index;
        this.table = table;
    }

    public void actionPerformed(ActionEvent e) {
        int flag = PivotField.C;
        if (flag == 0) {
            if (pane != null) {
                // Snapshot taken before removeAggregatedColumn so the pane's preferences can be
                // reapplied once aggregate() has rebuilt the table.
                String tablePreferenceByName = TableUtils.getTablePreferenceByName(pane);
                model.removeAggregatedColumn(index);
                JTable rowHeaderTable = pane.getRowHeaderTable();
                String sortableTablePreference = null;
                JTable headerTable = rowHeaderTable;
                if (flag == 0) {
                    if (headerTable instanceof AggregateTable) {
                        ((AggregateTable) rowHeaderTable).a(model);
                        headerTable = rowHeaderTable;
                        // Sort state is read only when the row header is an AggregateTable;
                        // otherwise it stays null and is not restored below.
                        sortableTablePreference = TableUtils.getSortableTablePreference((AggregateTable) headerTable, true);
                    }
                } else {
                    sortableTablePreference = TableUtils.getSortableTablePreference((AggregateTable) headerTable, true);
                }
                model.aggregate();
                // Preferences are restored only after aggregate(), so the rebuilt table receives
                // them.
                TableUtils.setTablePreferenceByName(pane, tablePreferenceByName);
                if (flag == 0) {
                    if (rowHeaderTable instanceof AggregateTable && sortableTablePreference != null) {
                        TableUtils.setSortableTablePreference((AggregateTable) rowHeaderTable, sortableTablePreference, true);
                    }
                    pane.resizeRowHeaderTableToFit();
                    // Removal clears the remembered column orders, while the add action in $7
                    // saves them before changing anything.
                    TableUtils.clearColumnOrdersMemory(pane);
                }
                if (flag == 0) {
                    return;
                }
            }
        }

        // With no pane, the table passed in is used instead; a null table means nothing is removed
        // or re-aggregated.
        AggregateTable aggregateTable = table;
        if (flag == 0) {
            if (aggregateTable == null) {
                return;
            }
            model.removeAggregatedColumn(index);
            aggregateTable = table;
        }

        aggregateTable.aggregate();
    }
}
