package com.jidesoft.pivot;

import com.jidesoft.comparator.ObjectComparatorManager;
import com.jidesoft.filter.Filter;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.table.TableModel;

/**
 * The pivot data model over a TableModel, one field per column. Place fields in areas
 * (PivotField.setAreaType/setAreaIndex), call calculate(), then read the row and column header
 * table models and the data table model. Each data cell is the summary, by its data field's
 * summary type, of the data field's values over the source rows matching the cell's row and
 * column values; subtotal and grand total cells summarize their whole group.
 * <p>
 * The model listens to its table model through its data source, so source changes recalculate
 * while autoUpdate is on. Listeners added with addPropertyChangeListener hear
 * "pivotValueProviderChanged" (old value the stage 1 before, 2 changed, 3 not changed; new value
 * the detail) and "dataModelChanged" after each such update.
 */
public class PivotDataModel implements IPivotDataModel, PivotConstants {
    /**
     * The class logger.
     */
    static final Logger LOGGER = Logger.getLogger(PivotDataModel.class.getName());
    /**
     * The fields: the original field of each column at its model index, duplicates after them.
     */
    PivotField[] _fields = new PivotField[0];
    /**
     * The cache of calculated cell summaries.
     */
    final SummaryCache _summaryCache = new SummaryCache();
    /**
     * The row and column keys an incremental update touched, null outside an update.
     */
    Collection<Object> _updatedKeys;

    private final TableModel _tableModel;
    private final DefaultPivotDataSource _dataSource;
    private final HeaderTableModel _rowHeaderTableModel;
    private final HeaderTableModel _columnHeaderTableModel;
    private final DataTableModel _dataTableModel;
    private final CornerTableModel _cornerTableModel;
    private final PropertyChangeSupport _support = new PropertyChangeSupport(this);
    /**
     * The filtered source rows of each (row key prefix, column key prefix) pair.
     */
    private Map<CompoundKey, Map<CompoundKey, List<Integer>>> _rows = new HashMap<>();
    private final Map<List<Object>, String> _hiddenRows = new LinkedHashMap<>();
    private final Map<List<Object>, String> _hiddenColumns = new LinkedHashMap<>();
    private final List<Values> _hiddenRowValues = new ArrayList<>();
    private final List<Values> _hiddenColumnValues = new ArrayList<>();
    private boolean _showGrandTotalForRow = true;
    private boolean _showGrandTotalForColumn = true;
    private boolean _displayGrandTotalFirstForRow;
    private boolean _displayGrandTotalFirstForColumn;
    private boolean _alwaysRowDataFields;
    private boolean _layoutDataFieldsFirst;
    private boolean _autoUpdate = true;
    private boolean _aggregateMode;

    /**
     * The cell summary cache. Cells without source rows are cached as EMPTY.
     */
    static class SummaryCache {
        private static final Object EMPTY = new Object();
        private final Map<List<Object>, Object> _values = new HashMap<>();

        synchronized Object get(List<Object> key) {
            return _values.get(key);
        }

        synchronized void put(List<Object> key, Object value) {
            _values.put(key, value == null ? EMPTY : value);
        }

        synchronized void clear() {
            _values.clear();
        }

        /**
         * Drops the cached empty cells, which new source rows may fill.
         */
        synchronized void clearEmptyValues() {
            for (Iterator<Object> i = _values.values().iterator(); i.hasNext(); ) {
                if (i.next() == EMPTY) {
                    i.remove();
                }
            }
        }
    }

    /**
     * Creates the model, its data source over the table model and its fields, all unassigned.
     * The listener hears each table event twice, first through the data source once it has
     * re-applied its filters, then from the table model itself, which clears its memory of the
     * event (see PivotDataModelListener).
     *
     * @param tableModel the source data, one field per column.
     */
    public PivotDataModel(TableModel tableModel) {
        _tableModel = tableModel;
        PivotDataModelListener listener = new PivotDataModelListener(this);
        // AbstractTableModel notifies the listener added last first, so the data source, added
        // after the listener, updates and passes the event on before the direct delivery.
        tableModel.addTableModelListener(listener);
        _dataSource = new DefaultPivotDataSource(tableModel);
        _dataSource.addTableModelListener(listener);
        _rowHeaderTableModel = new CalculatedHeaderTableModel(this, new CompoundKey[0], true);
        _columnHeaderTableModel = new CalculatedHeaderTableModel(this, new CompoundKey[0], false);
        _dataTableModel = new DataTableModel(this);
        _cornerTableModel = new CornerTableModel(this);
        initialize();
    }

    /**
     * (Re)creates the fields from the data source's columns, keeping the field of a column whose
     * name is unchanged.
     */
    public void initialize() {
        PivotField[] fields = new PivotField[_dataSource.getFieldCount()];
        for (int i = 0; i < fields.length; i++) {
            String name = _dataSource.getFieldName(i);
            fields[i] = i < _fields.length && !_fields[i].isDuplicated() && _fields[i].getName().equals(name) ? _fields[i]
                    : new PivotField(name, _dataSource.getFieldTitle(i), _dataSource.getFieldType(i), i);
        }
        _fields = fields;
    }

    public TableModel getTableModel() {
        return _tableModel;
    }

    public PivotDataSource getDataSource() {
        return _dataSource;
    }

    public PivotField[] getFields() {
        return _fields.clone();
    }

    public PivotField getField(String name) {
        for (PivotField f : _fields) {
            if (f.getName() != null && f.getName().equals(name)) {
                return f;
            }
        }
        return null;
    }

    public PivotField getField(int modelIndex) {
        for (PivotField f : _fields) {
            if (f.getModelIndex() == modelIndex && !f.isDuplicated()) {
                return f;
            }
        }
        return null;
    }

    /**
     * @return the fields of the area, ordered by area index.
     */
    PivotField[] getFields(int areaType) {
        List<PivotField> fields = new ArrayList<>();
        for (PivotField f : _fields) {
            if (f.getAreaType() == areaType) {
                fields.add(f);
            }
        }
        Collections.sort(fields, new Comparator<PivotField>() {
            public int compare(PivotField f1, PivotField f2) {
                return Integer.compare(f1.getAreaIndex(), f2.getAreaIndex());
            }
        });
        return fields.toArray(new PivotField[0]);
    }

    public PivotField[] getRowFields() {
        return getFields(AREA_ROW);
    }

    public PivotField[] getColumnFields() {
        return getFields(AREA_COLUMN);
    }

    public PivotField[] getDataFields() {
        return getFields(AREA_DATA);
    }

    public HeaderTableModel getRowHeaderTableModel() {
        return _rowHeaderTableModel;
    }

    public HeaderTableModel getColumnHeaderTableModel() {
        return _columnHeaderTableModel;
    }

    public DataTableModel getDataTableModel() {
        return _dataTableModel;
    }

    public CornerTableModel getCornerTableModel() {
        return _cornerTableModel;
    }

    /**
     * @return a copy of the field, marked duplicated, for a second place in the data area.
     */
    public PivotField duplicateField(PivotField field) {
        PivotField copy = field.duplicate();
        _fields = Arrays.copyOf(_fields, _fields.length + 1);
        _fields[_fields.length - 1] = copy;
        return copy;
    }

    /**
     * @return true when the field was a duplicated field, now removed.
     */
    public boolean removeDuplicatedField(PivotField field) {
        if (field == null || !field.isDuplicated() || !Arrays.asList(_fields).contains(field)) {
            return false;
        }
        List<PivotField> fields = new ArrayList<>(Arrays.asList(_fields));
        fields.remove(field);
        _fields = fields.toArray(new PivotField[0]);
        return true;
    }

    /**
     * Re-reads the fields' possible values and recalculates.
     */
    public void calculate() {
        for (int i = 0; i < _fields.length; i++) {
            _fields[i].readPossibleValues(_dataSource, i, true);
        }
        recalculate(true);
    }

    /**
     * Recalculates after the fields were re-read: applies the fields' filters to the data
     * source, groups the filtered rows by every prefix of their row and column keys and rebuilds
     * the headers.
     *
     * @param notify true to tell the corner table's listeners; the data table follows the headers.
     */
    void recalculate(boolean notify) {
        _dataSource.clearFilters();
        for (PivotField f : _fields) {
            if (!f.isDuplicated() && (f.getAreaType() == AREA_ROW || f.getAreaType() == AREA_COLUMN || f.getAreaType() == AREA_FILTER)) {
                _dataSource.setFilter(f.getSelectedPossibleValues(), f.getModelIndex(), f.getSelectedPossibleValues() != null);
                _dataSource.setExcludeFilter(f.getFilteredPossibleValues(), f.getModelIndex(), f.getFilteredPossibleValues() != null);
                _dataSource.setFilter(f.getFilter(), f.getModelIndex(), false);
            }
        }
        _dataSource.applyFilters();
        PivotField[] rowFields = getRowFields();
        PivotField[] columnFields = getColumnFields();
        Set<CompoundKey> rowKeys = new LinkedHashSet<>();
        Set<CompoundKey> columnKeys = new LinkedHashSet<>();
        _rows = new HashMap<>();
        Set<Integer> valueFiltered = getValueFilteredRows(rowFields, columnFields);
        for (int r = 0; r < _dataSource.getRowCount(); r++) {
            if (valueFiltered.contains(r)) {
                continue;
            }
            CompoundKey rowKey = getKey(r, rowFields);
            CompoundKey columnKey = getKey(r, columnFields);
            rowKeys.add(rowKey);
            columnKeys.add(columnKey);
            for (int i = 0; i <= rowFields.length; i++) {
                Map<CompoundKey, List<Integer>> map = _rows.get(rowKey.prefix(i));
                if (map == null) {
                    map = new HashMap<>();
                    _rows.put(rowKey.prefix(i), map);
                }
                for (int j = 0; j <= columnFields.length; j++) {
                    List<Integer> rows = map.get(columnKey.prefix(j));
                    if (rows == null) {
                        rows = new ArrayList<>();
                        map.put(columnKey.prefix(j), rows);
                    }
                    rows.add(r);
                }
            }
        }
        _summaryCache.clear();
        _rowHeaderTableModel.setRows(rowKeys.toArray(new CompoundKey[0]));
        _columnHeaderTableModel.setRows(columnKeys.toArray(new CompoundKey[0]));
        if (notify) {
            _cornerTableModel.fireTableStructureChanged();
        }
    }

    /**
     * @return the filtered source rows under the values that the value filters of their row or
     * column field remove: a value goes when a value filter is true for the filter field's summary
     * over its rows, on the whole other axis or under the field's filterBaseValues there.
     */
    private Set<Integer> getValueFilteredRows(PivotField[] rowFields, PivotField[] columnFields) {
        Set<Integer> filtered = new HashSet<>();
        for (PivotField f : _fields) {
            boolean row = f.getAreaType() == AREA_ROW;
            PivotField[] axis = row ? rowFields : columnFields;
            int level = Arrays.asList(axis).indexOf(f);
            if (level < 0 || f.getValueFilters() == null || f.getFilterField() == null) {
                continue;
            }
            CompoundKey base = f.getFilterBaseValues() == null ? null : f.getFilterBaseValues().toCompoundKey();
            Map<CompoundKey, List<Integer>> groups = new LinkedHashMap<>();
            for (int r = 0; r < _dataSource.getRowCount(); r++) {
                CompoundKey key = getKey(r, axis).prefix(level + 1);
                if (!groups.containsKey(key)) {
                    groups.put(key, new ArrayList<Integer>());
                }
                if (!filtered.contains(r) && (base == null || getKey(r, row ? columnFields : rowFields).prefix(base.getKeyCount()).equals(base))) {
                    groups.get(key).add(r);
                }
            }
            Set<CompoundKey> removed = new HashSet<>();
            for (Map.Entry<CompoundKey, List<Integer>> group : groups.entrySet()) {
                Object summary = summarize(group.getValue(), f.getFilterField().getModelIndex(), f.getFilterField().getSummaryType());
                for (Filter filter : f.getValueFilters()) {
                    if (filter.isValueFiltered(summary)) {
                        removed.add(group.getKey());
                    }
                }
            }
            for (int r = 0; r < _dataSource.getRowCount(); r++) {
                if (removed.contains(getKey(r, axis).prefix(level + 1))) {
                    filtered.add(r);
                }
            }
        }
        return filtered;
    }

    private CompoundKey getKey(int row, PivotField[] fields) {
        Object[] values = new Object[fields.length];
        for (int i = 0; i < fields.length; i++) {
            values[i] = _dataSource.getValueAt(row, fields[i].getModelIndex());
        }
        return CompoundKey.newInstance(values);
    }

    /**
     * @return the plain, subtotal or grand total summary of a data cell, null when no source row
     * matches.
     */
    Object getDataAt(Values rowValues, Values columnValues, PivotField dataField) {
        return getDataAt(rowValues, columnValues, dataField, -1);
    }

    /**
     * @param summaryType the summary type, or -1 for the cell's own: a custom subtotal's type, a
     *                    grand total's type, else the data field's.
     */
    Object getDataAt(Values rowValues, Values columnValues, PivotField dataField, int summaryType) {
        if (dataField == null) {
            return null;
        }
        for (Values v : new Values[]{rowValues, columnValues}) {
            if (summaryType < 0 && v instanceof SummaryValues) {
                summaryType = ((SummaryValues) v).getSummaryType();
            }
        }
        if (summaryType < 0 && (rowValues instanceof GrandTotalValues || columnValues instanceof GrandTotalValues)) {
            summaryType = dataField.getGrandTotalSummaryType();
        }
        if (summaryType < 0) {
            summaryType = dataField.getSummaryType();
        }
        List<Object> key = Arrays.asList(rowValues.toCompoundKey(), columnValues.toCompoundKey(), dataField.getModelIndex(), summaryType);
        Object value = _summaryCache.get(key);
        if (value == null) {
            List<Integer> rows = getSourceRows(rowValues, columnValues);
            value = rows == null ? null : summarize(rows, dataField.getModelIndex(), summaryType);
            _summaryCache.put(key, value);
        }
        return value == SummaryCache.EMPTY ? null : value;
    }

    /**
     * @return the filtered source rows matching the row and column values, null when none do.
     */
    List<Integer> getSourceRows(Values rowValues, Values columnValues) {
        Map<CompoundKey, List<Integer>> map = _rows.get(rowValues.toCompoundKey());
        return map == null ? null : map.get(columnValues.toCompoundKey());
    }

    /**
     * @return the summary of the field's non-null values over the rows: for sum a Long when all
     * are whole numbers else a Double, for count an Integer, for mean a Double, for min and max
     * the value itself; null when there are none.
     */
    private Object summarize(List<Integer> rows, int fieldIndex, int summaryType) {
        List<Object> values = new ArrayList<>();
        for (int r : rows) {
            Object v = _dataSource.getValueAt(r, fieldIndex);
            if (v != null) {
                values.add(v);
            }
        }
        if (summaryType == SUMMARY_COUNT) {
            return values.size();
        }
        if (values.isEmpty()) {
            return null;
        }
        if (summaryType == SUMMARY_MIN || summaryType == SUMMARY_MAX) {
            Object result = values.get(0);
            for (Object v : values) {
                int c = ObjectComparatorManager.compare(v, result);
                if (summaryType == SUMMARY_MIN ? c < 0 : c > 0) {
                    result = v;
                }
            }
            return result;
        }
        double sum = 0;
        long longSum = 0;
        boolean whole = true;
        for (Object v : values) {
            if (v instanceof Number) {
                whole &= isIntegral((Number) v);
                sum += ((Number) v).doubleValue();
                longSum += ((Number) v).longValue();
            }
        }
        if (summaryType == SUMMARY_MEAN) {
            return sum / values.size();
        }
        return whole ? (Object) longSum : (Object) sum;
    }

    static boolean isIntegral(Number n) {
        return n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte;
    }

    public void addHiddenColumn(Values values, PivotField dataField) {
        addHiddenColumn(values, dataField, null);
    }

    /**
     * Hides the data field's cells under the column values; a column hidden for every data field
     * leaves the column header.
     *
     * @param width the width the column had, kept for getHiddenColumns.
     */
    public void addHiddenColumn(Values values, PivotField dataField, String width) {
        _hiddenColumns.put(Arrays.asList(values, dataField), width);
    }

    /**
     * Hides the data field's cells in the row; a row hidden for every data field leaves the row
     * header.
     */
    public void addHiddenRow(Values values, PivotField dataField) {
        _hiddenRows.put(Arrays.asList(values, dataField), null);
    }

    /**
     * Takes the header values out of the header holding them (the row header unless only the
     * column header has their key): plain values with all the values under them, subtotal and
     * grand total values alone.
     */
    public void addHiddenValues(Values values) {
        CompoundKey key = values.toCompoundKey();
        boolean column = !_rowHeaderTableModel.hasKey(key) && _columnHeaderTableModel.hasKey(key);
        (column ? _hiddenColumnValues : _hiddenRowValues).add(values);
    }

    /**
     * @return true when addHiddenValues took the values out of the (row) header.
     */
    boolean isValuesHidden(Values values, boolean row) {
        CompoundKey key = values.toCompoundKey();
        for (Values hidden : row ? _hiddenRowValues : _hiddenColumnValues) {
            CompoundKey hiddenKey = hidden.toCompoundKey();
            if (hidden.getClass() == DefaultValues.class ? key.getKeyCount() >= hiddenKey.getKeyCount() && key.prefix(hiddenKey.getKeyCount()).equals(hiddenKey)
                    : hidden.getClass() == values.getClass() && hiddenKey.equals(key)) {
                return true;
            }
        }
        return false;
    }

    public void clearHiddenRows() {
        _hiddenRows.clear();
    }

    public void clearHiddenColumns() {
        _hiddenColumns.clear();
    }

    public boolean isRowVisible(Values values, PivotField dataField) {
        return !_hiddenRows.containsKey(Arrays.asList(values, dataField));
    }

    public boolean isColumnVisible(Values values, PivotField dataField) {
        return !_hiddenColumns.containsKey(Arrays.asList(values, dataField));
    }

    public Object[][] getHiddenColumns() {
        List<Object[]> columns = new ArrayList<>();
        for (Map.Entry<List<Object>, String> e : _hiddenColumns.entrySet()) {
            columns.add(new Object[]{e.getKey().get(0), e.getKey().get(1), e.getValue()});
        }
        return columns.toArray(new Object[0][]);
    }

    public Values[] getHiddenRowValues() {
        return _hiddenRowValues.toArray(new Values[0]);
    }

    public Values[] getHiddenColumnValues() {
        return _hiddenColumnValues.toArray(new Values[0]);
    }

    public boolean isShowGrandTotalForRow() {
        return _showGrandTotalForRow;
    }

    public void setShowGrandTotalForRow(boolean show) {
        _showGrandTotalForRow = show;
    }

    public boolean isShowGrandTotalForColumn() {
        return _showGrandTotalForColumn;
    }

    public void setShowGrandTotalForColumn(boolean show) {
        _showGrandTotalForColumn = show;
    }

    public boolean isDisplayGrandTotalFirstForRow() {
        return _displayGrandTotalFirstForRow;
    }

    public void setDisplayGrandTotalFirstForRow(boolean first) {
        _displayGrandTotalFirstForRow = first;
    }

    public boolean isDisplayGrandTotalFirstForColumn() {
        return _displayGrandTotalFirstForColumn;
    }

    public void setDisplayGrandTotalFirstForColumn(boolean first) {
        _displayGrandTotalFirstForColumn = first;
    }

    public void setDisplayGrandTotalFirst(boolean first) {
        setDisplayGrandTotalFirstForRow(first);
        setDisplayGrandTotalFirstForColumn(first);
    }

    public boolean isAlwaysRowDataFields() {
        return _alwaysRowDataFields;
    }

    public void setAlwaysRowDataFields(boolean always) {
        _alwaysRowDataFields = always;
    }

    public boolean isLayoutDataFieldsFirst() {
        return _layoutDataFieldsFirst;
    }

    public void setLayoutDataFieldsFirst(boolean first) {
        _layoutDataFieldsFirst = first;
    }

    /**
     * @return true (the default) when source changes recalculate the model.
     */
    public boolean isAutoUpdate() {
        return _autoUpdate;
    }

    public void setAutoUpdate(boolean autoUpdate) {
        _autoUpdate = autoUpdate;
    }

    /**
     * @return false: every update recalculates the whole model.
     */
    public boolean isComputeAffectedCellOnUpdate() {
        return false;
    }

    public boolean isAggregateMode() {
        return _aggregateMode;
    }

    public void setAggregateMode(boolean aggregateMode) {
        _aggregateMode = aggregateMode;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        _support.addPropertyChangeListener(listener);
    }

    /**
     * @param type   1 before a change, 2 when values changed, 3 when they did not.
     * @param detail what the listener of the change passes on.
     */
    public void firePivotValueProviderChanged(int type, Object detail) {
        _support.firePropertyChange(new PropertyChangeEvent(this, "pivotValueProviderChanged", type, detail));
    }

    /**
     * Tells the listeners the model changed.
     */
    void fireDataModelChanged() {
        _support.firePropertyChange(new PropertyChangeEvent(this, "dataModelChanged", null, null));
    }

    /**
     * Refreshes the aggregate mode after a structure change.
     */
    void refreshAggregateMode(boolean update) {
        if (update && _aggregateMode) {
            fireDataModelChanged();
        }
    }

    public boolean tableRowsDeleted(int firstRow, int lastRow) {
        return update(firstRow, firstRow - 1);
    }

    public boolean tableRowsInserted(int firstRow, int lastRow) {
        return update(firstRow, lastRow);
    }

    public boolean tableRowsUpdated(int firstRow, int lastRow) {
        return update(firstRow, lastRow);
    }

    public void tableCellsUpdated(int column, int firstRow, int lastRow) {
        update(firstRow, lastRow);
    }

    /**
     * Recalculates and collects into _updatedKeys the row and column keys of the source rows first to last
     * that the filters keep.
     *
     * @return true when the headers changed.
     */
    private boolean update(int firstRow, int lastRow) {
        List<Object> headers = Arrays.asList(new ArrayList<Object>(_rowHeaderTableModel.getValuesList()), new ArrayList<Object>(_columnHeaderTableModel.getValuesList()));
        calculate();
        for (int r = firstRow; r <= lastRow && r < _tableModel.getRowCount(); r++) {
            int row = _dataSource.getFilteredRowIndex(r);
            if (row >= 0) {
                if (_updatedKeys == null) {
                    _updatedKeys = new ArrayList<>();
                }
                _updatedKeys.add(getKey(row, getRowFields()));
                _updatedKeys.add(getKey(row, getColumnFields()));
            }
        }
        return !headers.equals(Arrays.asList(_rowHeaderTableModel.getValuesList(), _columnHeaderTableModel.getValuesList()));
    }
}
