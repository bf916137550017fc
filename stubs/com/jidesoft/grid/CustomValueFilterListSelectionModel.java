// Stand-in for the outside component library.
package com.jidesoft.grid;

import com.jidesoft.swing.CheckBoxListSelectionModel;

/**
 * The checks of a filter list: row 0 is "(All)", the rows before indexAfterCustomFilter are
 * custom entries, then the dynamic filters, then from indexFirstValueItem the values. Checking
 * "(All)" checks every value; "(All)" stays checked only while every value is. A custom or filter
 * row is a single choice that excludes all other rows.
 */
public class CustomValueFilterListSelectionModel extends CheckBoxListSelectionModel {
    private final int _indexFirstValueItem;

    public CustomValueFilterListSelectionModel(int indexAfterCustomFilter, int indexFirstValueItem) {
        _indexFirstValueItem = indexFirstValueItem;
    }

    @Override
    public void addSelectionInterval(int index0, int index1) {
        int lo = Math.min(index0, index1), hi = Math.max(index0, index1);
        if (lo < 0) {
            return;
        }
        if (lo == 0) {
            int size = getModel().getSize();
            super.clearSelection();
            super.addSelectionInterval(0, 0);
            if (size > _indexFirstValueItem) {
                super.addSelectionInterval(_indexFirstValueItem, size - 1);
            }
        }
        else if (lo < _indexFirstValueItem) {
            super.clearSelection();
            super.addSelectionInterval(lo, lo);
        }
        else {
            if (_indexFirstValueItem > 1) {
                super.removeSelectionInterval(1, _indexFirstValueItem - 1);
            }
            super.addSelectionInterval(lo, hi);
            for (int i = _indexFirstValueItem; i < getModel().getSize(); i++) {
                if (!isSelectedIndex(i)) {
                    return;
                }
            }
            super.addSelectionInterval(0, 0);
        }
    }

    @Override
    public void removeSelectionInterval(int index0, int index1) {
        int lo = Math.min(index0, index1), hi = Math.max(index0, index1);
        if (lo == 0) {
            super.clearSelection();
        }
        else if (lo > 0) {
            super.removeSelectionInterval(lo, hi);
            if (lo >= _indexFirstValueItem) {
                super.removeSelectionInterval(0, 0);
            }
        }
    }
}
