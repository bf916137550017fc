package com.jidesoft.pivot;

import com.jidesoft.grid.TableColumnChooser;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JTable;

/**
 * Toggles one custom subtotal type (value) in the shared list, then pushes the whole list to the
 * field as an int array.
 */
class AggregateTablePopupMenuCustomizer$3 extends AbstractAction {
    private static final long serialVersionUID = -8535105398600301429L;
    final List subtotals;
    final int value;
    final PivotField field;
    final JTable table;
    final AggregateTableModel model;
    final AggregateTablePopupMenuCustomizer customizer;

    AggregateTablePopupMenuCustomizer$3(AggregateTablePopupMenuCustomizer customizer, String name, List subtotals, int value, PivotField field, JTable table, AggregateTableModel model) {
        super(name);
        this.customizer = customizer;
        this.subtotals = subtotals;
        this.value = value;
        this.field = field;
        this.table = table;
        this.model = model;
    }

    public void actionPerformed(ActionEvent e) {
        int flag = PivotField.C;
        int selected = ((JCheckBoxMenuItem) e.getSource()).isSelected() ? 1 : 0;
        if (flag == 0) {
            // Unchecking assumes value is in the list: indexOf would return -1 and remove(int)
            // would throw.
            if (selected != 0) {
                // Guard keeps the list free of duplicates if an already present value is checked
                // again.
                if (!subtotals.contains(value)) {
                    subtotals.add(Integer.valueOf(value));
                }
            } else {
                // remove by position of the value in the list
                subtotals.remove(subtotals.indexOf(value));
            }
        } else {
            subtotals.remove(selected);
        }
        int count = subtotals.size();

        // Copies the list in order, e.g. [3, 5] gives {3, 5}; every element must be an Integer for
        // the unboxing cast.
        int[] temp = new int[count];
        for (int i = 0; i < temp.length; i++) {
            temp[i] = (Integer) subtotals.get(i);

            if (flag != 0) {
                break;
            }
        }
        if (flag == 0 || temp.length == 0) {
            field.setCustomSubtotals(temp);
        }
        // Type 2 while at least one custom subtotal remains, 0 once the list is empty, so removing
        // the last value turns subtotals off.
        field.setSubtotalType(flag == 0 ? (temp.length > 0 ? 2 : 0) : temp.length);

        if (flag == 0) {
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
