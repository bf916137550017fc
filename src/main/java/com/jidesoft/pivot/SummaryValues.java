/*
 * Represents the key values of a summary row in a pivot table, plus its summary type, which takes
 * part in equals and hashCode. toCompoundKey drops a redundant second-last value when the last
 * SummaryValue wraps the same object as that value.
 */
package com.jidesoft.pivot;

import java.util.List;

public class SummaryValues extends DefaultValues {
    /**
     * Stays -1 unless the two-argument constructor or setSummaryType sets it.
     */
    private int summaryType = -1;

    public SummaryValues(List<Value> values) {
        super(values);
    }

    public SummaryValues(Value[] values) {
        super(values);
    }

    public SummaryValues(ExpandableValue value) {
        super(value);
    }

    public SummaryValues(ExpandableValue value, int summaryType) {
        super(value);
        this.summaryType = summaryType;
    }

    public int getSummaryType() {
        return summaryType;
    }

    public void setSummaryType(int summaryType) {
        this.summaryType = summaryType;
    }

    @Override
    public CompoundKey toCompoundKey() {
        int count = getCount();
        // With fewer than two values there is no pair to check, so the inherited key is used.
        if (count > 1) {
            Value lastValue = getValueAt(count - 1);
            Value secondLastValue = getValueAt(count - 2);
            if (lastValue instanceof SummaryValue && secondLastValue instanceof ValueWrapper
                    && ((SummaryValue) lastValue).getRawValue() == ((ValueWrapper) secondLastValue).getOriginal()) {
                // Example: for four values [a, b, w, s], where s wraps w's original, the key is
                // built from a, b and s's value, leaving out w.
                Object[] objects = new Object[count - 1];
                for (int i = 0; i < objects.length - 1; i++) {
                    Object valueAt = getValueAt(i).getValue();
                    // A SummaryValue found inside an earlier value is unwrapped once more, so the
                    // key holds the plain object.
                    if (valueAt instanceof SummaryValue) {
                        objects[i] = ((SummaryValue) valueAt).getValue();
                    }
                    else {
                        objects[i] = valueAt;
                    }
                }
                objects[objects.length - 1] = lastValue.getValue();
                return CompoundKey.newInstance(objects);
            }
        }
        return super.toCompoundKey();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        if (o == null || getClass() != o.getClass())
            return false;

        if (!super.equals(o))
            return false;

        SummaryValues that = (SummaryValues) o;
        return summaryType == that.summaryType;
    }

    @Override
    public int hashCode() {
        // Combines the inherited hash with the type, which matches equals comparing both.
        int result = super.hashCode();
        result = 29 * result + summaryType;
        return result;
    }

    @Override
    public String toString() {
        return "[SummaryValues] type: " + summaryType;
    }

    SummaryValues withoutSecondLastValue() {
        // Requires at least two values; with one, the array is empty and the write to index -1
        // throws. The copy is built from the values alone, so its summary type is -1.
        Value[] values = new Value[getCount() - 1];
        for (int i = 0; i < values.length - 1; i++) {
            values[i] = getValueAt(i);
        }
        values[values.length - 1] = getValueAt(getCount() - 1);
        return new SummaryValues(values);
    }
}
