// Stand-in for the outside component library.
package com.jidesoft.grid;

/**
 * The context selecting a cell editor; the callers use it only as a type.
 */
public class EditorContext {
}
