// Stand-in for the outside component library.
package com.jidesoft.grouper;

import com.jidesoft.converter.ConverterContext;

/**
 * Maps a value to the value of its group, e.g. a date to its year.
 */
public interface ObjectGrouper {
    Object getValue(Object value);

    /**
     * @return a display name such as "Year".
     */
    String getName();

    /**
     * @return the class of the group values.
     */
    Class<?> getType();

    /**
     * @return the context used to display group values.
     */
    ConverterContext getConverterContext();
}
