// Stand-in for the outside component library.
package com.jidesoft.grouper;

import java.util.Objects;

/**
 * A named context that, together with a class, selects a grouper. Contexts with equal names are
 * equal.
 */
public class GrouperContext {
    private final String _name;

    public GrouperContext(String name) {
        _name = name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GrouperContext && Objects.equals(_name, ((GrouperContext) o)._name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(_name);
    }
}
