/*
 * Reports the button as pressed only while the box's field is sortable, or when the box has no
 * field; otherwise isPressed returns false.
 */
package com.jidesoft.pivot;

import javax.swing.DefaultButtonModel;

class SortableButtonModel extends DefaultButtonModel {
    private static final long serialVersionUID = -8648094766925746268L;

    final FieldBox box;

    SortableButtonModel(FieldBox box) {
        this.box = box;
    }

    @Override
    public boolean isPressed() {
        int i = PivotTablePane.getBranchFlag();
        boolean flag = i == 0 && this.box._field != null ? this.box._field.isSortable() : true;
        return flag ? super.isPressed() : false;
    }
}
