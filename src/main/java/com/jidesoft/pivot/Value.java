package com.jidesoft.pivot;

/**
 * One value in a header: a field value, a subtotal, a grand total or a running summary.
 */
public interface Value {
    Object getValue();

    void setValue(Object value);
}
