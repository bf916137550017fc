// Stand-in for the outside component library.
package com.jidesoft.grid;

/**
 * Converts a cell value of a source, e.g. for export.
 */
public interface ValueConverter<S, V> {
    V convert(S source, V value, int row, int column);
}
