package com.jidesoft.pivot;

import com.jidesoft.grid.TableScrollPane;

import java.awt.Dimension;

import javax.swing.JTable;

/**
 * A scroll pane over an aggregate table: the aggregated columns sit in a row-header table, the
 * other columns in the main table (the given table). Both tables share the model, the row
 * selection and the sorting.
 */
public class AggregateTablePane extends TableScrollPane {
    private static final long serialVersionUID = -6617938457346212447L;

    public AggregateTablePane(AggregateTable table) {
        super(table, createRowHeaderTable(table));
        table._shownColumns = AggregateTable.OTHER_COLUMNS;
        table.createDefaultColumnsFromModel();
        setCorner(UPPER_LEFT_CORNER, getRowHeaderTable().getTableHeader());
        resizeRowHeaderTableToFit();
    }

    private static AggregateTable createRowHeaderTable(AggregateTable table) {
        AggregateTable rowHeaderTable = new AggregateTable();
        rowHeaderTable._shownColumns = AggregateTable.AGGREGATED_COLUMNS;
        rowHeaderTable.setModel(table.getModel());
        rowHeaderTable.setSelectionModel(table.getSelectionModel());
        rowHeaderTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        return rowHeaderTable;
    }

    /**
     * Sizes the row-header viewport to the total width of the row-header table's columns.
     */
    public void resizeRowHeaderTableToFit() {
        JTable rowHeaderTable = getRowHeaderTable();
        if (rowHeaderTable != null) {
            rowHeaderTable.setPreferredScrollableViewportSize(new Dimension(rowHeaderTable.getColumnModel().getTotalColumnWidth(),
                    rowHeaderTable.getPreferredScrollableViewportSize().height));
            revalidate();
        }
    }
}
