package com.jidesoft.pivot;

import java.util.Arrays;

/**
 * An immutable key made of several objects, equal when all of them are equal in order.
 */
public class CompoundKey {
    private final Object[] _keys;

    private CompoundKey(Object[] keys) {
        _keys = keys;
    }

    public static CompoundKey newInstance(Object[] keys) {
        return new CompoundKey(keys == null ? new Object[0] : keys.clone());
    }

    public int getKeyCount() {
        return _keys.length;
    }

    public Object getKeyAt(int index) {
        return _keys[index];
    }

    /**
     * @return the key of the first count objects.
     */
    public CompoundKey prefix(int count) {
        return count == _keys.length ? this : new CompoundKey(Arrays.copyOf(_keys, count));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundKey && Arrays.equals(_keys, ((CompoundKey) o)._keys);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(_keys);
    }

    @Override
    public String toString() {
        return Arrays.toString(_keys);
    }
}
