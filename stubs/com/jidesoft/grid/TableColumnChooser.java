// Stand-in for the outside component library.
package com.jidesoft.grid;

import java.util.Enumeration;
import javax.swing.JTable;
import javax.swing.table.TableColumn;

public class TableColumnChooser {
    /**
     * @return true if some model column of the table has no column in its column model.
     */
    public static boolean hasHiddenColumns(JTable table) {
        boolean[] shown = new boolean[table.getModel().getColumnCount()];
        for (Enumeration<TableColumn> e = table.getColumnModel().getColumns(); e.hasMoreElements(); ) {
            int i = e.nextElement().getModelIndex();
            if (i >= 0 && i < shown.length) {
                shown[i] = true;
            }
        }
        for (boolean b : shown) {
            if (!b) {
                return true;
            }
        }
        return false;
    }
}
