/*
 * A DefaultValues for grand totals, built with a null value array. Equality checks identity, then
 * null and exact class, and then defers to DefaultValues. It prints as [GrandTotalValues].
 */
package com.jidesoft.pivot;

public class GrandTotalValues extends DefaultValues {
    public GrandTotalValues() {
        super((Value[]) null);
    }

    @Override
    public boolean equals(Object object) {
        int i = PivotTablePane.getBranchFlag();
        if (i == 0) {
            if (this == object) {
                return true;
            }
            if (object == null || getClass() != object.getClass()) {
                return false;
            }
        }
        return super.equals(object);
    }

    @Override
    public String toString() {
        return "[GrandTotalValues]";
    }
}
