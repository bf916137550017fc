package com.jidesoft.pivot;

import com.jidesoft.comparator.ObjectComparatorManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Default implementation of Values.
 */
public class DefaultValues implements Values, Comparable {
    /**
     * Starts non-null so the array constructors can leave it empty on null input, and getCount
     * then returns 0.
     */
    private List<Value> _values = new ArrayList<Value>();

    /**
     * Constructor
     *
     * @param values the values. If null, the values list stays empty.
     */
    public DefaultValues(Value[] values) {
        if (values != null) {
            _values = new ArrayList<Value>(values.length);
            _values.addAll(Arrays.asList(values));
        }
    }

    /**
     * Constructor.
     *
     * @param values the list used as the values list.
     */
    public DefaultValues(List<Value> values) {
        // The given list is kept, not copied, so later changes to it show up here.
        _values = values;
    }


    /**
     * Creates a new DefaultValues from a Object array. It will wrap each object in the array into DefaultExpandableValue and put
     * it into the values list.
     *
     * @param values the objects to wrap.
     */
    public DefaultValues(Object[] values) {
        if (values != null) {
            _values = new ArrayList<Value>(values.length);
            for (Object value : values) {
                // Each element, null included, gets its own wrapper, so the count always equals
                // the array length.
                ExpandableValue expandableValue = new DefaultExpandableValue(value);
                _values.add(expandableValue);
            }
        }
    }

    /**
     * Constructor. The values list holds the value and all its ancestors, the root first.
     *
     * @param value the innermost value.
     */
    public DefaultValues(ExpandableValue value) {
        if (value == null) {
            return;
        }

        // Inserting at index 0 at every step puts the root first. For a chain root, a, b given b,
        // the list ends as [root, a, b]. Every parent is cast, so it must be an ExpandableValue.
        _values.add(0, value);
        while (true) {
            if (value.getParent() == null) {
                break;
            } else {
                value = (ExpandableValue) value.getParent();
                _values.add(0, value);
            }
        }
    }

    /**
     * Gets the Value object at a particular index.
     *
     * @param index index.
     * @return the Value object. If index is out of boundary, return null.
     */
    public Value getValueAt(int index) {
        // Out-of-range indexes give null instead of throwing.
        if (index < 0) {
            return null;
        }
        else if (index < _values.size()) {
            return _values.get(index);
        }
        else {
            return null;
        }
    }

    /**
     * Gets the number of values in this <code>Values</code>.
     *
     * @return the number of values in this <code>Values</code>.
     */
    public int getCount() {
        return _values.size();
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final DefaultValues that = (DefaultValues) o;

        // Equality and hash both follow the list contents in order, so equal instances hash alike.
        if (_values != null ? !_values.equals(that._values) : that._values != null) return false;

        return true;
    }

    public int hashCode() {
        return (_values != null ? _values.hashCode() : 0);
    }

    public CompoundKey toCompoundKey() {
        Object[] objects = new Object[_values.size()];
        for (int i = 0; i < objects.length; i++) {
            Value value = _values.get(i);

            Object obj = value.getValue();
            // A SummaryValue is unwrapped so the key holds its inner value. The key has one
            // element per value, in list order.
            if (obj instanceof SummaryValue) {
                objects[i] = ((SummaryValue) obj).getValue();
            }
            else {
                objects[i] = obj;
            }
        }

        return CompoundKey.newInstance(objects);
    }

    public String toString() {
        return "[DefaultValues] size: " + _values.size();
    }

    public int compareTo(Object obj) {
        if (obj instanceof DefaultValues) {
            DefaultValues values = (DefaultValues) obj;
            // Shorter lists sort first whatever their contents. Lists of equal length are compared
            // element by element, and the first non-zero result decides.
            if (this.getCount() > values.getCount()) {
                return 1;
            }
            else if (this.getCount() < values.getCount()) {
                return -1;
            }
            else {
                for (int i = 0; i < getCount(); i++) {
                    int ret = ObjectComparatorManager.compare(getValueAt(i), values.getValueAt(i));
                    if (ret != 0) {
                        return ret;
                    }
                }
                return 0;
            }
        }
        return 0;
    }
}
