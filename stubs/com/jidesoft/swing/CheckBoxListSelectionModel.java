// Stand-in for the outside component library: the checked rows of a CheckBoxList.
package com.jidesoft.swing;

import javax.swing.DefaultListSelectionModel;

/**
 * Holds which rows of a {@link CheckBoxList} are checked, apart from the list's own selection.
 */
public class CheckBoxListSelectionModel extends DefaultListSelectionModel {
    /**
     * Checks the row if it is unchecked, else unchecks it.
     */
    void toggle(int index) {
        if (isSelectedIndex(index)) {
            removeSelectionInterval(index, index);
        }
        else {
            addSelectionInterval(index, index);
        }
    }

    private javax.swing.ListModel<?> _model;

    /**
     * @return the model of the list these checks belong to, set by the list.
     */
    public javax.swing.ListModel<?> getModel() {
        return _model;
    }

    public void setModel(javax.swing.ListModel<?> model) {
        _model = model;
    }
}
