package com.jidesoft.pivot;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

/**
 * The data cells of a pivot table: one row per row header values, one column per column header
 * column (column values and data field). It follows the header models' changes.
 */
public class DataTableModel extends AbstractTableModel implements TableModelListener {
    private static final long serialVersionUID = -4381232569013867735L;
    private final PivotDataModel _pivotDataModel;

    public DataTableModel(PivotDataModel pivotDataModel) {
        _pivotDataModel = pivotDataModel;
        pivotDataModel.getRowHeaderTableModel().addTableModelListener(this);
        pivotDataModel.getColumnHeaderTableModel().addTableModelListener(this);
    }

    public void tableChanged(TableModelEvent e) {
        fireTableStructureChanged();
    }

    public int getRowCount() {
        return _pivotDataModel.getRowHeaderTableModel().getValuesList().size();
    }

    public int getColumnCount() {
        return _pivotDataModel.getColumnHeaderTableModel().getColumnCount();
    }

    /**
     * @return the data field of the column, null without data fields.
     */
    public PivotField getDataFieldAt(int column) {
        PivotField[] dataFields = _pivotDataModel.getDataFields();
        return dataFields.length == 0 ? null : dataFields[column % dataFields.length];
    }

    /**
     * @return the cell's summary; a running summary's value when the row or column values are a
     * RunningSummaryValues; null when the row or column is hidden for the data field.
     */
    public Object getValueAt(int row, int column) {
        Values rowValues = _pivotDataModel.getRowHeaderTableModel().getValuesAt(row);
        Values columnValues = _pivotDataModel.getColumnHeaderTableModel().getValuesAt(column);
        PivotField dataField = getDataFieldAt(column);
        if (dataField == null || !_pivotDataModel.isRowVisible(rowValues, dataField) || !_pivotDataModel.isColumnVisible(columnValues, dataField)) {
            return null;
        }
        if (rowValues instanceof RunningSummaryValues) {
            return ((RunningSummaryValues) rowValues).calculate(_pivotDataModel, rowValues, columnValues, dataField);
        }
        if (columnValues instanceof RunningSummaryValues) {
            return ((RunningSummaryValues) columnValues).calculate(_pivotDataModel, rowValues, columnValues, dataField);
        }
        return _pivotDataModel.getDataAt(rowValues, columnValues, dataField);
    }
}
