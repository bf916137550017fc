package com.jidesoft.pivot;

import com.jidesoft.grid.DefaultExpandable;

/**
 * Wraps a header value, standing for it in a level's list of entries.
 */
public class ValueWrapper extends DefaultExpandable implements ExpandableValue {
    private Object _original;

    public ValueWrapper(Object original) {
        _original = original;
    }

    public Object getOriginal() {
        return _original;
    }

    /**
     * @return the wrapped object, unwrapped one level when it is itself a Value.
     */
    @Override
    public Object getValue() {
        return _original instanceof Value ? ((Value) _original).getValue() : _original;
    }

    @Override
    public void setValue(Object value) {
        _original = value;
    }
}
