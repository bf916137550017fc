package com.jidesoft.pivot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * The header Values of a running summary entry: the values of its ancestors followed by a
 * RunningSummaryValue.
 */
public class RunningSummaryValues extends DefaultValues {
    public RunningSummaryValues(RunningSummaryValue value) {
        super(value);
    }

    public RunningSummary getRunningSummary() {
        return ((RunningSummaryValue) getValueAt(getCount() - 1)).getRunningSummary();
    }

    public int getRunningType() {
        return getRunningSummary().getRunningType();
    }

    /**
     * Computes the running value of a data cell whose row or column values are this: the running
     * total of the field along the base field, or its difference from the compare-to target.
     */
    Object calculate(PivotDataModel model, Values rowValues, Values columnValues, PivotField dataField) {
        RunningSummary summary = getRunningSummary();
        List list = dataField.getRunningSummaryList();
        if (list == null || !list.contains(summary)) {
            return null;
        }
        boolean row = rowValues == this;
        HeaderTableModel header = row ? model.getRowHeaderTableModel() : model.getColumnHeaderTableModel();
        Values other = row ? columnValues : rowValues;

        // The running entries of this summary at this level that share this entry's values down to
        // the range-in field, in header order; the default range field is in no header, so all.
        int range = Arrays.asList(header.headerFields).indexOf(summary.getRangeInField());
        List<Values> group = new ArrayList<>();
        int index = -1;
        for (Object o : header.getValuesList()) {
            if (o instanceof RunningSummaryValues && ((RunningSummaryValues) o).getRunningSummary() == summary
                    && ((Values) o).getCount() == getCount() && sameRange((Values) o, range)) {
                if (o.equals(this)) {
                    index = group.size();
                }
                group.add(((RunningSummaryValues) o).getOriginalValues());
            }
        }
        if (index < 0) {
            return null;
        }
        if (summary.getRunningType() == RunningSummary.RUNNING_TOTAL) {
            Number total = null;
            for (int i = 0; i <= index; i++) {
                Object data = getDataAt(model, group.get(i), other, row, dataField);
                if (data instanceof Number) {
                    total = total == null ? (Number) data : add(total, (Number) data, 1);
                }
            }
            return total;
        }

        Object compareTo = summary.getCompareTo();
        Values target;
        if (compareTo instanceof RunningSummary.ValuesAndAxis) {
            target = ((RunningSummary.ValuesAndAxis) compareTo).getValues();
        } else {
            int i = compareTo == PivotConstants.COMPARE_TO_NEXT ? index + 1 : index - 1;
            target = i >= 0 && i < group.size() ? group.get(i) : null;
        }
        Object data = getDataAt(model, group.get(index), other, row, dataField);
        Object base = target == null ? null : getDataAt(model, target, other, row, dataField);
        return data instanceof Number && base instanceof Number ? add((Number) data, (Number) base, -1) : null;
    }

    /**
     * @return true if the values before the base field, down to the range-in field, equal this's.
     */
    private boolean sameRange(Values values, int range) {
        for (int i = 0; i <= range && i < getCount() - 1; i++) {
            if (!Objects.equals(values.getValueAt(i).getValue(), getValueAt(i).getValue())) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the plain header values this entry follows: this's values with the last replaced
     * by the base field value.
     */
    Values getOriginalValues() {
        Value[] values = new Value[getCount()];
        for (int i = 0; i < values.length - 1; i++) {
            values[i] = getValueAt(i);
        }
        Object parent = ((RunningSummaryValue) getValueAt(getCount() - 1)).getParentValue();
        values[values.length - 1] = parent instanceof Value ? (Value) parent : new DefaultExpandableValue(parent);
        return new DefaultValues(values);
    }

    private static Object getDataAt(PivotDataModel model, Values values, Values other, boolean row, PivotField dataField) {
        return row ? model.getDataAt(values, other, dataField) : model.getDataAt(other, values, dataField);
    }

    private static Number add(Number a, Number b, int sign) {
        if (PivotDataModel.isIntegral(a) && PivotDataModel.isIntegral(b)) {
            long sum = a.longValue() + sign * b.longValue();
            return a instanceof Integer && b instanceof Integer && sum == (int) sum ? (Number) (int) sum : (Number) sum;
        }
        return a.doubleValue() + sign * b.doubleValue();
    }
}
