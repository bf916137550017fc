// Stand-in for the outside component library.
package com.jidesoft.filter;

/**
 * The shared source of filters for {@link CustomFilterEditor}.
 */
public class FilterFactoryManager {
    private static final FilterFactoryManager DEFAULT = new FilterFactoryManager();

    public static FilterFactoryManager getDefaultInstance() {
        return DEFAULT;
    }
}
