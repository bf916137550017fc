/*
 * Applies the checks from a field box's filter check-box list when the action fires. Checking
 * "(All)" clears the box's selected possible values, the field's filtered possible values and the
 * box's filter. Otherwise the value rows, which start at indexFirstValueItem, are read one of two
 * ways. They become the box's selected possible values when the field prefers them; otherwise they
 * become the field's filtered possible values. The popup is hidden at the end.
 */
package com.jidesoft.pivot;

import com.jidesoft.combobox.CheckBoxListChooserPanel;
import com.jidesoft.swing.CheckBoxList;
import com.jidesoft.swing.CheckBoxListSelectionModel;
import com.jidesoft.utils.TypeUtils;

import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.AbstractAction;

class ApplySelectionAction extends AbstractAction {
    private static final long serialVersionUID = 2702038447764295109L;

    final CheckBoxListChooserPanel listChooserPanel;

    final boolean isCustomFilterAllowed;

    /**
     * Row of the first possible value in the list. Value j of getPossibleValues() sits at row j
     * plus this index, so the index must match the list's layout.
     */
    final int indexFirstValueItem;

    final FieldBox box;

    ApplySelectionAction(FieldBox box, String name, CheckBoxListChooserPanel chooserPanel, boolean customFilterAllowed, int firstValueItemIndex) {
        super(name);
        this.box = box;
        listChooserPanel = chooserPanel;
        isCustomFilterAllowed = customFilterAllowed;
        indexFirstValueItem = firstValueItemIndex;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        int k = PivotTablePane.getBranchFlag();

        if (k == 0 && box.pivotTablePane != null) {
            // Ends any cell edit in the pivot table before the filter changes under it.
            box.pivotTablePane.stopCellEditing();
        }

        CheckBoxListSelectionModel selectionModel = ((CheckBoxList) (listChooserPanel.getList())).getCheckBoxListSelectionModel();

        if (k != 0) {
            return;
        }

        if (selectionModel != null) {
            if (selectionModel.isSelectedIndex(0)) {
                box.setSelectedPossibleValues(null);
                box.getField().setFilteredPossibleValues(null);
                box.setFilter(null);
            }
            // a first checked row that is the custom entry or a table filter entry (rows 1 to
            // indexFirstValueItem - 1) keeps the current filter
            else if (selectionModel.getMinSelectionIndex() < 1 || selectionModel.getMinSelectionIndex() >= indexFirstValueItem) {
                // The field keeps the values to show, so the checked rows are collected. Example:
                // with index 3, values [A, B, C] and rows 3 and 5 checked, the result is [A, C].
                if (box.getField().isPreferSelectedPossibleValues()) {
                    box.setFilter(null);
                    Object[] values = box.getPossibleValues();
                    Vector vector = new Vector();
                    for (int j = 0; j < values.length; j++) {
                        if (selectionModel.isSelectedIndex(j + indexFirstValueItem)) {
                            vector.add(values[j]);
                        }
                    }

                    box.setSelectedPossibleValues(vector.toArray(new Object[vector.size()]));
                }
                else {
                    // Otherwise the unchecked rows are recorded as the filtered values; the same
                    // example gives [B].
                    box.setFilter(null);
                    Object[] values = box.getPossibleValues();
                    Vector vector = new Vector();
                    for (int j = 0; j < values.length; j++) {
                        if (!selectionModel.isSelectedIndex(j + indexFirstValueItem)) {
                            vector.add(values[j]);
                        }
                    }

                    // When the field disallows null and its type is not primitive, null is added
                    // to the filtered values too, so null entries are treated as filtered.
                    if (!box.getField().isNullValueAllowed() && !TypeUtils.isPrimitive(box.getField().getType())) {
                        vector.add(null);
                    }
                    box.getField().setFilteredPossibleValues(vector.toArray(new Object[vector.size()]));
                }
            }
        }
        // The popup closes whichever branch ran, including when the first checked row is a custom
        // or table filter entry and nothing changed.
        box.hidePopup();
    }
}
