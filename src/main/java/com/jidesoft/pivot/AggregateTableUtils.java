package com.jidesoft.pivot;

import javax.swing.SwingUtilities;

/**
 * Helpers for aggregate tables.
 */
public class AggregateTableUtils {
    private AggregateTableUtils() {
    }

    /**
     * @return the pane holding the table as its main or row-header table, or null.
     */
    public static AggregateTablePane getAggregateTablePane(AggregateTable table) {
        AggregateTablePane pane = (AggregateTablePane) SwingUtilities.getAncestorOfClass(AggregateTablePane.class, table);
        return pane != null && (pane.getMainTable() == table || pane.getRowHeaderTable() == table) ? pane : null;
    }

    /**
     * @return the column of the table's model that shows the pivot field once the model is
     * aggregated by its aggregated columns.
     */
    public static int getOuterModelIndex(AggregateTable table, int pivotFieldIndex) {
        return table.getAggregateTableModel().getColumnOfField(pivotFieldIndex);
    }
}
