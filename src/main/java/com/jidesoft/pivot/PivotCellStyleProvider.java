/*
 * Supplies cell styles for a pivot view's row header, column header and data cells.
 */
package com.jidesoft.pivot;

import com.jidesoft.grid.CellStyle;

public interface PivotCellStyleProvider {

    CellStyle getRowHeaderCellStyleAt(HeaderTableModel model, int row, int column);

    CellStyle getColumnHeaderCellStyleAt(HeaderTableModel model, int row, int column);

    /**
     * Data cells get the data model, both header models and actual indices.
     */
    CellStyle getDataTableCellStyleAt(DataTableModel dataTableModel, HeaderTableModel rowHeaderModel, HeaderTableModel columnHeaderModel, int actualRowIndex, int actualColumnIndex);
}
