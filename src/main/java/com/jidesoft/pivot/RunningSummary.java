package com.jidesoft.pivot;

/**
 * A running summary of a data field along one header field (the base-on field): either a running
 * total restarted at each value of the range-in field, or the difference from a compare-to target.
 */
public class RunningSummary {
    /**
     * Running type: the total of the data field accumulated along the base-on field.
     */
    public static final int RUNNING_TOTAL = 0;
    /**
     * Running type: the difference from the compare-to target.
     */
    public static final int DIFFERENCE_FROM = 1;

    /**
     * The directions a difference can compare to: FIRST is the previous value, SECOND the next.
     */
    public enum CompareToType {
        FIRST, SECOND
    }

    /**
     * A header Values chosen as the compare-to target, with the axis it belongs to.
     */
    public static class ValuesAndAxis {
        private final Values _values;
        private final boolean _columnField;

        public ValuesAndAxis(Values values, boolean columnField) {
            _values = values;
            _columnField = columnField;
        }

        public Values getValues() {
            return _values;
        }

        /**
         * @return true if the values belong to the column fields, false for the row fields.
         */
        public boolean isColumnField() {
            return _columnField;
        }
    }

    /**
     * The range-in field meaning "no range": the running total never restarts. Its name is empty,
     * so a saved layout names no field and loads back to INSTANCE.
     */
    public static class DefaultRangeField extends PivotField {
        public static final DefaultRangeField INSTANCE = new DefaultRangeField();

        private DefaultRangeField() {
            super("", "", Object.class, -1); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    private int _runningType = RUNNING_TOTAL;
    private PivotField _baseOnField;
    private PivotField _rangeInField = DefaultRangeField.INSTANCE;
    private Object _compareTo = PivotConstants.COMPARE_TO_PREVIOUS;

    public int getRunningType() {
        return _runningType;
    }

    public void setRunningType(int runningType) {
        _runningType = runningType;
    }

    public PivotField getBaseOnField() {
        return _baseOnField;
    }

    public void setBaseOnField(PivotField baseOnField) {
        _baseOnField = baseOnField;
    }

    public PivotField getRangeInField() {
        return _rangeInField;
    }

    public void setRangeInField(PivotField rangeInField) {
        _rangeInField = rangeInField;
    }

    /**
     * @return PivotConstants.COMPARE_TO_PREVIOUS, COMPARE_TO_NEXT or a ValuesAndAxis.
     */
    public Object getCompareTo() {
        return _compareTo;
    }

    public void setCompareTo(Object compareTo) {
        _compareTo = compareTo;
    }
}
