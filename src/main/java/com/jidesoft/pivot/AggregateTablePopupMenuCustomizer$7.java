package com.jidesoft.pivot;

import com.jidesoft.grid.TableUtils;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JTable;

/**
 * Adds the column at index to the aggregated columns, mirroring the removal in $1, with
 * preferences saved before and restored after.
 */
class AggregateTablePopupMenuCustomizer$7 extends AbstractAction {
    private static final long serialVersionUID = 2174354881476891242L;
    final AggregateTablePane pane;
    final AggregateTableModel model;
    final int index;
    final AggregateTable table;
    final AggregateTablePopupMenuCustomizer customizer;

    AggregateTablePopupMenuCustomizer$7(AggregateTablePopupMenuCustomizer customizer, AggregateTablePane pane, AggregateTableModel model, int index, AggregateTable table) {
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
                // Column orders are saved before the change, whereas the removal action clears
                // them.
                TableUtils.saveColumnOrders(pane);
                // Snapshot taken before addAggregatedColumn so the pane's preferences can be
                // reapplied after aggregate().
                String tablePreferenceByName = TableUtils.getTablePreferenceByName(pane);
                model.addAggregatedColumn(index);
                JTable rowHeaderTable = pane.getRowHeaderTable();
                String sortableTablePreference = null;
                JTable headerTable = rowHeaderTable;
                if (flag == 0) {
                    if (headerTable instanceof AggregateTable) {
                        ((AggregateTable) rowHeaderTable).a(model);
                        headerTable = rowHeaderTable;
                        // Sort state is read only when the row header is an AggregateTable;
                        // otherwise it stays null and is not restored.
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
                    // Aggregated columns sit in the row header, so its size is refitted after the
                    // change.
                    pane.resizeRowHeaderTableToFit();
                }
                if (flag == 0) {
                    return;
                }
            }
        }

        // With no pane, the table passed in is used instead; a null table means nothing is added
        // or re-aggregated.
        AggregateTable aggregateTable = table;
        if (flag == 0) {
            if (aggregateTable == null) {
                return;
            }
            model.addAggregatedColumn(index);
            aggregateTable = table;
        }

        aggregateTable.aggregate();
    }
}
