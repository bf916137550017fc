package com.jidesoft.pivot;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * The rows of a table model grouped by its aggregated columns. It works through a PivotDataModel
 * in aggregate mode whose row fields are the aggregated columns and whose data fields are the
 * other numeric columns. The aggregated columns come first, in aggregation order, then the others
 * in their order. Each source row the pivot's filters keep is a row, grouped and ordered by the
 * row header of the pivot; after each group come its summary rows (one per subtotal summary type
 * of the group's field) and at the end (or first) the grand total row when the pivot shows it. A
 * collapsed group is one row holding its summaries.
 * <p>
 * Its one inner model is a HeaderTableModel of the aggregated columns over the same rows, whose
 * cells are the header values.
 */
public class AggregateTableModel extends AbstractTableModel {
    private static final long serialVersionUID = 4531087214003957710L;
    private static final Values NO_COLUMN = new DefaultValues(new Value[0]);
    private final PivotDataModel _pivotDataModel;
    private int[] _aggregatedColumns = new int[0];
    /**
     * The field index of each column, as of the last aggregate().
     */
    private int[] _columns = new int[0];
    private int _aggregatedCount;
    private List<Values> _rowValues = new ArrayList<>();
    /**
     * The index of each row's values in the pivot's row header.
     */
    private int[] _headerRows = new int[0];
    /**
     * The data source row of each row, -1 for a summary, collapsed or grand total row.
     */
    private int[] _sourceRows = new int[0];
    private final HeaderTableModel _headerModel;
    private boolean _aggregating;

    /**
     * @param tableModel the source rows, one field per column.
     */
    public AggregateTableModel(TableModel tableModel) {
        _pivotDataModel = new PivotDataModel(tableModel);
        _pivotDataModel.setAggregateMode(true);
        _headerModel = new HeaderTableModel(_pivotDataModel, new CompoundKey[0], true) {
            private static final long serialVersionUID = 1L;

            @Override
            public List getRowValues() {
                return _rowValues;
            }

            @Override
            public Values getValuesAt(int row) {
                return _rowValues.get(row);
            }
        };
        // The pivot recalculates its row header on source changes and on expanding or collapsing.
        _pivotDataModel.getRowHeaderTableModel().addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                if (!_aggregating) {
                    buildRows();
                    fireTableDataChanged();
                }
            }
        });
        // A structure change of the source (refreshAggregateMode(true)) re-reads the columns.
        _pivotDataModel.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                if ("dataModelChanged".equals(e.getPropertyName()) && _pivotDataModel.getFields().length != _columns.length) {
                    aggregate();
                }
            }
        });
        aggregate();
    }

    public IPivotDataModel getPivotDataModel() {
        return _pivotDataModel;
    }

    /**
     * Sets the columns to aggregate by, in order; aggregate() applies them.
     *
     * @param columns indices into the pivot data model's fields (the source columns).
     */
    public void setAggregatedColumns(int[] columns) {
        _aggregatedColumns = columns == null ? new int[0] : columns.clone();
    }

    /**
     * @return the aggregated columns as indices into the pivot data model's fields.
     */
    public int[] getAggregatedColumnsInPivotFields() {
        return _aggregatedColumns.clone();
    }

    /**
     * Aggregates by the field at the index too, after the others; aggregate() applies it.
     */
    public void addAggregatedColumn(int fieldIndex) {
        if (indexOf(_aggregatedColumns, fieldIndex) < 0) {
            _aggregatedColumns = Arrays.copyOf(_aggregatedColumns, _aggregatedColumns.length + 1);
            _aggregatedColumns[_aggregatedColumns.length - 1] = fieldIndex;
        }
    }

    public void removeAggregatedColumn(int fieldIndex) {
        _aggregatedColumns = retain(_aggregatedColumns, fieldIndex, Integer.MAX_VALUE);
    }

    /**
     * @return the entries of the array from 0 to limit - 1 but the value, in their order.
     */
    private static int[] retain(int[] array, int value, int limit) {
        int[] kept = new int[array.length];
        int count = 0;
        for (int i : array) {
            if (i != value && i >= 0 && i < limit) {
                kept[count++] = i;
            }
        }
        return Arrays.copyOf(kept, count);
    }

    private static int indexOf(int[] array, int value) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Places the fields (aggregated columns in the row area, other numeric columns in the data
     * area), recalculates the pivot and rebuilds the rows and columns.
     */
    public void aggregate() {
        PivotField[] fields = _pivotDataModel.getFields();
        _aggregatedColumns = retain(_aggregatedColumns, -1, fields.length);
        for (int i = 0; i < fields.length; i++) {
            int index = indexOf(_aggregatedColumns, i);
            fields[i].setAreaType(index >= 0 ? PivotConstants.AREA_ROW
                    : Number.class.isAssignableFrom(fields[i].getType()) ? PivotConstants.AREA_DATA : PivotConstants.AREA_NOT_ASSIGNED);
            fields[i].setAreaIndex(index >= 0 ? index : i);
        }
        _aggregating = true;
        try {
            _columns = columnOrder();
            _aggregatedCount = _aggregatedColumns.length;
            _pivotDataModel.calculate();
            buildRows();
        }
        finally {
            _aggregating = false;
        }
        fireTableStructureChanged();
    }

    private int[] columnOrder() {
        int[] order = Arrays.copyOf(_aggregatedColumns, _pivotDataModel.getFields().length);
        int n = _aggregatedColumns.length;
        for (int i = 0; i < order.length; i++) {
            if (indexOf(_aggregatedColumns, i) < 0) {
                order[n++] = i;
            }
        }
        return order;
    }

    /**
     * Lists the rows from the pivot's row header: each full group's source rows followed by the
     * group's subtotals, the other header values as they are.
     */
    private void buildRows() {
        Map<CompoundKey, List<Integer>> groups = new HashMap<>();
        PivotDataSource source = _pivotDataModel.getDataSource();
        for (int r = 0; r < source.getRowCount(); r++) {
            Object[] key = new Object[_aggregatedCount];
            for (int i = 0; i < key.length; i++) {
                key[i] = source.getValueAt(r, _columns[i]);
            }
            List<Integer> group = groups.get(CompoundKey.newInstance(key));
            if (group == null) {
                group = new ArrayList<>();
                groups.put(CompoundKey.newInstance(key), group);
            }
            group.add(r);
        }
        List<Values> values = new ArrayList<>();
        List<Integer> headerRows = new ArrayList<>();
        List<Integer> sourceRows = new ArrayList<>();
        List header = _pivotDataModel.getRowHeaderTableModel().getValuesList();
        for (int h = 0; h < header.size(); h++) {
            Values v = (Values) header.get(h);
            List<Integer> rows = (v.getClass() == DefaultValues.class || v instanceof DummyValues) && v.getCount() == _aggregatedCount ? groups.get(((DefaultValues) v).toCompoundKey()) : null;
            if (rows == null) {
                values.add(v);
                headerRows.add(h);
                sourceRows.add(-1);
                continue;
            }
            for (int r : rows) {
                values.add(v);
                headerRows.add(h);
                sourceRows.add(r);
            }
            if (_aggregatedCount > 0) {
                // the pivot lists no subtotal for the last level's groups, which here hold rows
                int count = values.size();
                _pivotDataModel.getRowHeaderTableModel().addSubtotals(values, (ExpandableValue) v.getValueAt(_aggregatedCount - 1), getField(_aggregatedCount - 1));
                for (int i = count; i < values.size(); i++) {
                    headerRows.add(h);
                    sourceRows.add(-1);
                }
            }
        }
        _rowValues = values;
        _headerRows = toArray(headerRows);
        _sourceRows = toArray(sourceRows);
    }

    private static int[] toArray(List<Integer> list) {
        int[] array = new int[list.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = list.get(i);
        }
        return array;
    }

    /**
     * @return the header values of the row: DefaultValues of its group (a shorter one when the
     * group is collapsed), SummaryValues or GrandTotalValues.
     */
    Values getRowValues(int row) {
        return _rowValues.get(row);
    }

    /**
     * @return the number of aggregated columns, the leading columns.
     */
    int getAggregatedColumnCount() {
        return _aggregatedCount;
    }

    /**
     * Expands or collapses the group shown in the aggregated column of the row.
     */
    void setExpanded(int row, int column, boolean expanded) {
        HeaderTableModel header = _pivotDataModel.getRowHeaderTableModel();
        if (expanded) {
            header.expand(_headerRows[row], column);
        }
        else {
            header.collapse(_headerRows[row], column);
        }
    }

    /**
     * @return the index into the pivot data model's fields of the field in the column.
     */
    public int getActualModelColumnIndex(int column) {
        return _columns[column];
    }

    /**
     * @return the column that shows the field once aggregate() applies the aggregated columns.
     */
    int getColumnOfField(int fieldIndex) {
        return indexOf(columnOrder(), fieldIndex);
    }

    private PivotField getField(int column) {
        return _pivotDataModel.getFields()[_columns[column]];
    }

    /**
     * @return 1: the HeaderTableModel of the aggregated columns.
     */
    public int getTableModelCount() {
        return 1;
    }

    public TableModel getTableModel(int index) {
        return _headerModel;
    }

    public int getRowCount() {
        return _rowValues.size();
    }

    public int getColumnCount() {
        return _columns.length;
    }

    @Override
    public String getColumnName(int column) {
        return getField(column).getTitle();
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return getField(column).getType();
    }

    /**
     * @return in an aggregated column the group's value (null where the row's group is collapsed
     * above the column or in the grand total row), in the other columns the source row's value
     * or, in a summary, collapsed or grand total row, the summary of a numeric column's values.
     */
    public Object getValueAt(int row, int column) {
        if (column < _aggregatedCount) {
            Object value = _headerModel.getValueAt(row, column);
            return value instanceof Value ? ((Value) value).getValue() : null;
        }
        PivotField field = getField(column);
        if (_sourceRows[row] >= 0) {
            return _pivotDataModel.getDataSource().getValueAt(_sourceRows[row], field.getModelIndex());
        }
        return field.getAreaType() == PivotConstants.AREA_DATA ? _pivotDataModel.getDataAt(_rowValues.get(row), NO_COLUMN, field) : null;
    }
}
