// Stand-in for the outside component library.
package com.jidesoft.converter;

/**
 * Converts objects to text and back.
 */
public interface ObjectConverter {
    String toString(Object object, ConverterContext context);

    boolean supportToString(Object object, ConverterContext context);

    Object fromString(String string, ConverterContext context);

    boolean supportFromString(String string, ConverterContext context);
}
