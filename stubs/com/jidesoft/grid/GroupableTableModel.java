// Stand-in for the outside component library.
package com.jidesoft.grid;

import com.jidesoft.grouper.GrouperContext;

import javax.swing.table.TableModel;

/**
 * A table model whose columns may be grouped.
 */
public interface GroupableTableModel extends TableModel {
    /**
     * @return the grouping context of the column, or null when it is not grouped.
     */
    GrouperContext getGrouperContext(int column);
}
