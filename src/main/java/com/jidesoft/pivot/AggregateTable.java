package com.jidesoft.pivot;

import javax.swing.JTable;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.TableModel;

/**
 * A table that shows a table model's rows grouped by its aggregated columns.
 */
public class AggregateTable extends JTable {
    private static final long serialVersionUID = 1L;
    private String _version;

    public AggregateTable() {
    }

    public AggregateTable(TableModel model) {
    }

    public AggregateTableModel getAggregateTableModel() {
        return null;
    }

    public void aggregate() {
    }

    void a(AggregateTableModel model) {
    }

    public TableColumnModelListener getColumnModelListener() {
        return null;
    }

    public void updateSortableModel(AggregateTableModel model) {
    }

    public String getVersion() {
        return _version;
    }

    public void setVersion(String version) {
        _version = version;
    }

    public boolean isExpandIconVisible(Object node) {
        return true;
    }
}
