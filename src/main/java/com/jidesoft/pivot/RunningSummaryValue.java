package com.jidesoft.pivot;

import com.jidesoft.grid.DefaultExpandable;

import java.text.MessageFormat;
import java.util.Objects;

/**
 * The header entry placed after a value of a running summary's base field. Its value is that of
 * the header value it follows.
 */
public class RunningSummaryValue extends DefaultExpandable implements ExpandableValue {
    private Object _parentValue;
    private final RunningSummary _runningSummary;

    /**
     * @param parentValue    the header value (usually a Value) this entry follows.
     * @param runningSummary the running summary it shows.
     */
    public RunningSummaryValue(Object parentValue, RunningSummary runningSummary) {
        _parentValue = parentValue;
        _runningSummary = runningSummary;
    }

    public RunningSummary getRunningSummary() {
        return _runningSummary;
    }

    /**
     * @return the header value this entry follows.
     */
    Object getParentValue() {
        return _parentValue;
    }

    @Override
    public Object getValue() {
        return _parentValue instanceof Value ? ((Value) _parentValue).getValue() : _parentValue;
    }

    @Override
    public void setValue(Object value) {
        _parentValue = value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RunningSummaryValue && ((RunningSummaryValue) o)._runningSummary == _runningSummary
                && Objects.equals(((RunningSummaryValue) o).getValue(), getValue());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getValue()) * 31 + System.identityHashCode(_runningSummary);
    }

    /**
     * @return the header text: the value it follows, labelled with the running type.
     */
    @Override
    public String toString() {
        String key = _runningSummary.getRunningType() == RunningSummary.DIFFERENCE_FROM ? "RunningSummary.difference" : "RunningSummary.runningTotal"; //$NON-NLS-1$ //$NON-NLS-2$
        return MessageFormat.format(PivotResources.resourceBundle.getString(key), getValue());
    }
}
