/*
 * Adds corner-cell styling to the pivot cell style provider contract.
 */
package com.jidesoft.pivot;

import com.jidesoft.grid.CellStyle;

public interface PivotCornerCellStyleProvider extends PivotCellStyleProvider {
    public CellStyle getCornerCellStyleAt(CornerTableModel model, int row, int column);
}
