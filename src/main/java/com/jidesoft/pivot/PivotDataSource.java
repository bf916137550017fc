package com.jidesoft.pivot;

import com.jidesoft.filter.Filter;

import java.util.Set;

import javax.swing.event.TableModelListener;

/**
 * PivotDataSource is an interface used as the source of the data. It's similar to TableModel and much simpler. One important difference is the way it handles
 * filters and replacement rows. PivotDataSource actually has a list of filters. The goal is to allow setting many filters before any changes happen so we can
 * do filtering and replacement in one step. When you set or clear filters you need to call {@link #applyFilters()} to make it effective.
 */
public interface PivotDataSource {
    int getFieldCount();

    String getFieldName(int fieldIndex);

    String getFieldTitle(int fieldIndex);

    Class<?> getFieldType(int fieldIndex);

    int getRowCount();

    Object getValueAt(int rowIndex, int fieldIndex);

    void setValueAt(Object value, int rowIndex, int fieldIndex);

    Set<Object> getPossibleValues(int fieldIndex, boolean filteredRows, boolean sortByValue);

    /**
     * Clearing, like setting, has no effect until applyFilters is called.
     */
    void clearFilters();

    boolean hasFilter();

    void setFilter(Object[] filteredValues, int fieldIndex, boolean including);

    void setExcludeFilter(Object[] filteredValues, int fieldIndex, boolean excluding);

    void setFilter(Filter filter, int fieldIndex, boolean shared);

    /**
     * Applies all pending filters in one step, as the type comment describes.
     */
    void applyFilters(int[] removedRowIndices, int [] addedRowIndices, int[] removedColumnIndices, int [] addedColumnIndices);

    void applyFilters();

    /**
     * Maps an actual data row index to its position among the filtered rows.
     */
    int getFilteredRowIndex(int dataRowIndex);

    /**
     * Maps a filtered row index back to the actual data row index.
     */
    int getActualRowIndex(int rowIndex);

    void addTableModelListener(TableModelListener listener);

    void removeTableModelListener(TableModelListener listener);
}
