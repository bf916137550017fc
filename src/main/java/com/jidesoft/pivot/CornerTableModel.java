package com.jidesoft.pivot;

import javax.swing.table.AbstractTableModel;

/**
 * The corner above the row header: as many rows as the column header and columns as the row
 * header. Its last row holds the row fields, and its first cell the data field when there is
 * only one and no row field takes that cell.
 */
public class CornerTableModel extends AbstractTableModel {
    private static final long serialVersionUID = 2841146604212380432L;
    private final IPivotDataModel _pivotDataModel;

    public CornerTableModel(IPivotDataModel pivotDataModel) {
        _pivotDataModel = pivotDataModel;
    }

    public int getRowCount() {
        return _pivotDataModel.getColumnHeaderTableModel().getRowCount();
    }

    public int getColumnCount() {
        return _pivotDataModel.getRowHeaderTableModel().getColumnCount();
    }

    /**
     * @return a PivotField or null.
     */
    public Object getValueAt(int row, int column) {
        PivotField[] rowFields = _pivotDataModel.getRowFields();
        if (row == getRowCount() - 1 && column < rowFields.length) {
            return rowFields[column];
        }
        PivotField[] dataFields = _pivotDataModel.getDataFields();
        return row == 0 && column == 0 && dataFields.length == 1 ? dataFields[0] : null;
    }
}
