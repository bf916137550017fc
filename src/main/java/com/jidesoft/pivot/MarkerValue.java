package com.jidesoft.pivot;

/**
 * A value that marks a row rather than holding field data; rows ending with one keep their place
 * at the ends when sorted.
 */
public class MarkerValue implements Value {
    private Object _value;

    public MarkerValue(Object value) {
        _value = value;
    }

    public Object getValue() {
        return _value;
    }

    public void setValue(Object value) {
        _value = value;
    }
}
