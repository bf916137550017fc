package com.jidesoft.pivot;

import com.jidesoft.grid.CellStyle;

import java.awt.Component;
import java.awt.Dimension;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * The data table of a pivot pane. Its cells take the styles of the pane's cell style provider;
 * a cell is editable when the pane's editing provider allows it for the one source row behind it.
 */
public class DataTable extends JTable {
    private static final long serialVersionUID = 1L;

    PivotTablePane pivotTablePane;

    public DataTable(PivotTablePane pane) {
        pivotTablePane = pane;
        setAutoResizeMode(AUTO_RESIZE_OFF);
        setPreferredScrollableViewportSize(new Dimension(450, 250));
        setFillsViewportHeight(true);
    }

    /**
     * The pane sets the scroll pane's headers itself.
     */
    @Override
    protected void configureEnclosingScrollPane() {
    }

    /**
     * @return the filtered index of the one source row behind the cell, -1 when there are none or
     * several.
     */
    private int getSourceRow(int row, int column) {
        PivotDataModel model = (PivotDataModel) pivotTablePane.getPivotDataModel();
        List<Integer> rows = model.getSourceRows(model.getRowHeaderTableModel().getValuesAt(row),
                model.getColumnHeaderTableModel().getValuesAt(convertColumnIndexToModel(column)));
        return rows != null && rows.size() == 1 ? rows.get(0) : -1;
    }

    /**
     * A cell is editable when the pane has an editing provider and it allows editing the one
     * source row behind the cell.
     */
    @Override
    public boolean isCellEditable(int row, int column) {
        PivotDataEditingProvider provider = pivotTablePane.getDataEditingProvider();
        int sourceRow = provider == null ? -1 : getSourceRow(row, column);
        PivotDataModel model = (PivotDataModel) pivotTablePane.getPivotDataModel();
        return sourceRow >= 0 && provider.isCellEditable(model, model.getDataSource().getActualRowIndex(sourceRow), sourceRow);
    }

    /**
     * Gives the edited value to the editing provider for the source row behind the cell.
     */
    @Override
    public void setValueAt(Object value, int row, int column) {
        PivotDataEditingProvider provider = pivotTablePane.getDataEditingProvider();
        int sourceRow = provider == null ? -1 : getSourceRow(row, column);
        if (sourceRow >= 0) {
            PivotDataModel model = (PivotDataModel) pivotTablePane.getPivotDataModel();
            provider.setValueAt(model, value, model.getDataSource().getActualRowIndex(sourceRow), sourceRow);
        }
    }

    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
        if (renderer instanceof DefaultTableCellRenderer) {
            // back to the table's color, after a style colored the shared renderer
            ((DefaultTableCellRenderer) renderer).setBackground(null);
        }
        Component c = super.prepareRenderer(renderer, row, column);
        if (c instanceof JLabel) {
            ((JLabel) c).setHorizontalAlignment(getValueAt(row, column) instanceof Number ? JLabel.TRAILING : JLabel.LEADING);
        }
        PivotCellStyleProvider provider = pivotTablePane.getCellStyleProvider();
        if (provider != null && getModel() instanceof DataTableModel) {
            IPivotDataModel model = pivotTablePane.getPivotDataModel();
            CellStyle style = provider.getDataTableCellStyleAt((DataTableModel) getModel(), model.getRowHeaderTableModel(),
                    model.getColumnHeaderTableModel(), row, convertColumnIndexToModel(column));
            if (style != null && style.getBackground() != null) {
                c.setBackground(style.getBackground());
            }
        }
        return c;
    }
}
