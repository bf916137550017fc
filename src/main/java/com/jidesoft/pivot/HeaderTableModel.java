package com.jidesoft.pivot;

import com.jidesoft.comparator.ObjectComparatorManager;
import com.jidesoft.grid.Expandable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

/**
 * The row or the column header of a pivot table. Its header values (one Values per header row,
 * or per column key in the column header) come from a tree of DefaultExpandableValues built from
 * the distinct keys of the header fields, with subtotal, grand total and running summary entries
 * added. The row header has one table row per Values and one column per row field; the column
 * header has one table column per Values and data field, one table row per column field, and one
 * more row naming the data fields when there are several.
 */
public class HeaderTableModel extends AbstractTableModel {
    private static final long serialVersionUID = 7208741032236327432L;
    private static final GrandTotalValue GRAND_TOTAL = new GrandTotalValue();
    private final IPivotDataModel _pivotDataModel;
    private final boolean _rowHeader;
    /**
     * The fields of the header levels, as of the last setRows.
     */
    protected PivotField[] headerFields = new PivotField[0];
    private CompoundKey[] _keys;
    private List<DefaultExpandableValue> _roots = new ArrayList<>();
    /**
     * Keys (see getExpansionState) of the collapsed values; they stay collapsed across setRows.
     */
    private final Set<String> _collapsed = new HashSet<>();
    private List<Values> _values;

    /**
     * Keeps the keys; the header values are built from them on first use or by setRows.
     *
     * @param pivotDataModel    the pivot data model.
     * @param rows              the distinct keys of the header fields' values.
     * @param isHeaderTableOnly true for the row header, false for the column header.
     */
    public HeaderTableModel(IPivotDataModel pivotDataModel, CompoundKey[] rows, boolean isHeaderTableOnly) {
        _pivotDataModel = pivotDataModel;
        _keys = rows;
        _rowHeader = isHeaderTableOnly;
    }

    /**
     * Rebuilds the header from the keys, one per distinct combination of the header fields'
     * values, and tells the listeners.
     */
    protected void setRows(CompoundKey[] rows) {
        _keys = rows;
        build();
        fireTableStructureChanged();
    }

    private void build() {
        headerFields = _rowHeader ? _pivotDataModel.getRowFields() : _pivotDataModel.getColumnFields();
        _roots = createLevel(Arrays.asList(_keys), 0, null);
        refresh();
    }

    private void refresh() {
        List<Values> all = createRows(_roots);
        PivotField[] dataFields = _pivotDataModel.getDataFields();
        _values = new ArrayList<>();
        for (Values v : all) {
            boolean shown = dataFields.length == 0;
            for (PivotField f : dataFields) {
                shown |= _rowHeader ? _pivotDataModel.isRowVisible(v, f) : _pivotDataModel.isColumnVisible(v, f);
            }
            if (shown && !(_pivotDataModel instanceof PivotDataModel && ((PivotDataModel) _pivotDataModel).isValuesHidden(v, _rowHeader))) {
                _values.add(v);
            }
        }
    }

    private List<Values> values() {
        if (_values == null) {
            build();
        }
        return _values;
    }

    /**
     * Groups the keys by their value at the level, one child per group, ordered by the level
     * field's sort settings (keys keep their order when the field does not sort).
     */
    private List<DefaultExpandableValue> createLevel(List<CompoundKey> keys, int level, DefaultExpandableValue parent) {
        List<DefaultExpandableValue> nodes = new ArrayList<>();
        if (level >= headerFields.length) {
            return nodes;
        }
        Map<Object, List<CompoundKey>> groups = new LinkedHashMap<>();
        for (CompoundKey key : keys) {
            List<CompoundKey> group = groups.get(key.getKeyAt(level));
            if (group == null) {
                group = new ArrayList<>();
                groups.put(key.getKeyAt(level), group);
            }
            group.add(key);
        }
        for (Object value : groups.keySet()) {
            DefaultExpandableValue node = new DefaultExpandableValue(value);
            node.setParent(parent);
            nodes.add(node);
        }
        Comparator<DefaultExpandableValue> comparator = createComparator(headerFields[level]);
        if (comparator != null) {
            nodes.sort(comparator);
        }
        for (DefaultExpandableValue node : nodes) {
            if (parent != null) {
                parent.addChild(node);
            }
            createLevel(groups.get(node.getValue()), level + 1, node);
            node.setExpandable(node.hasChildren() && headerFields[level].isExpandable());
            node.setExpanded(!_collapsed.contains(keyOf(node)));
        }
        return nodes;
    }

    private Comparator<DefaultExpandableValue> createComparator(PivotField field) {
        Values by = _rowHeader ? field.getSortByColumnKeys() : field.getSortByRowKeys();
        PivotField[] dataFields = _pivotDataModel.getDataFields();
        if (by != null && dataFields.length > 0 && _pivotDataModel instanceof PivotDataModel) {
            PivotField dataField = dataFields[0];
            for (PivotField f : dataFields) {
                if (f.getModelIndex() == field.getSortByDataFieldModelIndex()) {
                    dataField = f;
                    break;
                }
            }
            final PivotDataModel model = (PivotDataModel) _pivotDataModel;
            final PivotField df = dataField;
            final Map<DefaultExpandableValue, Object> data = new HashMap<>();
            Comparator<DefaultExpandableValue> c = new Comparator<DefaultExpandableValue>() {
                public int compare(DefaultExpandableValue v1, DefaultExpandableValue v2) {
                    return ObjectComparatorManager.compare(dataOf(v1), dataOf(v2));
                }

                private Object dataOf(DefaultExpandableValue node) {
                    if (!data.containsKey(node)) {
                        Values values = new DefaultValues(node);
                        data.put(node, _rowHeader ? model.getDataAt(values, by, df, field.getSortBySummaryType()) : model.getDataAt(by, values, df, field.getSortBySummaryType()));
                    }
                    return data.get(node);
                }
            };
            return field.isSortByAscending() ? c : c.reversed();
        }
        if (field.getSortOrder() == PivotConstants.SORT_NONE) {
            return null;
        }
        Comparator<DefaultExpandableValue> c = new Comparator<DefaultExpandableValue>() {
            public int compare(DefaultExpandableValue v1, DefaultExpandableValue v2) {
                return ObjectComparatorManager.compare(v1.getValue(), v2.getValue());
            }
        };
        return field.getSortOrder() == PivotConstants.SORT_DESCENDING ? c.reversed() : c;
    }

    /**
     * Lists the header values of the tree: each value's descendants, then its subtotals, or the
     * value alone when it is collapsed or a leaf; the grand total first or last. An axis without
     * fields has one DummyValues entry.
     *
     * @param list the top-level values of the tree.
     * @return the header values.
     */
    List<Values> createRows(List list) {
        List<Values> rows = new ArrayList<>();
        if (headerFields.length == 0) {
            rows.add(new DummyValues());
            return rows;
        }
        addLevel(rows, list, null, 0);
        if (_rowHeader ? _pivotDataModel.isShowGrandTotalForRow() : _pivotDataModel.isShowGrandTotalForColumn()) {
            boolean first = _rowHeader ? _pivotDataModel.isDisplayGrandTotalFirstForRow() : _pivotDataModel.isDisplayGrandTotalFirstForColumn();
            rows.add(first ? 0 : rows.size(), new GrandTotalValues());
        }
        return rows;
    }

    /**
     * Lists one level's values. The level's entries are ValueWrappers of its values, into which
     * insertRunningSummaryValues may insert RunningSummaryValue entries, each of which becomes a
     * RunningSummaryValues.
     */
    private void addLevel(List<Values> rows, List<?> nodes, Expandable parent, int level) {
        List<Object> entries = new ArrayList<>();
        for (Object node : nodes) {
            entries.add(new ValueWrapper(node));
        }
        insertRunningSummaryValues(entries, new ArrayList<>(nodes), parent, level);
        for (Object entry : entries) {
            if (entry instanceof RunningSummaryValue) {
                rows.add(new RunningSummaryValues((RunningSummaryValue) entry));
            }
            else if (entry instanceof ValueWrapper) {
                DefaultExpandableValue node = (DefaultExpandableValue) ((ValueWrapper) entry).getOriginal();
                if (!node.hasChildren() || !node.isExpanded()) {
                    rows.add(new DefaultValues(node));
                }
                else {
                    addLevel(rows, node.getChildren(), node, level + 1);
                    addSubtotals(rows, node, headerFields[level]);
                }
            }
        }
    }

    /**
     * Adds the subtotals of the field's value node, one per summary type its subtotal settings
     * for this header give.
     */
    void addSubtotals(List<Values> rows, ExpandableValue node, PivotField field) {
        int type = field.getSubtotalType(_rowHeader);
        int[] types = type == PivotConstants.SUBTOTAL_AUTOMATIC ? new int[]{field.getSubtotalSummaryType()}
                : type == PivotConstants.SUBTOTAL_CUSTOM && field.getCustomSubtotals(_rowHeader) != null ? field.getCustomSubtotals(_rowHeader) : new int[0];
        for (int summaryType : types) {
            SummaryValue value = new SummaryValue(node.getValue(), summaryType);
            value.setParent(node.getParent());
            rows.add(new SummaryValues(value, summaryType));
        }
    }

    /**
     * Hook called for each level's entries before they are listed; entries inserted into
     * parentValues are listed in their place.
     *
     * @param parentValues         the level's entries, ValueWrappers of its values.
     * @param valuesAtCurrentLevel the level's DefaultExpandableValues.
     * @param parentExpandable     their parent, null at the top level.
     * @param level                the level, the index into headerFields.
     */
    void insertRunningSummaryValues(List parentValues, List valuesAtCurrentLevel, Expandable parentExpandable, int level) {
    }

    public IPivotDataModel getPivotDataModel() {
        return _pivotDataModel;
    }

    public boolean isRowHeader() {
        return _rowHeader;
    }

    /**
     * @return true when the key (or a key it is the beginning of) is among the header's keys.
     */
    boolean hasKey(CompoundKey key) {
        for (CompoundKey k : _keys) {
            if (k.getKeyCount() >= key.getKeyCount() && k.prefix(key.getKeyCount()).equals(key)) {
                return true;
            }
        }
        return false;
    }

    private static String keyOf(Expandable node) {
        return new DefaultValues((ExpandableValue) node).toCompoundKey().toString();
    }

    private void setExpanded(Expandable node, boolean expanded) {
        if (node != null && node.hasChildren()) {
            node.setExpanded(expanded);
            if (expanded) {
                _collapsed.remove(keyOf(node));
            }
            else {
                _collapsed.add(keyOf(node));
            }
        }
    }

    private void setLevelExpanded(List<? extends Expandable> nodes, int level, boolean expanded) {
        for (Expandable node : nodes) {
            if (level == 0) {
                setExpanded(node, expanded);
            }
            else {
                setLevelExpanded(node.getChildren(), level - 1, expanded);
            }
        }
    }

    private void update() {
        values();
        refresh();
        fireTableStructureChanged();
    }

    /**
     * Expands every value of a level: the column of the row header, the row of the column header.
     */
    public void expand(int level) {
        values();
        setLevelExpanded(_roots, level, true);
        update();
    }

    public void collapse(int level) {
        values();
        setLevelExpanded(_roots, level, false);
        update();
    }

    /**
     * Expands the value in the cell, showing its children.
     */
    public void expand(int row, int column) {
        setExpanded(getExpandableAt(row, column), true);
        update();
    }

    /**
     * Collapses the value in the cell, which then shows its total in place of its children.
     */
    public void collapse(int row, int column) {
        setExpanded(getExpandableAt(row, column), false);
        update();
    }

    private Expandable getExpandableAt(int row, int column) {
        Object value = getValueAt(row, column);
        return value instanceof DefaultExpandableValue ? (Expandable) value : null;
    }

    /**
     * @return the plain header values whose key is the given values, or null.
     */
    public Object findValues(Object[] values) {
        CompoundKey key = CompoundKey.newInstance(values);
        for (Values v : values()) {
            if (v.getClass() == DefaultValues.class && v.toCompoundKey().equals(key)) {
                return v;
            }
        }
        return null;
    }

    /**
     * @return the expansion state of every value with children, by key (the text of the value's
     * path from the top).
     */
    public Map getExpansionState() {
        Map<String, Boolean> state = new LinkedHashMap<>();
        values();
        addState(state, _roots);
        return state;
    }

    private void addState(Map<String, Boolean> state, List<? extends Expandable> nodes) {
        for (Expandable node : nodes) {
            if (node.hasChildren()) {
                state.put(keyOf(node), node.isExpanded());
                addState(state, node.getChildren());
            }
        }
    }

    /**
     * Collapses the values whose keys map to false and expands all others.
     */
    public void setExpansionState(Map state) {
        _collapsed.clear();
        for (Object key : state.keySet()) {
            if (Boolean.FALSE.equals(state.get(key))) {
                _collapsed.add((String) key);
            }
        }
        build();
        fireTableStructureChanged();
    }

    /**
     * @return the header values, the same list as getValuesList.
     */
    public List getHeaderKeys() {
        return values();
    }

    public List getValuesList() {
        return values();
    }

    public List getRowValues() {
        return values();
    }

    public Class getRowValueClass(int row) {
        return getValuesAt(row).getClass();
    }

    /**
     * @return the summary type of a subtotal row, else -1.
     */
    public int getSummaryType(int row) {
        Values v = getValuesAt(row);
        return v instanceof SummaryValues ? ((SummaryValues) v).getSummaryType() : -1;
    }

    /**
     * @return the column of a subtotal row's SummaryValue, else -1.
     */
    public int getSummaryColumn(int row) {
        Values v = getValuesAt(row);
        return v instanceof SummaryValues ? v.getCount() - 1 : -1;
    }

    private int getDataFieldCount() {
        return Math.max(1, _pivotDataModel.getDataFields().length);
    }

    /**
     * @param index a row of the row header, or a column of the column header.
     * @return the header values there.
     */
    public Values getValuesAt(int index) {
        return values().get(_rowHeader ? index : index / getDataFieldCount());
    }

    public int getRowCount() {
        if (_rowHeader) {
            return values().size();
        }
        return Math.max(1, headerFields.length + (_pivotDataModel.getDataFields().length > 1 ? 1 : 0));
    }

    public int getColumnCount() {
        return _rowHeader ? Math.max(1, headerFields.length) : values().size() * getDataFieldCount();
    }

    /**
     * @return the header Value in the cell (null past the values' count, a GrandTotalValue at the
     * first level of the grand total), or in the column header's data field row the PivotField.
     */
    public Object getValueAt(int row, int column) {
        if (_rowHeader || row < headerFields.length) {
            Values values = getValuesAt(_rowHeader ? row : column);
            int level = _rowHeader ? column : row;
            return values instanceof GrandTotalValues && level == 0 ? GRAND_TOTAL : values.getValueAt(level);
        }
        PivotField[] dataFields = _pivotDataModel.getDataFields();
        return dataFields.length == 0 ? null : dataFields[column % dataFields.length];
    }
}
