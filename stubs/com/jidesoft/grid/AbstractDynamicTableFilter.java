// Stand-in for the outside component library.
package com.jidesoft.grid;

import javax.swing.table.TableModel;

/**
 * Base of the named dynamic filters offered in a filter list.
 */
public abstract class AbstractDynamicTableFilter implements DynamicTableFilter {
    private final String _name;

    protected AbstractDynamicTableFilter(String name) {
        _name = name;
    }

    public boolean initializeFilter(TableModel model, int columnIndex, Object[] possibleValues) {
        return true;
    }

    @Override
    public String toString() {
        return _name;
    }
}
