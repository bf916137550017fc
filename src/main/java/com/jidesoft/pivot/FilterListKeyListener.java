/*
 * Handles Enter in the filter list. It opens the custom filter editor from the "(Custom...)" row,
 * or applies the selected table filter row to the field. It consumes the key event whenever it
 * acts.
 */
package com.jidesoft.pivot;

import com.jidesoft.grid.DynamicTableFilter;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JList;

class FilterListKeyListener implements KeyListener {
    final JList list;

    final FilterListChooserPanel panel;

    FilterListKeyListener(FilterListChooserPanel panel, JList list) {
        this.panel = panel;
        this.list = list;
    }

    @Override
    public void keyTyped(KeyEvent e) {
    }

    /**
     * Only Enter acts, and it acts on the selected row: row 1 opens the custom
     * filter editor, a table filter row applies that filter.
     */
    @Override
    public void keyPressed(KeyEvent e) {
        int i = PivotTablePane.getBranchFlag();
        int j = e.getKeyCode();
        if (i == 0) {
            if (j != KeyEvent.VK_ENTER) {
                return;
            }
            j = list.getSelectedIndex();
        }

        if (i == 0 && this.panel.isCustomFilterAllowed && j == 1) {
            this.panel.box.showCustomFilterEditor(this.panel.field, this.panel.possibleValues);
            e.consume();
        }

        if (i == 0 && (this.panel.tableFilters == null || this.panel.tableFilters.length <= 0)) {
            return;
        }
        // Rows before the table filters, "(All)" included, have no key action here.
        if (i == 0 && j < this.panel.indexAfterCustomFilter) {
            return;
        }
        int k = i == 0 ? j : this.panel.tableFilters.length;
        int limit = i == 0 ? this.panel.indexFirstValueItem : this.panel.indexAfterCustomFilter;
        // the selected entry is one of the table filter entries
        if (k < limit) {
            // Maps the row to its filter. With the first table filter at row 2, row 3 picks
            // tableFilters[1].
            DynamicTableFilter filter = this.panel.tableFilters[j - this.panel.indexAfterCustomFilter];
            // The filter is applied only if it initializes against the field's model index and the
            // box's possible values; otherwise the field's filter is cleared.
            if (i == 0 && filter.initializeFilter(null, this.panel.field.getModelIndex(), this.panel.box.getPossibleValues())) {
                this.panel.field.setFilter(filter);
            }
            else {
                this.panel.field.setFilter(null);
            }

            e.consume();
        }
    }

    @Override
    public void keyReleased(KeyEvent e) {
    }
}
