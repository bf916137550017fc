package com.jidesoft.pivot;

import com.jidesoft.grid.TableColumnChooser;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JTable;

/**
 * Checkbox action that switches automatic subtotals on or off for one field.
 */
class AggregateTablePopupMenuCustomizer$12 extends AbstractAction {
    private static final long serialVersionUID = -1343493762779075558L;
    final PivotField field;
    final JTable table;
    final AggregateTableModel model;
    final AggregateTablePopupMenuCustomizer customizer;

    AggregateTablePopupMenuCustomizer$12(AggregateTablePopupMenuCustomizer customizer, String name, PivotField field, JTable table, AggregateTableModel model) {
        super(name);
        this.customizer = customizer;
        this.field = field;
        this.table = table;
        this.model = model;
    }

    public void actionPerformed(ActionEvent e) {
        int flag = PivotField.C;
        JCheckBoxMenuItem source = (JCheckBoxMenuItem) e.getSource();
        if (flag == 0) {
            if (source.isSelected()) {
                // Checked sets type 1. Unchecked falls back to 2 if custom subtotals exist, else
                // 0, so unchecking keeps custom subtotals in effect.
                field.setSubtotalType(1);
            } else {
                field.setSubtotalType(field.getCustomSubtotals() != null ? 2 : 0);
            }
        } else {
            field.setSubtotalType(field.getCustomSubtotals() != null ? 2 : 0);
        }

        if (flag == 0) {
            // Only an AggregateTable with hidden columns aggregates through the table; every other
            // case aggregates the model directly.
            if (!(table instanceof AggregateTable)) {
                model.aggregate();
                return;
            }

            if (!TableColumnChooser.hasHiddenColumns(table)) {
                model.aggregate();
                return;
            }

            ((AggregateTable) table).aggregate();
            return;
        }
        model.aggregate();
    }
}
