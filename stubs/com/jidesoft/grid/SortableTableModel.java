// Stand-in for the outside component library.
package com.jidesoft.grid;

import com.jidesoft.comparator.ObjectComparatorManager;

import java.util.ArrayList;
import java.util.List;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * A wrapper that shows the rows of its model sorted by the sorting columns. Master sort columns,
 * when set, come first in every sort so that their groups stay together.
 */
public class SortableTableModel extends AbstractTableModel implements ISortableTableModel, TableModelWrapper, TableModelListener {
    private final TableModel _model;
    private final List<SortItem> _sortItems = new ArrayList<>();
    private int[] _masterSortColumns = new int[0];
    /** View row to model row; null means the model order. */
    private int[] _indexes;

    public SortableTableModel(TableModel model) {
        _model = model;
        model.addTableModelListener(this);
    }

    public TableModel getActualModel() {
        return _model;
    }

    public List<SortItem> getSortingColumns() {
        return new ArrayList<>(_sortItems);
    }

    public void setSortingColumns(List<SortItem> items) {
        _sortItems.clear();
        if (items != null) {
            _sortItems.addAll(items);
        }
        sort();
        fireTableDataChanged();
    }

    public int[] getMasterSortColumns() {
        return _masterSortColumns.clone();
    }

    public void setMasterSortColumns(int[] columns) {
        _masterSortColumns = columns == null ? new int[0] : columns.clone();
    }

    /**
     * @return the model row shown at the view row.
     */
    public int getActualRowAt(int row) {
        return _indexes == null || row >= _indexes.length ? row : _indexes[row];
    }

    /**
     * Recomputes the row order with a stable merge sort over {@link #compare}. Results of
     * Integer.MIN_VALUE and MAX_VALUE mean always before and always after, whatever the direction.
     */
    protected void sort() {
        if (_sortItems.isEmpty()) {
            _indexes = null;
            return;
        }
        List<SortItem> keys = new ArrayList<>();
        for (int m : _masterSortColumns) {
            SortItem key = new SortItem(m, true);
            for (SortItem item : _sortItems) {
                if (item.getColumn() == m) {
                    key = item;
                }
            }
            keys.add(key);
        }
        for (SortItem item : _sortItems) {
            if (keys.stream().noneMatch(k -> k.getColumn() == item.getColumn())) {
                keys.add(item);
            }
        }
        int[] rows = new int[_model.getRowCount()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = i;
        }
        mergeSort(rows, new int[rows.length], 0, rows.length, keys);
        _indexes = rows;
    }

    private void mergeSort(int[] a, int[] tmp, int from, int to, List<SortItem> keys) {
        if (to - from < 2) {
            return;
        }
        int mid = (from + to) >>> 1;
        mergeSort(a, tmp, from, mid, keys);
        mergeSort(a, tmp, mid, to, keys);
        int i = from, j = mid, k = from;
        while (i < mid && j < to) {
            tmp[k++] = compareRows(a[j], a[i], keys) < 0 ? a[j++] : a[i++];
        }
        while (i < mid) {
            tmp[k++] = a[i++];
        }
        while (j < to) {
            tmp[k++] = a[j++];
        }
        System.arraycopy(tmp, from, a, from, to - from);
    }

    private int compareRows(int row1, int row2, List<SortItem> keys) {
        for (SortItem key : keys) {
            int result = compare(row1, row2, key.getColumn());
            if (result == Integer.MIN_VALUE || result == Integer.MAX_VALUE) {
                return result;
            }
            if (result != 0) {
                return key.isAscending() ? result : -result;
            }
        }
        return 0;
    }

    /**
     * Compares the values of two model rows in a column; only the sign counts.
     */
    public int compare(int row1, int row2, int column) {
        return ObjectComparatorManager.compare(_model.getValueAt(row1, column), _model.getValueAt(row2, column));
    }

    public void tableChanged(TableModelEvent e) {
        boolean structure = e.getFirstRow() == TableModelEvent.HEADER_ROW;
        sort();
        if (structure) {
            fireTableStructureChanged();
        }
        else {
            fireTableDataChanged();
        }
    }

    public int getRowCount() {
        return _model.getRowCount();
    }

    public int getColumnCount() {
        return _model.getColumnCount();
    }

    @Override
    public String getColumnName(int column) {
        return _model.getColumnName(column);
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return _model.getColumnClass(column);
    }

    public Object getValueAt(int row, int column) {
        return _model.getValueAt(getActualRowAt(row), column);
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return _model.isCellEditable(getActualRowAt(row), column);
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        _model.setValueAt(value, getActualRowAt(row), column);
    }
}
