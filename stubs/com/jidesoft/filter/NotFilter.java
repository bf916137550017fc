// Stand-in for the outside component library.
package com.jidesoft.filter;

import java.io.Serializable;
import java.util.Objects;

/**
 * Filters out exactly the values the wrapped filter keeps.
 */
public class NotFilter implements Filter, Serializable {
    private final Filter _filter;

    public NotFilter(Filter filter) {
        _filter = filter;
    }

    public Filter getFilter() {
        return _filter;
    }

    public boolean isValueFiltered(Object value) {
        return !_filter.isValueFiltered(value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NotFilter && Objects.equals(_filter, ((NotFilter) o)._filter);
    }

    @Override
    public int hashCode() {
        return ~Objects.hashCode(_filter);
    }
}
