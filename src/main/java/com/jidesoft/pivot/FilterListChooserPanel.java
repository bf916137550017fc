/*
 * Builds the check-box list for a field box's filter popup and sets its first checks from the
 * box's state. Row 0 holds "(All)", row 1 holds "(Custom...)" when custom filters are allowed,
 * then come the table filters, then the possible values. indexAfterCustomFilter and
 * indexFirstValueItem mark the last two boundaries and must agree with that layout. setupList
 * installs a renderer and a searchable that convert values through the pivot table pane, a
 * selection model bounded by the same indices, and listeners that act on the custom and table
 * filter rows.
 */
package com.jidesoft.pivot;

import com.jidesoft.combobox.CheckBoxListChooserPanel;
import com.jidesoft.filter.Filter;
import com.jidesoft.grid.AbstractDynamicTableFilter;
import com.jidesoft.grid.CustomValueFilterListSelectionModel;
import com.jidesoft.grid.DynamicTableFilter;
import com.jidesoft.swing.CheckBoxList;
import com.jidesoft.swing.CheckBoxListSelectionModel;
import com.jidesoft.swing.JideSwingUtilities;

import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.JList;
import javax.swing.ListModel;

class FilterListChooserPanel extends CheckBoxListChooserPanel {
    final boolean isCustomFilterAllowed;

    final DynamicTableFilter[] tableFilters;

    final PivotTablePane pivotTablePane;

    final int indexAfterCustomFilter;

    /**
     * Rows from here to the end of the list map to possible values.
     */
    final int indexFirstValueItem;

    final PivotField field;

    /**
     * Handed to the custom filter editor by the mouse and key listeners.
     */
    final Object[] possibleValues;

    final FieldBox box;

    FilterListChooserPanel(FieldBox box, Object[] objects, Class clazz, boolean customFilterAllowed, DynamicTableFilter[] tableFilters, PivotTablePane pivotTablePane, int indexAfterCustomFilter, int indexFirstValueItem, PivotField field, Object[] possibleValues) {
        super(objects, clazz);
        this.box = box;
        this.isCustomFilterAllowed = customFilterAllowed;
        this.tableFilters = tableFilters;
        this.pivotTablePane = pivotTablePane;
        this.indexAfterCustomFilter = indexAfterCustomFilter;
        this.indexFirstValueItem = indexFirstValueItem;
        this.field = field;
        this.possibleValues = possibleValues;
    }

    @Override
    protected Vector<Object> convertComboBoxModelToVector(ComboBoxModel model) {
        // The model's values come first, and the entries below are inserted in front of them,
        // shifting each value down. Example: with custom allowed and two table filters, "(All)" is
        // at 0, "(Custom...)" at 1, the filters at 2 and 3, and the first value at 4.
        Vector vector = super.convertComboBoxModelToVector(model);
        vector.add(0, "(All)");
        int i = PivotTablePane.getBranchFlag();
        // Next insertion row, advanced after each inserted entry so the entries keep their order.
        int j = 1;
        if (i == 0 && this.isCustomFilterAllowed) {
            vector.add(j++, "(Custom...)");
        }

        if (i == 0 && (tableFilters == null || tableFilters.length <= 0)) {
            return vector;
        }
        DynamicTableFilter[] filters = tableFilters;
        int k = filters.length;
        for (int l = 0; l < k; l++) {
            if (i != 0) {
                return vector;
            }
            vector.add(j++, filters[l]);
        }
        return vector;
    }

    @Override
    protected void setupList(JList list) {
        super.setupList(list);
        // Uses the pane's locale so the renderer and the searchable convert values as the pane
        // does.
        list.setLocale(pivotTablePane.getLocale());
        TypedCellRenderer renderer = new FieldValueRenderer(this, box.getField().getType());
        int i = PivotTablePane.getAltFlowFlag();
        renderer.setConverterContext(box.getField().getConverterContext());
        list.setCellRenderer(renderer);
        new RendererListSearchable(this, list, renderer);
        // The selection model receives both row boundaries of the layout.
        CheckBoxListSelectionModel selectionModel = new CustomValueFilterListSelectionModel(indexAfterCustomFilter, indexFirstValueItem);
        ((CheckBoxList) (list)).setCheckBoxListSelectionModel(selectionModel);
        Filter filter1;
        if (i != 0 && !isCustomFilterAllowed && (tableFilters == null || tableFilters.length <= 0)) {
            filter1 = null;
        } else {
            filter1 = box.getFilter();
        }
        Filter filter = filter1;
        selection:
        {
            // a filter is set: check its table filter entry, or else the custom entry
            if (filter != null || i == 0) {
                if (filter instanceof AbstractDynamicTableFilter && tableFilters != null) {
                    selectionModel.clearSelection();

                    int k = 0;
                    while (k < tableFilters.length && tableFilters[k] != filter1) {
                        k++;
                        if (i == 0) {
                            break;
                        }
                    }

                    // Turns the filter's position in tableFilters into its list row.
                    k += indexAfterCustomFilter;
                    selectionModel.addSelectionInterval(k, k);
                    if (i != 0) {
                        break selection;
                    }
                }
                selectionModel.clearSelection();
                selectionModel.addSelectionInterval(1, 1);
                if (i != 0) {
                    break selection;
                }
            }
            Object[] selectedValues = box.getSelectedPossibleValues();
            Object[] values = selectedValues;
            if (i != 0) {
                // check the selected possible values
                if (selectedValues != null) {
                    // Groups the additions below into one adjusting run that ends with
                    // setValueIsAdjusting(false).
                    selectionModel.setValueIsAdjusting(true);
                    for (Object value : selectedValues) {
                        ListModel listModel = list.getModel();
                        // Each value is found by a linear scan of the list model, and only its
                        // first matching row is checked.
                        for (int j = 0; j < listModel.getSize(); j++) {
                            if (JideSwingUtilities.equals(listModel.getElementAt(j), value)) {
                                selectionModel.addSelectionInterval(j, j);
                                break;
                            }
                        }
                    }
                    selectionModel.setValueIsAdjusting(false);
                    break selection;
                }
                values = box.getField().getFilteredPossibleValues();
                if (values == null) {
                    // With neither selected nor filtered values, only "(All)" is checked.
                    selectionModel.addSelectionInterval(0, 0);
                    break selection;
                }
                selectionModel.setValueIsAdjusting(true);
            }
            // check all values, then uncheck the filtered ones
            ListModel listModel = list.getModel();
            // Skips lists with no value rows. For example, a size of 4 with the first value at row
            // 4 adds nothing.
            if (listModel.getSize() > indexFirstValueItem) {
                selectionModel.addSelectionInterval(indexFirstValueItem, listModel.getSize() - 1);
            }
            for (Object value : values) {
                if (i == 0) {
                    return;
                }
                for (int j = 0; j < listModel.getSize(); j++) {
                    if (JideSwingUtilities.equals(listModel.getElementAt(j), value)) {
                        selectionModel.removeSelectionInterval(j, j);
                        break;
                    }
                }
            }

            selectionModel.setValueIsAdjusting(false);
        }
        // Inserted at position 0 so it receives mouse events before the list's other mouse
        // listeners and can consume clicks on the custom and table filter rows first.
        JideSwingUtilities.insertMouseListener(list, new FilterListMouseAdapter(this, list), 0);
        list.addKeyListener(new FilterListKeyListener(this, list));
    }
}
