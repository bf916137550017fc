/*
 * Empty set of values: passing a null array leaves the inherited list empty, and equality requires
 * exactly this class.
 */
package com.jidesoft.pivot;

public class DummyValues extends DefaultValues {
    public DummyValues() {
        super((Value[]) null);
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        return super.equals(o);
    }

    public String toString() {
        return "[DummyValues]";
    }
}
