// Stand-in for the outside component library.
package com.jidesoft.grid;

import com.jidesoft.filter.Filter;

import javax.swing.table.TableModel;

/**
 * A filter that prepares itself from the column it is applied to.
 */
public interface DynamicTableFilter extends Filter {
    /**
     * @return false if the filter cannot apply to that column.
     */
    boolean initializeFilter(TableModel model, int columnIndex, Object[] possibleValues);
}
