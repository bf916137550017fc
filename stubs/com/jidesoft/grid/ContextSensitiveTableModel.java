// Stand-in for the outside component library.
package com.jidesoft.grid;

import com.jidesoft.converter.ConverterContext;

import javax.swing.table.TableModel;

/**
 * A table model that gives per-cell contexts. Row -1 means the whole column.
 */
public interface ContextSensitiveTableModel extends TableModel {
    ConverterContext getConverterContextAt(int row, int column);

    EditorContext getEditorContextAt(int row, int column);

    Class<?> getCellClassAt(int row, int column);
}
