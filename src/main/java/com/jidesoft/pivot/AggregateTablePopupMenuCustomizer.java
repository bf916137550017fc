package com.jidesoft.pivot;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;

/**
 * The popup menu of an aggregate table's header. Add it as a mouse listener to the header (of
 * both tables of an AggregateTablePane): a popup trigger shows the items for the clicked column,
 * to aggregate by it or stop, to set its subtotals or its summary type, and to show, hide and
 * set the summary type of the grand total.
 */
public class AggregateTablePopupMenuCustomizer extends MouseAdapter {
    @Override
    public void mousePressed(MouseEvent e) {
        showPopup(e);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        showPopup(e);
    }

    private void showPopup(MouseEvent e) {
        if (e.isPopupTrigger() && e.getSource() instanceof JTableHeader) {
            JTableHeader header = (JTableHeader) e.getSource();
            JPopupMenu popup = new JPopupMenu();
            customizePopupMenu(header, popup, header.columnAtPoint(e.getPoint()));
            if (popup.getComponentCount() > 0) {
                popup.show(header, e.getX(), e.getY());
            }
        }
    }

    /**
     * Adds the items for the column to the popup.
     *
     * @param clickingColumn the view index of the column in the header's table.
     */
    public void customizePopupMenu(JTableHeader header, JPopupMenu popup, int clickingColumn) {
        JTable table = header.getTable();
        AggregateTableModel model = table instanceof AggregateTable ? ((AggregateTable) table).getAggregateTableModel() : null;
        if (model == null || clickingColumn < 0) {
            return;
        }
        AggregateTable aggregateTable = (AggregateTable) table;
        ResourceBundle bundle = PivotResources.getResourceBundle(table.getLocale());
        AggregateTablePane pane = AggregateTableUtils.getAggregateTablePane(aggregateTable);
        IPivotDataModel dataModel = model.getPivotDataModel();
        int index = model.getActualModelColumnIndex(table.convertColumnIndexToModel(clickingColumn));
        PivotField field = dataModel.getFields()[index];
        boolean aggregated = field.getAreaType() == PivotConstants.AREA_ROW;

        Action action = aggregated ? new AggregateTablePopupMenuCustomizer$1(this, pane, model, index, aggregateTable)
                : new AggregateTablePopupMenuCustomizer$7(this, pane, model, index, aggregateTable);
        action.putValue(Action.NAME, bundle.getString(aggregated ? "AggregateTable.stopAggregating" : "AggregateTable.aggregate"));
        popup.add(new JMenuItem(action));
        if (aggregated) {
            popup.add(new JCheckBoxMenuItem(new AggregateTablePopupMenuCustomizer$12(this, bundle.getString("AggregateTable.automaticSubtotal"), field, table, model)))
                    .setSelected(field.getSubtotalType() == PivotConstants.SUBTOTAL_AUTOMATIC);
            JMenu custom = new JMenu(bundle.getString("AggregateTable.customSubtotal"));
            List<Integer> subtotals = new ArrayList<>();
            for (int type : field.getCustomSubtotals() == null ? new int[0] : field.getCustomSubtotals()) {
                subtotals.add(type);
            }
            for (int type : PivotConstants.SUMMARY_TYPES) {
                custom.add(new JCheckBoxMenuItem(new AggregateTablePopupMenuCustomizer$3(this, summaryName(bundle, type), subtotals, type, field, table, model)))
                        .setSelected(subtotals.contains(type));
            }
            popup.add(custom);
        }
        else if (field.getAreaType() == PivotConstants.AREA_DATA) {
            JMenu summary = new JMenu(bundle.getString("AggregateTable.summaryType"));
            for (int type : PivotConstants.SUMMARY_TYPES) {
                summary.add(new JCheckBoxMenuItem(new AggregateTablePopupMenuCustomizer$6(this, summaryName(bundle, type), field, type, table, model)))
                        .setSelected(field.getSummaryType() == type);
            }
            popup.add(summary);
        }

        popup.addSeparator();
        boolean shown = dataModel.isShowGrandTotalForRow();
        JMenu grandTotal = new JMenu(bundle.getString("HeaderTable.grandTotal"));
        grandTotal.add(new JCheckBoxMenuItem(new AggregateTablePopupMenuCustomizer$4(this, bundle.getString("AggregateTable.showGrandTotal"), dataModel, table, model)))
                .setSelected(shown);
        grandTotal.add(new JCheckBoxMenuItem(new AggregateTablePopupMenuCustomizer$2(this, bundle.getString("AggregateTable.hideGrandTotal"), dataModel, table, model)))
                .setSelected(!shown);
        grandTotal.addSeparator();
        for (int type : PivotConstants.SUMMARY_TYPES) {
            boolean all = dataModel.getDataFields().length > 0;
            for (PivotField dataField : dataModel.getDataFields()) {
                // -1 stands for the field's own summary type
                int grandTotalType = dataField.getGrandTotalSummaryType() < 0 ? dataField.getSummaryType() : dataField.getGrandTotalSummaryType();
                all &= grandTotalType == type;
            }
            grandTotal.add(new JCheckBoxMenuItem(new AggregateTablePopupMenuCustomizer$5(this, summaryName(bundle, type), dataModel, type, table, model)))
                    .setSelected(shown && all);
        }
        popup.add(grandTotal);
    }

    private static String summaryName(ResourceBundle bundle, int type) {
        return bundle.getString("AggregateTable.summaryType" + type);
    }
}
