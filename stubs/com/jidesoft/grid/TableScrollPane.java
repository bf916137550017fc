// Stand-in for the outside component library.
package com.jidesoft.grid;

import java.awt.Component;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;

/**
 * A scroll pane holding a main table and, optionally, a row-header table.
 */
public class TableScrollPane extends JScrollPane {
    public TableScrollPane(JTable mainTable, JTable rowHeaderTable) {
        super(mainTable);
        if (rowHeaderTable != null) {
            setRowHeaderView(rowHeaderTable);
        }
    }

    public JTable getMainTable() {
        return tableIn(getViewport());
    }

    public JTable getRowHeaderTable() {
        return tableIn(getRowHeader());
    }

    private static JTable tableIn(JViewport viewport) {
        Component view = viewport == null ? null : viewport.getView();
        return view instanceof JTable ? (JTable) view : null;
    }
}
