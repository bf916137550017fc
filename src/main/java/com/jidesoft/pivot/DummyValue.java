/*
 * Placeholder tree node that holds no value: reads give null and writes are dropped.
 */
package com.jidesoft.pivot;

import com.jidesoft.grid.DefaultExpandable;

public class DummyValue extends DefaultExpandable implements ExpandableValue {
    public DummyValue() {
    }

    public Object getValue() {
        return null;
    }

    public void setValue(Object value) {
    }

    /**
     * Every instance of exactly this class equals every other, which fits the constant hash of 0.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        return true;
    }

    public int hashCode() {
        return 0;
    }

    public String toString() {
        return "Dummy";
    }
}
