package com.jidesoft.pivot;

import com.jidesoft.comparator.ObjectComparatorManager;
import com.jidesoft.grid.DefaultExpandable;

import java.util.Objects;

/**
 * A field value in the header tree; its parent is the value one level up. Equality and order
 * follow the value only, so values of different calculations match.
 */
public class DefaultExpandableValue extends DefaultExpandable implements ExpandableValue, Comparable<Object> {
    private Object _value;

    public DefaultExpandableValue(Object value) {
        _value = value;
    }

    @Override
    public Object getValue() {
        return _value;
    }

    @Override
    public void setValue(Object value) {
        _value = value;
    }

    @Override
    public boolean equals(Object o) {
        return o == this || o != null && o.getClass() == getClass() && Objects.equals(_value, ((DefaultExpandableValue) o)._value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(_value);
    }

    @Override
    public int compareTo(Object o) {
        return ObjectComparatorManager.compare(_value, o instanceof Value ? ((Value) o).getValue() : o);
    }

    @Override
    public String toString() {
        return "" + _value;
    }
}
