// Stand-in for the outside component library.
package com.jidesoft.grid;

import java.io.Serializable;
import java.util.Objects;

/**
 * A named context selecting a cell editor. Contexts with equal names are equal.
 */
public class EditorContext implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String _name;

    public EditorContext(String name) {
        _name = name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EditorContext && Objects.equals(_name, ((EditorContext) o)._name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(_name);
    }

    @Override
    public String toString() {
        return _name;
    }
}
