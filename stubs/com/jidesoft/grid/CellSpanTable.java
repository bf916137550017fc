// Stand-in for the outside component library.
package com.jidesoft.grid;

import javax.swing.JTable;

/**
 * A table whose cells may span; the callers only test for it and ask whether spanning is on, which
 * it always is here.
 */
public class CellSpanTable extends JTable {
    public boolean isCellSpanOn() {
        return true;
    }
}
