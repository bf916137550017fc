package com.jidesoft.pivot;

import com.jidesoft.grid.TableColumnChooser;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JTable;

/**
 * Sets one summary type on a single field. The source is not cast, so any menu component may
 * trigger it.
 */
class AggregateTablePopupMenuCustomizer$6 extends AbstractAction {
    private static final long serialVersionUID = -3996557736634426455L;
    final PivotField field;
    final int summaryType;
    final JTable table;
    final AggregateTableModel tableModel;
    final AggregateTablePopupMenuCustomizer customizer;

    AggregateTablePopupMenuCustomizer$6(AggregateTablePopupMenuCustomizer customizer, String name, PivotField field, int summaryType, JTable table, AggregateTableModel tableModel) {
        super(name);
        this.customizer = customizer;
        this.field = field;
        this.summaryType = summaryType;
        this.table = table;
        this.tableModel = tableModel;
    }

    public void actionPerformed(ActionEvent e) {
        int flag = PivotField.C;
        // Both setters take the same value, so the field's grand total follows its cell summary
        // type.
        field.setSummaryType(summaryType);
        field.setGrandTotalSummaryType(summaryType);

        if (flag == 0) {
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
