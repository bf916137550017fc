// Stand-in for the outside component library.
package com.jidesoft.filter;

/**
 * A filter on values.
 */
public interface Filter {
    /**
     * @param value the value to test.
     * @return true when the value is filtered out.
     */
    boolean isValueFiltered(Object value);
}
