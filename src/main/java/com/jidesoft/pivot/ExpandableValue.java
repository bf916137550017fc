package com.jidesoft.pivot;

import com.jidesoft.grid.Expandable;

/**
 * A structure to help building a tree holding Value object.
 */
public interface ExpandableValue extends Expandable, Value {
}
