// Stand-in for the outside component library.
package com.jidesoft.grid;

import com.jidesoft.filter.Filter;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Accepts the values of a set and filters out all others.
 */
public class MultipleValuesFilter implements Filter, Serializable {
    private final Object[] _values;

    public MultipleValuesFilter(Object[] values) {
        _values = values == null ? new Object[0] : values.clone();
    }

    public Object[] getValues() {
        return _values.clone();
    }

    public boolean isValueFiltered(Object value) {
        return !Arrays.asList(_values).contains(value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MultipleValuesFilter && new HashSet<>(Arrays.asList(_values)).equals(new HashSet<>(Arrays.asList(((MultipleValuesFilter) o)._values)));
    }

    @Override
    public int hashCode() {
        return new HashSet<>(Arrays.asList(_values)).hashCode();
    }
}
