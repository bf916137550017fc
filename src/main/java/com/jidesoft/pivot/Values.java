package com.jidesoft.pivot;

/**
 * The values of one header row (or column), one per header level.
 */
public interface Values {
    /**
     * @return the Value at the index, null when the index is out of range.
     */
    Value getValueAt(int index);

    int getCount();

    CompoundKey toCompoundKey();
}
