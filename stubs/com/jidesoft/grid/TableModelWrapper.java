// Stand-in for the outside component library.
package com.jidesoft.grid;

import javax.swing.table.TableModel;

/**
 * A table model that wraps another one.
 */
public interface TableModelWrapper extends TableModel {
    TableModel getActualModel();
}
