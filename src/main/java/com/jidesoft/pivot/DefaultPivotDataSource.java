package com.jidesoft.pivot;

import com.jidesoft.comparator.ObjectComparatorManager;
import com.jidesoft.filter.Filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.event.EventListenerList;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * PivotDataSource over a TableModel: one field per column. Pending filters are applied in one
 * step by applyFilters, which rebuilds the list of rows they keep. The source listens to the
 * table model, re-applies the filters on each change and passes the same event object on.
 */
public class DefaultPivotDataSource implements PivotDataSource, TableModelListener {
    private final TableModel _tableModel;
    private final EventListenerList _listeners = new EventListenerList();
    /**
     * Pending filters per field index: a Set kept (including), a Set removed (excluding) or a Filter.
     */
    private final Map<Integer, Set<Object>> _including = new HashMap<>();
    private final Map<Integer, Set<Object>> _excluding = new HashMap<>();
    private final Map<Integer, Filter> _filters = new HashMap<>();
    /**
     * The actual rows the applied filters keep, in order; null when nothing is filtered.
     */
    private int[] _rows;

    public DefaultPivotDataSource(TableModel tableModel) {
        _tableModel = tableModel;
        tableModel.addTableModelListener(this);
    }

    public int getFieldCount() {
        return _tableModel.getColumnCount();
    }

    public String getFieldName(int fieldIndex) {
        return _tableModel.getColumnName(fieldIndex);
    }

    public String getFieldTitle(int fieldIndex) {
        return _tableModel.getColumnName(fieldIndex);
    }

    public Class<?> getFieldType(int fieldIndex) {
        return _tableModel.getColumnClass(fieldIndex);
    }

    public int getRowCount() {
        return _rows == null ? _tableModel.getRowCount() : _rows.length;
    }

    public Object getValueAt(int rowIndex, int fieldIndex) {
        return _tableModel.getValueAt(getActualRowIndex(rowIndex), fieldIndex);
    }

    public void setValueAt(Object value, int rowIndex, int fieldIndex) {
        _tableModel.setValueAt(value, getActualRowIndex(rowIndex), fieldIndex);
    }

    /**
     * @return the distinct values of the field among all rows or the filtered rows, sorted or in
     * the order they first appear.
     */
    public Set<Object> getPossibleValues(int fieldIndex, boolean filteredRows, boolean sortByValue) {
        Set<Object> set = sortByValue ? new TreeSet<>(new Comparator<Object>() {
            public int compare(Object o1, Object o2) {
                return ObjectComparatorManager.compare(o1, o2);
            }
        }) : new LinkedHashSet<>();
        int count = filteredRows ? getRowCount() : _tableModel.getRowCount();
        for (int i = 0; i < count; i++) {
            set.add(filteredRows ? getValueAt(i, fieldIndex) : _tableModel.getValueAt(i, fieldIndex));
        }
        return set;
    }

    public void clearFilters() {
        _including.clear();
        _excluding.clear();
        _filters.clear();
    }

    public boolean hasFilter() {
        return !_including.isEmpty() || !_excluding.isEmpty() || !_filters.isEmpty();
    }

    /**
     * @param including true keeps only the rows holding one of the values; false drops the filter.
     */
    public void setFilter(Object[] filteredValues, int fieldIndex, boolean including) {
        put(_including, filteredValues, fieldIndex, including);
    }

    /**
     * @param excluding true removes the rows holding one of the values; false drops the filter.
     */
    public void setExcludeFilter(Object[] filteredValues, int fieldIndex, boolean excluding) {
        put(_excluding, filteredValues, fieldIndex, excluding);
    }

    private static void put(Map<Integer, Set<Object>> map, Object[] values, int fieldIndex, boolean on) {
        if (on && values != null) {
            map.put(fieldIndex, new HashSet<>(Arrays.asList(values)));
        }
        else {
            map.remove(fieldIndex);
        }
    }

    /**
     * @param filter removes the rows whose value it filters; null drops the field's filter.
     */
    public void setFilter(Filter filter, int fieldIndex, boolean shared) {
        if (filter == null) {
            _filters.remove(fieldIndex);
        }
        else {
            _filters.put(fieldIndex, filter);
        }
    }

    /**
     * The row and column changes are those of the table model, which the rebuilt row list already
     * reflects, so every call rebuilds it from the pending filters.
     */
    public void applyFilters(int[] removedRowIndices, int[] addedRowIndices, int[] removedColumnIndices, int[] addedColumnIndices) {
        applyFilters();
    }

    public void applyFilters() {
        if (!hasFilter()) {
            _rows = null;
            return;
        }
        int[] rows = new int[_tableModel.getRowCount()];
        int count = 0;
        for (int r = 0; r < rows.length; r++) {
            if (isKept(r)) {
                rows[count++] = r;
            }
        }
        _rows = Arrays.copyOf(rows, count);
    }

    private boolean isKept(int row) {
        for (Map.Entry<Integer, Set<Object>> e : _including.entrySet()) {
            if (!e.getValue().contains(_tableModel.getValueAt(row, e.getKey()))) {
                return false;
            }
        }
        for (Map.Entry<Integer, Set<Object>> e : _excluding.entrySet()) {
            if (e.getValue().contains(_tableModel.getValueAt(row, e.getKey()))) {
                return false;
            }
        }
        for (Map.Entry<Integer, Filter> e : _filters.entrySet()) {
            if (e.getValue().isValueFiltered(_tableModel.getValueAt(row, e.getKey()))) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the position of the actual row among the filtered rows, -1 when filtered out.
     */
    public int getFilteredRowIndex(int dataRowIndex) {
        return _rows == null ? dataRowIndex : Math.max(-1, Arrays.binarySearch(_rows, dataRowIndex));
    }

    public int getActualRowIndex(int rowIndex) {
        return _rows == null ? rowIndex : _rows[rowIndex];
    }

    public void addTableModelListener(TableModelListener listener) {
        _listeners.add(TableModelListener.class, listener);
    }

    public void removeTableModelListener(TableModelListener listener) {
        _listeners.remove(TableModelListener.class, listener);
    }

    /**
     * Re-applies the filters to the changed table (drops them when its columns changed), then
     * passes the same event object on.
     */
    @Override
    public void tableChanged(TableModelEvent e) {
        if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
            // the columns may have changed, so the filters on them no longer apply
            clearFilters();
        }
        applyFilters();
        for (TableModelListener l : _listeners.getListeners(TableModelListener.class)) {
            l.tableChanged(e);
        }
    }
}
