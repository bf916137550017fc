package com.jidesoft.pivot;

import com.jidesoft.converter.ConverterContext;
import com.jidesoft.filter.Filter;
import com.jidesoft.filter.NotFilter;
import com.jidesoft.grid.MultipleValuesFilter;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.List;
import java.util.Objects;

import javax.swing.Icon;

/**
 * One field of the pivot data (one column of the source table), with its place in the pivot
 * areas and its subtotal, summary, sort and filter settings. Every setter fires a property change
 * named after the property ("deselectedPossibleValues" for the filtered values, "sortBy" and
 * "sortByRow" for the sort keys).
 */
public class PivotField implements PivotConstants {
    /**
     * Control flag read by the aggregate popup actions; 0 is the working path.
     */
    static int C = 0;

    private final PropertyChangeSupport _support = new PropertyChangeSupport(this);
    private final String _name;
    private String _title;
    private String _customTitle;
    private String _description;
    private Icon _icon;
    private final Class<?> _type;
    private final int _modelIndex;
    private boolean _duplicated;
    private int _areaType = AREA_NOT_ASSIGNED;
    private int _areaIndex = -1;
    private boolean _filterable = true;
    private boolean _sortable = true;
    private boolean _expandable = true;
    private Filter _filter;
    private Object[] _selectedPossibleValues;
    private Object[] _filteredPossibleValues;
    private boolean _preferSelectedPossibleValues = true;
    private Object[] _possibleValues;
    private Filter[] _valueFilters;
    private PivotField _filterField;
    private Values _filterBaseValues;
    private List<RunningSummary> _runningSummaryList;
    private int _sortOrder = SORT_ASCENDING;
    private Values _sortByColumnKeys;
    private Values _sortByRowKeys;
    private int _sortByDataFieldModelIndex = -1;
    private int _sortBySummaryType = -1;
    private boolean _sortByAscending = true;
    private int _subtotalType = SUBTOTAL_AUTOMATIC;
    private int _subtotalSummaryType = -1;
    private int _subtotalTypeForRow = SUBTOTAL_AUTOMATIC;
    private int _subtotalTypeForColumn = SUBTOTAL_AUTOMATIC;
    private int[] _customSubtotals;
    private int[] _customSubtotalsForRow;
    private int[] _customSubtotalsForColumn;
    private boolean _separateSubtotalSettings;
    private int _summaryType = SUMMARY_SUM;
    private int _grandTotalSummaryType = -1;
    private int _preferredWidth;
    private boolean _hideOriginalData;

    /**
     * @param name       the field name.
     * @param title      the title shown for the field.
     * @param type       the type of the field's values.
     * @param modelIndex the index of the field in the data source.
     */
    public PivotField(String name, String title, Class<?> type, int modelIndex) {
        _name = name;
        _title = title;
        _type = type;
        _modelIndex = modelIndex;
    }

    /**
     * @return a copy that shares the name and model index and is marked duplicated, for a second
     * place in the data area.
     */
    PivotField duplicate() {
        PivotField f = new PivotField(_name, _title, _type, _modelIndex);
        f._duplicated = true;
        f._customTitle = _customTitle;
        f._description = _description;
        f._icon = _icon;
        f._summaryType = _summaryType;
        f._grandTotalSummaryType = _grandTotalSummaryType;
        return f;
    }

    /**
     * Re-reads the field's possible values, the distinct values of its column over all source
     * rows, so the filtered-out values stay selectable.
     *
     * @param dataSource  the data source.
     * @param fieldIndex  the index of the field in the model's fields array.
     * @param sortByValue true to sort the values, false to keep the order they first appear in.
     */
    void readPossibleValues(PivotDataSource dataSource, int fieldIndex, boolean sortByValue) {
        _possibleValues = dataSource.getPossibleValues(_modelIndex, false, sortByValue).toArray();
    }

    /**
     * @return the possible values read by the last calculation, or null before it.
     */
    public Object[] getPossibleValues() {
        return _possibleValues;
    }

    private void fire(String name, Object oldValue, Object newValue) {
        _support.firePropertyChange(name, oldValue, newValue);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        _support.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        _support.removePropertyChangeListener(listener);
    }

    public PropertyChangeListener[] getPropertyChangeListeners() {
        return _support.getPropertyChangeListeners();
    }

    public String getName() {
        return _name;
    }

    /**
     * @return the custom title when one is set, else the default title.
     */
    public String getTitle() {
        return _customTitle != null ? _customTitle : _title;
    }

    public void setTitle(String title) {
        String old = getTitle();
        _customTitle = title;
        fire("title", old, getTitle());
    }

    public String getCustomTitle() {
        return _customTitle;
    }

    public String getDescription() {
        return _description;
    }

    public void setDescription(String description) {
        String old = _description;
        _description = description;
        fire("description", old, description);
    }

    public Icon getIcon() {
        return _icon;
    }

    public void setIcon(Icon icon) {
        Icon old = _icon;
        _icon = icon;
        fire("icon", old, icon);
    }

    public Class<?> getType() {
        return _type;
    }

    /**
     * @return null: values convert by their type alone.
     */
    public ConverterContext getConverterContext() {
        return null;
    }

    public int getModelIndex() {
        return _modelIndex;
    }

    public boolean isDuplicated() {
        return _duplicated;
    }

    public int getAreaType() {
        return _areaType;
    }

    /**
     * @throws IllegalArgumentException for an unknown area code, or an area the field is not
     *                                  allowed in.
     */
    public void setAreaType(int areaType) {
        if (areaType < AREA_NOT_ASSIGNED || areaType > AREA_DATA || !isAllowedAsField(areaType)) {
            throw new IllegalArgumentException("Field " + _name + " is not allowed in area " + areaType);
        }
        int old = _areaType;
        _areaType = areaType;
        fire("areaType", old, areaType);
    }

    public int getAreaIndex() {
        return _areaIndex;
    }

    public void setAreaIndex(int areaIndex) {
        int old = _areaIndex;
        _areaIndex = areaIndex;
        fire("areaIndex", old, areaIndex);
    }

    /**
     * A duplicated field only stands in the data area (or nowhere); other fields go anywhere.
     */
    public boolean isAllowedAsField(int areaType) {
        return !_duplicated || areaType == AREA_DATA || areaType == AREA_NOT_ASSIGNED;
    }

    public boolean isFilterable() {
        return _filterable;
    }

    public void setFilterable(boolean filterable) {
        boolean old = _filterable;
        _filterable = filterable;
        fire("filterable", old, filterable);
    }

    public boolean isSortable() {
        return _sortable;
    }

    public void setSortable(boolean sortable) {
        boolean old = _sortable;
        _sortable = sortable;
        fire("sortable", old, sortable);
    }

    public boolean isExpandable() {
        return _expandable;
    }

    public void setExpandable(boolean expandable) {
        boolean old = _expandable;
        _expandable = expandable;
        fire("expandable", old, expandable);
    }

    /**
     * @return true: a custom filter may be set on any field.
     */
    public boolean isCustomFilterAllowed() {
        return true;
    }

    /**
     * @return true: null is a value like any other.
     */
    public boolean isNullValueAllowed() {
        return true;
    }

    public Filter getFilter() {
        return _filter;
    }

    /**
     * @param filter a filter whose isValueFiltered(value) removes the source rows holding the
     *               value.
     */
    public void setFilter(Filter filter) {
        Filter old = _filter;
        _filter = filter;
        fire("filter", old, filter);
    }

    /**
     * @return the filter, else the selected or the filtered values as a filter, else null.
     */
    public Filter getActualFilter() {
        if (_filter != null) {
            return _filter;
        }
        if (_selectedPossibleValues != null && (_preferSelectedPossibleValues || _filteredPossibleValues == null)) {
            return new MultipleValuesFilter(_selectedPossibleValues);
        }
        return _filteredPossibleValues == null ? null : new NotFilter(new MultipleValuesFilter(_filteredPossibleValues));
    }

    public Object[] getSelectedPossibleValues() {
        return _selectedPossibleValues;
    }

    /**
     * @param values the only values whose rows are kept, or null for no such filter.
     */
    public void setSelectedPossibleValues(Object[] values) {
        Object[] old = _selectedPossibleValues;
        _selectedPossibleValues = values;
        fire("selectedPossibleValues", old, values);
    }

    public Object[] getFilteredPossibleValues() {
        return _filteredPossibleValues;
    }

    /**
     * @param values the values whose rows are removed, or null for no such filter.
     */
    public void setFilteredPossibleValues(Object[] values) {
        Object[] old = _filteredPossibleValues;
        _filteredPossibleValues = values;
        fire("deselectedPossibleValues", old, values);
    }

    public boolean isPreferSelectedPossibleValues() {
        return _preferSelectedPossibleValues;
    }

    public void setPreferSelectedPossibleValues(boolean prefer) {
        boolean old = _preferSelectedPossibleValues;
        _preferSelectedPossibleValues = prefer;
        fire("preferSelectedPossibleValues", old, prefer);
    }

    public Filter[] getValueFilters() {
        return _valueFilters;
    }

    public void setValueFilters(Filter[] valueFilters) {
        Filter[] old = _valueFilters;
        _valueFilters = valueFilters;
        fire("valueFilters", old, valueFilters);
    }

    public PivotField getFilterField() {
        return _filterField;
    }

    public void setFilterField(PivotField filterField) {
        PivotField old = _filterField;
        _filterField = filterField;
        fire("filterField", old, filterField);
    }

    public Values getFilterBaseValues() {
        return _filterBaseValues;
    }

    public void setFilterBaseValues(Values values) {
        Values old = _filterBaseValues;
        _filterBaseValues = values;
        fire("filterBaseValues", old, values);
    }

    public List getRunningSummaryList() {
        return _runningSummaryList;
    }

    public void setRunningSummaryList(List<RunningSummary> list) {
        List old = _runningSummaryList;
        _runningSummaryList = list;
        fire("runningSummaryList", old, list);
    }

    /**
     * @return 0 for no sorting, 1 ascending, -1 descending.
     */
    public int getSortOrder() {
        return _sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        int old = _sortOrder;
        _sortOrder = sortOrder;
        fire("sortOrder", old, sortOrder);
    }

    public boolean isAscending() {
        return _sortOrder != SORT_DESCENDING;
    }

    public void setAscending(boolean ascending) {
        boolean old = isAscending();
        setSortOrder(ascending ? SORT_ASCENDING : SORT_DESCENDING);
        fire("ascending", old, ascending);
    }

    public Values getSortByColumnKeys() {
        return _sortByColumnKeys;
    }

    /**
     * @param keys the column whose data orders this (row) field's values, or null.
     */
    public void setSortByColumnKeys(Values keys) {
        Values old = _sortByColumnKeys;
        _sortByColumnKeys = keys;
        fire("sortBy", old, keys);
    }

    public Values getSortByRowKeys() {
        return _sortByRowKeys;
    }

    /**
     * @param keys the row whose data orders this (column) field's values, or null.
     */
    public void setSortByRowKeys(Values keys) {
        Values old = _sortByRowKeys;
        _sortByRowKeys = keys;
        fire("sortByRow", old, keys);
    }

    public int getSortByDataFieldModelIndex() {
        return _sortByDataFieldModelIndex;
    }

    public void setSortByDataFieldModelIndex(int index) {
        int old = _sortByDataFieldModelIndex;
        _sortByDataFieldModelIndex = index;
        fire("sortByDataFieldModelIndex", old, index);
    }

    public int getSortBySummaryType() {
        return _sortBySummaryType;
    }

    public void setSortBySummaryType(int type) {
        int old = _sortBySummaryType;
        _sortBySummaryType = type;
        fire("sortBySummaryType", old, type);
    }

    public boolean isSortByAscending() {
        return _sortByAscending;
    }

    public void setSortByAscending(boolean ascending) {
        boolean old = _sortByAscending;
        _sortByAscending = ascending;
        fire("sortByAscending", old, ascending);
    }

    /**
     * @return 0 none, 1 automatic, 2 custom.
     */
    public int getSubtotalType() {
        return _subtotalType;
    }

    public void setSubtotalType(int type) {
        int old = _subtotalType;
        _subtotalType = type;
        fire("subtotalType", old, type);
    }

    /**
     * @return the summary type of the automatic subtotal, -1 for each data field's own.
     */
    public int getSubtotalSummaryType() {
        return _subtotalSummaryType;
    }

    public void setSubtotalSummaryType(int type) {
        int old = _subtotalSummaryType;
        _subtotalSummaryType = type;
        fire("subtotalSummaryType", old, type);
    }

    public int getSubtotalTypeForRow() {
        return _subtotalTypeForRow;
    }

    public void setSubtotalTypeForRow(int type) {
        int old = _subtotalTypeForRow;
        _subtotalTypeForRow = type;
        fire("subtotalTypeForRow", old, type);
    }

    public int getSubtotalTypeForColumn() {
        return _subtotalTypeForColumn;
    }

    public void setSubtotalTypeForColumn(int type) {
        int old = _subtotalTypeForColumn;
        _subtotalTypeForColumn = type;
        fire("subtotalTypeForColumn", old, type);
    }

    public int[] getCustomSubtotals() {
        return _customSubtotals;
    }

    /**
     * @param types the summary types of the custom subtotals, one subtotal each.
     */
    public void setCustomSubtotals(int[] types) {
        int[] old = _customSubtotals;
        _customSubtotals = types;
        fire("customSubtotals", old, types);
    }

    public int[] getCustomSubtotalsForRow() {
        return _customSubtotalsForRow;
    }

    public void setCustomSubtotalsForRow(int[] types) {
        int[] old = _customSubtotalsForRow;
        _customSubtotalsForRow = types;
        fire("customSubtotalsForRow", old, types);
    }

    public int[] getCustomSubtotalsForColumn() {
        return _customSubtotalsForColumn;
    }

    public void setCustomSubtotalsForColumn(int[] types) {
        int[] old = _customSubtotalsForColumn;
        _customSubtotalsForColumn = types;
        fire("customSubtotalsForColumn", old, types);
    }

    /**
     * @return true when the ForRow/ForColumn subtotal settings apply in place of the shared ones.
     */
    public boolean isSeparateSubtotalSettings() {
        return _separateSubtotalSettings;
    }

    public void setSeparateSubtotalSettings(boolean separate) {
        boolean old = _separateSubtotalSettings;
        _separateSubtotalSettings = separate;
        fire("separateSubtotalSettings", old, separate);
    }

    /**
     * @return the subtotal type that applies in the row (or column) header.
     */
    int getSubtotalType(boolean row) {
        return !_separateSubtotalSettings ? _subtotalType : row ? _subtotalTypeForRow : _subtotalTypeForColumn;
    }

    int[] getCustomSubtotals(boolean row) {
        return !_separateSubtotalSettings ? _customSubtotals : row ? _customSubtotalsForRow : _customSubtotalsForColumn;
    }

    public int getSummaryType() {
        return _summaryType;
    }

    public void setSummaryType(int type) {
        int old = _summaryType;
        _summaryType = type;
        fire("summaryType", old, type);
    }

    /**
     * @return the summary type of grand totals, -1 for the field's summary type.
     */
    public int getGrandTotalSummaryType() {
        return _grandTotalSummaryType;
    }

    public void setGrandTotalSummaryType(int type) {
        int old = _grandTotalSummaryType;
        _grandTotalSummaryType = type;
        fire("grandTotalSummaryType", old, type);
    }

    public int getPreferredWidth() {
        return _preferredWidth;
    }

    public void setPreferredWidth(int width) {
        int old = _preferredWidth;
        _preferredWidth = width;
        fire("preferredWidth", old, width);
    }

    /**
     * @return true when only the running summaries of this data field are shown.
     */
    public boolean isHideOriginalData() {
        return _hideOriginalData;
    }

    public void setHideOriginalData(boolean hide) {
        boolean old = _hideOriginalData;
        _hideOriginalData = hide;
        fire("hideOriginalData", old, hide);
    }

    @Override
    public String toString() {
        return Objects.toString(getTitle(), _name);
    }
}
