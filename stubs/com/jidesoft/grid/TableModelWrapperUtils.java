// Stand-in for the outside component library.
package com.jidesoft.grid;

import javax.swing.table.TableModel;

public class TableModelWrapperUtils {
    /**
     * Unwraps the wrapper chain from model itself until an instance of clazz.
     *
     * @return that model, or null if the chain holds none.
     */
    public static TableModel getActualTableModel(TableModel model, Class<?> clazz) {
        while (model != null) {
            if (clazz.isInstance(model)) {
                return model;
            }
            model = model instanceof TableModelWrapper ? ((TableModelWrapper) model).getActualModel() : null;
        }
        return null;
    }
}
