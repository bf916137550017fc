/*
 * Hides the original-data rows or columns of data fields that have running summaries and are set
 * to hide their original data, and inserts running-summary entries into the header. After the base
 * class builds the header rows, createRows passes them to updateHiddenValues. That method resets
 * the pivot data model's hidden rows or hidden columns for this header's axis and registers the
 * entries to hide with addHiddenRow or addHiddenColumn. It also records them per data field in
 * hiddenValuesByField. setRows discards that map, and updateHiddenValues rebuilds it.
 * insertRunningSummaryValues adds a RunningSummaryValue after each matching parent for every
 * running summary based on the header field at the current level.
 */
package com.jidesoft.pivot;

import com.jidesoft.grid.Expandable;
import com.jidesoft.swing.JideSwingUtilities;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Extended HeaderTableModel which support running summary. The only difference is that it will hide the values that is
 * marked as hide DataField before returning the values to the caller.
 */
public class CalculatedHeaderTableModel extends HeaderTableModel {
    private static final long serialVersionUID = -312002961255209188L;
    /**
     * For each data field, the header Values this model asked the pivot data model to hide. It is
     * nulled by setRows and recreated in updateHiddenValues.
     */
    private Map<PivotField, Set<Values>> hiddenValuesByField = new HashMap<>();

    /**
     * Returns the live map rather than a copy. It is null after setRows until updateHiddenValues
     * runs again.
     */
    Map<PivotField, Set<Values>> getHiddenValuesByField() {
        return hiddenValuesByField;
    }

    /**
     * Creates a CalculatedHeaderTableModel.
     *
     * @param pivotDataModel    the pivot data model.
     * @param rows              the row values.
     * @param isHeaderTableOnly the flag passed on to HeaderTableModel.
     */
    public CalculatedHeaderTableModel(IPivotDataModel pivotDataModel, CompoundKey[] rows, boolean isHeaderTableOnly) {
        super(pivotDataModel, rows, isHeaderTableOnly);
    }

    @Override
    protected void setRows(CompoundKey[] rows) {
        // Clearing before dropping the map leaves any reference obtained earlier from
        // getHiddenValuesByField empty, not stale.
        if (hiddenValuesByField != null) {
            hiddenValuesByField.clear();
            hiddenValuesByField = null;
        }

        super.setRows(rows);
    }

    /**
     * Override the method to after the grid is populated to hide the running summary of value field if user chooses to
     * hide the value field.
     *
     * @param list the list passed on to the super method.
     * @return the created list of Values in the header of the table.
     * @see #setRows(CompoundKey[])
     */
    @Override
    List<Values> createRows(List list) {
        // Hidden entries are worked out on the finished row list, so every summary and leaf entry
        // already exists when visibility is decided.
        List<Values> values = super.createRows(list);
        updateHiddenValues(values);
        return values;
    }

    /**
     * Works in two passes. The first pass hides the original leaf entries of data fields that hide
     * their original data. The second pass, with several data fields, hides each running-summary
     * entry from the data fields that do not own it.
     */
    private void updateHiddenValues(List<Values> rows) {
        PivotField[] valueFields = getPivotDataModel().getDataFields();

        // setRows may have discarded the map
        if (hiddenValuesByField == null) {
            hiddenValuesByField = new HashMap<>();
        }
        // Resetting both the map and the model's hidden set for this axis makes each call start
        // from scratch, so entries no longer meant to be hidden become visible again.
        hiddenValuesByField.clear();

        // Only the axis of this header is reset; hidden entries on the other axis are left
        // untouched.
        if (isRowHeader()) {
            getPivotDataModel().clearHiddenRows();
        } else {
            getPivotDataModel().clearHiddenColumns();
        }

        for (PivotField field : valueFields) {
            List runningSummaryList = field.getRunningSummaryList();
            if (runningSummaryList != null && runningSummaryList.size() > 0) {
                if (field.isHideOriginalData()) {
                    Set<Values> hiddenRunningSummaryValues = new HashSet<>();
                    hiddenValuesByField.put(field, hiddenRunningSummaryValues);

                    // A summary based on a row field hides original entries only in the row
                    // header, and a column-based one only in the column header.
                    boolean hasRowBasedSummary = false;
                    boolean hasColumnBasedSummary = false;
                    for (Object obj : runningSummaryList) {
                        RunningSummary summary = (RunningSummary) obj;
                        PivotField baseOnField = summary.getBaseOnField();
                        int axis = baseOnField.getAreaType();
                        if (axis == PivotConstants.AREA_ROW) {
                            hasRowBasedSummary = true;
                        }
                        if (axis == PivotConstants.AREA_COLUMN) {
                            hasColumnBasedSummary = true;
                        }
                    }

                    for (Values value : rows) {
                        boolean isRowHeader = isRowHeader();
                        if (isRowHeader && hasRowBasedSummary) {
                            // Only plain leaf entries are hidden. Summary, grand-total,
                            // running-summary and dummy entries are skipped, as is any entry whose
                            // count differs from headerFields.length. For example, with two row
                            // fields, a subtotal entry of count 1 stays visible.
                            if (value instanceof SummaryValues
                                    || value instanceof GrandTotalValues
                                    || value instanceof RunningSummaryValues
                                    || value instanceof DummyValues
                                    || value.getCount() != headerFields.length) {
                                continue;
                            }

                            // Only entries still visible for this field are hidden, so the set
                            // records exactly what this pass hid.
                            boolean rowVisible = getPivotDataModel().isRowVisible(value, field);

                            if (rowVisible) {
                                getPivotDataModel().addHiddenRow(value, field);
                                hiddenRunningSummaryValues.add(value);
                            }
                        } else if (!isRowHeader && hasColumnBasedSummary) {
                            if (value instanceof SummaryValues
                                    || value instanceof GrandTotalValues
                                    || value instanceof RunningSummaryValues
                                    || value instanceof DummyValues
                                    || value.getCount() != headerFields.length) {
                                continue;
                            }

                            boolean columnVisible = getPivotDataModel().isColumnVisible(value, field);
                            if (columnVisible) {
                                getPivotDataModel().addHiddenColumn(value, field);
                                hiddenRunningSummaryValues.add(value);
                            }
                        }
                    }
                }
            }
        }

        // A running-summary entry belongs to one data field, so it is hidden for every other
        // field. For example, with data fields A and B where A owns running summary R, the R entry
        // is hidden for B and kept for A. Fields that own it, or for which it is already hidden,
        // are skipped.
        if (valueFields.length > 1) {
            for (Values value : rows) {
                if (value instanceof RunningSummaryValues) {
                    for (PivotField field : valueFields) {
                        List runningSummaryList = field.getRunningSummaryList();
                        if (isRowHeader()) {
                            if (runningSummaryList != null &&
                                    runningSummaryList.indexOf(((RunningSummaryValues) value).getRunningSummary()) >= 0
                                    || !getPivotDataModel().isRowVisible(value, field)) {
                                continue;
                            }
                            getPivotDataModel().addHiddenRow(value, field);
                            // The set is created on demand because the first pass creates sets
                            // only for fields that hide their original data.
                            Set<Values> hiddenRunningSummaryValues = hiddenValuesByField.get(field);
                            if (hiddenRunningSummaryValues == null) {
                                hiddenRunningSummaryValues = new HashSet<>();
                                hiddenValuesByField.put(field, hiddenRunningSummaryValues);
                            }
                            hiddenRunningSummaryValues.add(value);
                        } else {
                            if (runningSummaryList != null &&
                                    runningSummaryList.indexOf(((RunningSummaryValues) value).getRunningSummary()) >= 0
                                    || !getPivotDataModel().isColumnVisible(value, field)) {
                                continue;
                            }
                            getPivotDataModel().addHiddenColumn(value, field);
                            Set<Values> hiddenRunningSummaryValues = hiddenValuesByField.get(field);
                            if (hiddenRunningSummaryValues == null) {
                                hiddenRunningSummaryValues = new HashSet<>();
                                hiddenValuesByField.put(field, hiddenRunningSummaryValues);
                            }
                            hiddenRunningSummaryValues.add(value);
                        }
                    }
                }
            }
        }
    }

    /**
     * Lets the base class insert first. Then, for each running summary whose base-on field is the
     * header field at this level, it inserts a RunningSummaryValue for every value at the level,
     * placed after that value's wrapper in parentValues.
     */
    @Override
    void insertRunningSummaryValues(List parentValues, List valuesAtCurrentLevel, Expandable parentExpandable,
                                    int level) {
        super.insertRunningSummaryValues(parentValues, valuesAtCurrentLevel, parentExpandable, level);
        // Nothing is added for an empty level or for levels whose entries are not Expandable.
        if (valuesAtCurrentLevel.size() <= 0) {
            return;
        }
        Object value = valuesAtCurrentLevel.get(0);
        if (!(value instanceof Expandable)) {
            return;
        }

        PivotField[] valueFields = getPivotDataModel().getDataFields();
        // A level past the last header field has no field that a summary could be based on.
        if (level >= headerFields.length) {
            return;
        }
        PivotField rowField = headerFields[level];
        for (PivotField valueField : valueFields) {
            List runningSummaryList = valueField.getRunningSummaryList();
            if (runningSummaryList != null && runningSummaryList.size() > 0) {
                for (Object runningSummaryObj : runningSummaryList) {
                    RunningSummary runningSummary = (RunningSummary) runningSummaryObj;
                    // The base-on field is matched by identity, not equals.
                    if (runningSummary.getBaseOnField() != rowField) {
                        continue;
                    }
                    for (Object parentValue : valuesAtCurrentLevel) {
                        RunningSummaryValue runningSummaryValue = new RunningSummaryValue(parentValue, runningSummary);
                        Object parentInnerValue = null;
                        if (parentValue instanceof DefaultExpandableValue) {
                            parentInnerValue = ((DefaultExpandableValue) parentValue).getValue();
                        }

                        // Finds the first ValueWrapper whose value equals the parent's inner
                        // value. Parents that are not DefaultExpandableValue are compared against
                        // null.
                        int index = 0;
                        for (index = 0; index < parentValues.size(); index++) {
                            Object v = parentValues.get(index);
                            if (v instanceof ValueWrapper && JideSwingUtilities.equals(((ValueWrapper) v).getValue(), parentInnerValue)) {
                                break;
                            }
                        }
                        // Steps past the matched wrapper so the new entry follows it.
                        index++;

                        // skip the running summary values already inserted after the parent
                        while (index < parentValues.size()) {
                            Object v = parentValues.get(index);
                            if (v instanceof RunningSummaryValue) {
                                index++;
                            } else {
                                break;
                            }
                        }
                        // Placing the new entry after earlier running-summary entries keeps them
                        // in list order. For example, summaries R1 and R2 under parent P yield P,
                        // R1, R2.
                        parentValues.add(index, runningSummaryValue);

                        // The new entry hangs under the same expandable parent as the level it
                        // summarizes.
                        runningSummaryValue.setParent(parentExpandable);
                    }
                }
            }
        }
    }
}
