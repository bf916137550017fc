// Stand-in for the outside component library.
package com.jidesoft.grid;

import java.io.Serializable;

/**
 * The context selecting a cell editor; the callers use it only as a type.
 */
public class EditorContext implements Serializable {
    private static final long serialVersionUID = 1L;
}
