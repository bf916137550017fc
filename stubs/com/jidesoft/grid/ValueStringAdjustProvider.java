// Stand-in for the outside component library.
package com.jidesoft.grid;

/**
 * A table whose cells may need their export text from the table itself.
 */
public interface ValueStringAdjustProvider {
    boolean needAdjustCellValueString(int row, int column);

    Object getValueAtInString(int row, int column, ValueConverter converter);
}
