package com.jidesoft.pivot;

import com.jidesoft.grid.TableScrollPane;

/**
 * A scroll pane that shows an aggregate table's aggregated columns in a row-header table and the
 * other columns in the main table.
 */
public class AggregateTablePane extends TableScrollPane {
    private static final long serialVersionUID = 1L;

    public AggregateTablePane(AggregateTable table) {
        super(table, null);
    }

    public void resizeRowHeaderTableToFit() {
    }
}
