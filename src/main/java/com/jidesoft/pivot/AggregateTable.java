package com.jidesoft.pivot;

import com.jidesoft.grid.Expandable;
import com.jidesoft.grid.ISortableTableModel;
import com.jidesoft.grid.SortableTableModel;
import com.jidesoft.grid.TableModelWrapperUtils;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * A table that shows a table model's rows grouped by its aggregated columns (see
 * AggregateTableModel), sorted through a SortableAggregateTableModel: a click on a column header
 * sorts by it ascending, then descending, then not. In an aggregated column each group's value
 * shows once, in the group's first row, with an icon that collapses or expands the group.
 */
public class AggregateTable extends JTable {
    private static final long serialVersionUID = -2853411627345563131L;
    static final int ALL_COLUMNS = 0;
    static final int AGGREGATED_COLUMNS = 1;
    static final int OTHER_COLUMNS = 2;
    /**
     * The columns shown: all, or in a pane the aggregated ones (row header) or the others.
     */
    int _shownColumns = ALL_COLUMNS;
    private String _version;
    private final TableModelListener _aggregateListener = new TableModelListener() {
        public void tableChanged(TableModelEvent e) {
            if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
                updateSortableModel(getAggregateTableModel());
            }
        }
    };
    private final TableColumnModelListener _columnModelListener = new TableColumnModelListener() {
        public void columnAdded(TableColumnModelEvent e) {
            fit();
        }

        public void columnRemoved(TableColumnModelEvent e) {
            fit();
        }

        public void columnMoved(TableColumnModelEvent e) {
        }

        public void columnMarginChanged(ChangeEvent e) {
            fit();
        }

        public void columnSelectionChanged(ListSelectionEvent e) {
        }
    };
    private final HeaderExpandablePanel _expandablePanel = new HeaderExpandablePanel(this, new DefaultTableCellRenderer(),
            UIManager.getIcon("Tree.expandedIcon"), UIManager.getIcon("Tree.collapsedIcon"), null, null) {
        private static final long serialVersionUID = 1L;

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            return super.getTableCellRendererComponent(table, getShownValue(row, convertColumnIndexToModel(column)), isSelected, hasFocus, row, column);
        }
    };

    public AggregateTable() {
        getColumnModel().addColumnModelListener(_columnModelListener);
        getTableHeader().addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int column = columnAtPoint(e.getPoint());
                if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 1 && column >= 0) {
                    toggleSort(convertColumnIndexToModel(column));
                }
            }
        });
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                int row = rowAtPoint(e.getPoint());
                int column = columnAtPoint(e.getPoint());
                if (SwingUtilities.isLeftMouseButton(e) && row >= 0 && column >= 0
                        && (e.getClickCount() == 2 || e.getX() - getCellRect(row, column, false).x < 20)) {
                    toggleExpanded(row, convertColumnIndexToModel(column));
                }
            }
        });
    }

    /**
     * @param model the source rows, or an AggregateTableModel to show.
     */
    public AggregateTable(TableModel model) {
        this();
        setAggregateTableModel(model instanceof AggregateTableModel ? (AggregateTableModel) model : new AggregateTableModel(model));
    }

    /**
     * @return the AggregateTableModel the table's model wraps, or null.
     */
    public AggregateTableModel getAggregateTableModel() {
        return (AggregateTableModel) TableModelWrapperUtils.getActualTableModel(getModel(), AggregateTableModel.class);
    }

    /**
     * Re-aggregates the model by its aggregated columns.
     */
    public void aggregate() {
        getAggregateTableModel().aggregate();
    }

    /**
     * Binds the table to the model, through a new SortableAggregateTableModel unless the table
     * already shows it, and updates the sort's master columns to its aggregated columns.
     */
    void setAggregateTableModel(AggregateTableModel model) {
        if (getAggregateTableModel() != model) {
            setModel(new SortableAggregateTableModel(model));
        }
        updateSortableModel(model);
    }

    @Override
    public void setModel(TableModel model) {
        AggregateTableModel old = getAggregateTableModel();
        if (old != null) {
            old.removeTableModelListener(_aggregateListener);
        }
        super.setModel(model);
        // Added after the sortable model's own listener, so it hears a structure change first
        // and the new master columns are in place when the sortable model sorts.
        if (getAggregateTableModel() != null && _aggregateListener != null) {
            getAggregateTableModel().addTableModelListener(_aggregateListener);
        }
    }

    /**
     * @return the listener that keeps a pane's row header fitted to its columns.
     */
    public TableColumnModelListener getColumnModelListener() {
        return _columnModelListener;
    }

    private void fit() {
        AggregateTablePane pane = AggregateTableUtils.getAggregateTablePane(this);
        if (pane != null && pane.getRowHeaderTable() == this) {
            pane.resizeRowHeaderTableToFit();
        }
    }

    /**
     * Makes the model's aggregated columns the master sort columns of the table's sortable model,
     * so that its groups stay together and its summary rows in place.
     */
    public void updateSortableModel(AggregateTableModel model) {
        SortableTableModel sortable = (SortableTableModel) TableModelWrapperUtils.getActualTableModel(getModel(), SortableTableModel.class);
        if (sortable != null && model != null) {
            int[] columns = new int[model.getAggregatedColumnsInPivotFields().length];
            for (int i = 0; i < columns.length; i++) {
                columns[i] = i;
            }
            sortable.setMasterSortColumns(columns);
        }
    }

    private void toggleSort(int column) {
        ISortableTableModel sortable = (ISortableTableModel) TableModelWrapperUtils.getActualTableModel(getModel(), ISortableTableModel.class);
        if (sortable == null) {
            return;
        }
        List<ISortableTableModel.SortItem> items = new ArrayList<>();
        boolean sorted = false;
        for (ISortableTableModel.SortItem item : sortable.getSortingColumns()) {
            sorted |= item.getColumn() == column;
            if (item.getColumn() == column && item.isAscending()) {
                items.add(new ISortableTableModel.SortItem(column, false));
            }
        }
        if (!sorted) {
            items.add(new ISortableTableModel.SortItem(column, true));
        }
        sortable.setSortingColumns(items);
    }

    public String getVersion() {
        return _version;
    }

    public void setVersion(String version) {
        _version = version;
    }

    /**
     * @return true for the value of a group, the only nodes whose icon shows.
     */
    public boolean isExpandIconVisible(Object node) {
        return node instanceof DefaultExpandableValue;
    }

    private int actualRow(int row) {
        return getModel() instanceof SortableTableModel ? ((SortableTableModel) getModel()).getActualRowAt(row) : row;
    }

    /**
     * @return what the cell of an aggregated column shows: the group's value node in the group's
     * first row, a summary's label in its own column, else null.
     */
    Object getShownValue(int row, int modelColumn) {
        AggregateTableModel model = getAggregateTableModel();
        Values values = model.getRowValues(actualRow(row));
        if (values instanceof GrandTotalValues) {
            return modelColumn == 0 ? PivotResources.getResourceBundle(getLocale()).getString("HeaderTable.grandTotal") : null;
        }
        Value value = values.getValueAt(modelColumn);
        if (value instanceof SummaryValue) {
            int type = ((SummaryValue) value).getSummaryType();
            ResourceBundle bundle = PivotResources.getResourceBundle(getLocale());
            return type < 0 ? MessageFormat.format(bundle.getString("HeaderTable.total"), value.getValue())
                    : MessageFormat.format(bundle.getString("AggregateTable.subtotal"), value.getValue(), bundle.getString("AggregateTable.summaryType" + type));
        }
        if (value == null || row == 0) {
            return value;
        }
        Values previous = model.getRowValues(actualRow(row - 1));
        for (int i = 0; i <= modelColumn; i++) {
            Value v = previous.getValueAt(i);
            if (v == null || !Objects.equals(v.getValue(), values.getValueAt(i).getValue())) {
                return value;
            }
        }
        return null;
    }

    private void toggleExpanded(int row, int modelColumn) {
        AggregateTableModel model = getAggregateTableModel();
        if (model == null || modelColumn >= model.getAggregatedColumnCount()) {
            return;
        }
        Object node = getShownValue(row, modelColumn);
        if (node instanceof Expandable && ((Expandable) node).hasChildren() && ((Expandable) node).isExpandable()) {
            model.setExpanded(actualRow(row), modelColumn, !((Expandable) node).isExpanded());
        }
    }

    @Override
    public TableCellRenderer getCellRenderer(int row, int column) {
        AggregateTableModel model = getAggregateTableModel();
        if (model != null && convertColumnIndexToModel(column) < model.getAggregatedColumnCount()) {
            return _expandablePanel;
        }
        return super.getCellRenderer(row, column);
    }

    /**
     * Creates the columns the table shows, keeping the widths of the columns it already had.
     */
    @Override
    public void createDefaultColumnsFromModel() {
        Map<Object, Integer> widths = new HashMap<>();
        if (getColumnModel() != null) {
            for (int i = 0; i < getColumnModel().getColumnCount(); i++) {
                TableColumn column = getColumnModel().getColumn(i);
                widths.put(column.getHeaderValue(), column.getWidth());
            }
        }
        super.createDefaultColumnsFromModel();
        AggregateTableModel model = getAggregateTableModel();
        for (int i = getColumnModel().getColumnCount() - 1; i >= 0; i--) {
            TableColumn column = getColumnModel().getColumn(i);
            boolean aggregated = model != null && column.getModelIndex() < model.getAggregatedColumnCount();
            if (_shownColumns != ALL_COLUMNS && aggregated != (_shownColumns == AGGREGATED_COLUMNS)) {
                removeColumn(column);
            }
            else if (widths.containsKey(column.getHeaderValue())) {
                column.setPreferredWidth(widths.get(column.getHeaderValue()));
                column.setWidth(column.getPreferredWidth());
            }
        }
    }
}
