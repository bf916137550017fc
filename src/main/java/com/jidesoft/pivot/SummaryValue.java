/*
 * Holds a summary cell value together with its summary type, and unwraps one level of Value when
 * read.
 */
package com.jidesoft.pivot;

import com.jidesoft.grid.DefaultExpandable;

public class SummaryValue extends DefaultExpandable implements ExpandableValue {
    private Object value;
    /**
     * Keeps -1 when the one-argument constructor is used.
     */
    private int summaryType = -1;

    public SummaryValue(Object value, int summaryType) {
        this.value = value;
        this.summaryType = summaryType;
    }

    public SummaryValue(Object value) {
        setValue(value);
    }

    /**
     * Returns the stored object without unwrapping; SummaryValues compares it by identity with a
     * wrapper's original.
     */
    Object getRawValue() {
        return value;
    }

    @Override
    public Object getValue() {
        // Only one level is unwrapped: a Value nested inside a Value comes back still wrapped.
        return (value instanceof Value) ? ((Value) value).getValue() : value;
    }

    @Override
    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SummaryValue that = (SummaryValue) o;
        // Equality and the hash both use the raw stored value plus the type, so they agree with
        // each other.
        if (summaryType != that.summaryType)
            return false;

        if (value != null) {
            return value.equals(that.value);
        }
        if (that.value != null) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int result;
        result = value == null ? 0 : value.hashCode();
        result = 31 * result + summaryType;
        return result;
    }

    @Override
    public String toString() {
        return "" + getValue();
    }

    public int getSummaryType() {
        return summaryType;
    }

    public void setSummaryType(int type) {
        summaryType = type;
    }
}
