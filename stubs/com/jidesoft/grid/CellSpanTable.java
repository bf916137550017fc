// Stand-in for the outside component library.
package com.jidesoft.grid;

import javax.swing.JTable;
import javax.swing.table.TableModel;

/**
 * A table whose cells may span; spanning can be switched off.
 */
public class CellSpanTable extends JTable {
    private boolean _cellSpanOn = true;

    public CellSpanTable() {
    }

    public CellSpanTable(TableModel model) {
        super(model);
    }

    public boolean isCellSpanOn() {
        return _cellSpanOn;
    }

    public void setCellSpanOn(boolean cellSpanOn) {
        _cellSpanOn = cellSpanOn;
        repaint();
    }
}
