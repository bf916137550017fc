package com.jidesoft.pivot;

import java.awt.event.MouseAdapter;

import javax.swing.JPopupMenu;
import javax.swing.table.JTableHeader;

/**
 * The popup menu of an aggregate table's header.
 */
public class AggregateTablePopupMenuCustomizer extends MouseAdapter {
    public void customizePopupMenu(JTableHeader header, JPopupMenu popup, int clickingColumn) {
    }
}
