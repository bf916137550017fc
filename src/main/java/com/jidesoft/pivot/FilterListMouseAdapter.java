/*
 * Makes clicks on the special rows of the filter list act as commands. A press on the
 * "(Custom...)" row or on a table filter row is consumed. A click on the "(Custom...)" row opens
 * the custom filter editor. A click on a table filter row applies that filter to the field, or
 * clears the field's filter when it fails to initialize.
 */
package com.jidesoft.pivot;

import com.jidesoft.grid.DynamicTableFilter;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JList;

class FilterListMouseAdapter extends MouseAdapter {
    final JList list;

    final FilterListChooserPanel panel;

    FilterListMouseAdapter(FilterListChooserPanel panel, JList list) {
        this.panel = panel;
        this.list = list;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        int i = PivotTablePane.getBranchFlag();
        if (i == 0 && this.panel.isCustomFilterAllowed) {
            // Row 1 holds the "(Custom...)" entry when custom filters are allowed.
            if (list.getCellBounds(1, 1).contains(e.getPoint())) {
                e.consume();
            }
        }

        if (i == 0 && (this.panel.tableFilters == null || this.panel.tableFilters.length <= 0)) {
            return;
        }
        int j = i == 0 ? this.panel.indexAfterCustomFilter : this.panel.tableFilters.length;
        int k = list.getModel().getSize();

        // the table filter entries follow the custom filter entry
        for (int l = 0; l < this.panel.tableFilters.length; l++, j++) {
            // Stops at the end of the list, because getCellBounds returns null for a row past the
            // model.
            if (i == 0 && j >= k) {
                break;
            }
            if (i != 0 || list.getCellBounds(j, j).contains(e.getPoint())) {
                e.consume();
                break;
            }
        }
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        int i = PivotTablePane.getBranchFlag();
        if (i == 0 && this.panel.isCustomFilterAllowed) {
            if (list.getCellBounds(1, 1).contains(e.getPoint())) {
                this.panel.box.showCustomFilterEditor(this.panel.field, this.panel.possibleValues);
                e.consume();
            }
        }

        if (i == 0 && (this.panel.tableFilters == null || this.panel.tableFilters.length <= 0)) {
            return;
        }
        int j = i == 0 ? list.getModel().getSize() : this.panel.tableFilters.length;
        int k = this.panel.indexAfterCustomFilter;

        // The row k and the filter l advance together, so row indexAfterCustomFilter + l holds
        // tableFilters[l].
        for (int l = 0; l < this.panel.tableFilters.length; l++, k++) {
            if (i == 0 && k >= j) {
                break;
            }
            if (i != 0 ? k != 0 : list.getCellBounds(k, k).contains(e.getPoint())) {
                DynamicTableFilter filter = this.panel.tableFilters[l];
                // Follows the same rule as the Enter key: the filter is applied only if it
                // initializes, and otherwise the field's filter is cleared.
                if (i == 0 && filter.initializeFilter(null, this.panel.field.getModelIndex(), this.panel.box.getPossibleValues())) {
                    this.panel.field.setFilter(filter);
                }
                else {
                    this.panel.field.setFilter(null);
                }

                e.consume();
                break;
            }

            if (i != 0) {
                break;
            }
        }
    }
}
