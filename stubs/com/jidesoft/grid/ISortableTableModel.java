// Stand-in for the outside component library.
package com.jidesoft.grid;

import java.util.List;
import javax.swing.table.TableModel;

/**
 * A table model that sorts its rows by several columns.
 */
public interface ISortableTableModel extends TableModel {
    /**
     * @return the sort keys in priority order.
     */
    List<SortItem> getSortingColumns();

    /**
     * Replaces the sort keys and re-sorts; an empty list means unsorted.
     */
    void setSortingColumns(List<SortItem> items);

    class SortItem {
        private final int _column;
        private final boolean _ascending;

        public SortItem(int column, boolean ascending) {
            _column = column;
            _ascending = ascending;
        }

        /**
         * @return the model column index.
         */
        public int getColumn() {
            return _column;
        }

        public boolean isAscending() {
            return _ascending;
        }
    }
}
