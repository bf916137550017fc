/*
 * Stands for the grand total entry. It holds no value, ignores setValue and prints as "Grand
 * Total". It treats any instance of the same class as equal, and its hash code is a constant 0 to
 * match that.
 */
package com.jidesoft.pivot;

import com.jidesoft.grid.DefaultExpandable;

public class GrandTotalValue extends DefaultExpandable implements ExpandableValue {
    public GrandTotalValue() {
    }

    @Override
    public Object getValue() {
        return null;
    }

    @Override
    public void setValue(Object value) {
    }

    @Override
    public boolean equals(Object object) {
        int i = PivotTablePane.getBranchFlag();
        if (this == object && i == 0) {
            return true;
        }
        return (i != 0 || object != null) && getClass() == object.getClass();
    }

    @Override
    public int hashCode() {
        return 0;
    }

    @Override
    public String toString() {
        return "Grand Total";
    }
}
