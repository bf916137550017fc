// Stand-in for the outside component library.
package com.jidesoft.converter;

import java.util.Objects;

/**
 * A named context that, together with a class, selects a converter. Contexts with equal names
 * are equal.
 */
public class ConverterContext {
    public static final ConverterContext DEFAULT_CONTEXT = new ConverterContext("");

    private final String _name;

    public ConverterContext(String name) {
        _name = name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ConverterContext && Objects.equals(_name, ((ConverterContext) o)._name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(_name);
    }
}
