package com.jidesoft.pivot;

import com.jidesoft.grid.TableColumnChooser;
import com.jidesoft.grid.TableUtils;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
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

        Action action = aggregated ? new StopAggregatingAction(this, pane, model, index, aggregateTable)
                : new AggregateAction(this, pane, model, index, aggregateTable);
        action.putValue(Action.NAME, bundle.getString(aggregated ? "AggregateTable.stopAggregating" : "AggregateTable.aggregate"));
        popup.add(new JMenuItem(action));
        if (aggregated) {
            popup.add(new JCheckBoxMenuItem(new AutomaticSubtotalAction(this, bundle.getString("AggregateTable.automaticSubtotal"), field, table, model)))
                    .setSelected(field.getSubtotalType() == PivotConstants.SUBTOTAL_AUTOMATIC);
            JMenu custom = new JMenu(bundle.getString("AggregateTable.customSubtotal"));
            List<Integer> subtotals = new ArrayList<>();
            for (int type : field.getCustomSubtotals() == null ? new int[0] : field.getCustomSubtotals()) {
                subtotals.add(type);
            }
            for (int type : PivotConstants.SUMMARY_TYPES) {
                custom.add(new JCheckBoxMenuItem(new CustomSubtotalAction(this, summaryName(bundle, type), subtotals, type, field, table, model)))
                        .setSelected(subtotals.contains(type));
            }
            popup.add(custom);
        }
        else if (field.getAreaType() == PivotConstants.AREA_DATA) {
            JMenu summary = new JMenu(bundle.getString("AggregateTable.summaryType"));
            for (int type : PivotConstants.SUMMARY_TYPES) {
                summary.add(new JCheckBoxMenuItem(new SummaryTypeAction(this, summaryName(bundle, type), field, type, table, model)))
                        .setSelected(field.getSummaryType() == type);
            }
            popup.add(summary);
        }

        popup.addSeparator();
        boolean shown = dataModel.isShowGrandTotalForRow();
        JMenu grandTotal = new JMenu(bundle.getString("HeaderTable.grandTotal"));
        grandTotal.add(new JCheckBoxMenuItem(new ShowGrandTotalAction(this, bundle.getString("AggregateTable.showGrandTotal"), dataModel, table, model)))
                .setSelected(shown);
        grandTotal.add(new JCheckBoxMenuItem(new HideGrandTotalAction(this, bundle.getString("AggregateTable.hideGrandTotal"), dataModel, table, model)))
                .setSelected(!shown);
        grandTotal.addSeparator();
        for (int type : PivotConstants.SUMMARY_TYPES) {
            boolean all = dataModel.getDataFields().length > 0;
            for (PivotField dataField : dataModel.getDataFields()) {
                // -1 stands for the field's own summary type
                int grandTotalType = dataField.getGrandTotalSummaryType() < 0 ? dataField.getSummaryType() : dataField.getGrandTotalSummaryType();
                all &= grandTotalType == type;
            }
            grandTotal.add(new JCheckBoxMenuItem(new GrandTotalSummaryTypeAction(this, summaryName(bundle, type), dataModel, type, table, model)))
                    .setSelected(shown && all);
        }
        popup.add(grandTotal);
    }

    private static String summaryName(ResourceBundle bundle, int type) {
        return bundle.getString("AggregateTable.summaryType" + type);
    }

    /**
     * Removes the aggregated column at index, then re-aggregates. When a pane is present, its table
     * and row-header sort preferences are captured before the change and put back after it.
     */
    static class StopAggregatingAction extends AbstractAction {
        private static final long serialVersionUID = 3190111420716325830L;
        final AggregateTablePane pane;
        final AggregateTableModel model;
        final int index;
        final AggregateTable table;
        final AggregateTablePopupMenuCustomizer customizer;

        StopAggregatingAction(AggregateTablePopupMenuCustomizer customizer, AggregateTablePane pane, AggregateTableModel model, int index, AggregateTable table) {
            super();
            this.customizer = customizer;
            this.pane = pane;
            this.model = model;
            this.index = index;
            this.table = table;
        }

        public void actionPerformed(ActionEvent e) {
            int flag = PivotField.C;
            if (flag == 0) {
                if (pane != null) {
                    // Snapshot taken before removeAggregatedColumn so the pane's preferences can be
                    // reapplied once aggregate() has rebuilt the table.
                    String tablePreferenceByName = TableUtils.getTablePreferenceByName(pane);
                    model.removeAggregatedColumn(index);
                    JTable rowHeaderTable = pane.getRowHeaderTable();
                    String sortableTablePreference = null;
                    JTable headerTable = rowHeaderTable;
                    if (flag == 0) {
                        if (headerTable instanceof AggregateTable) {
                            ((AggregateTable) rowHeaderTable).setAggregateTableModel(model);
                            headerTable = rowHeaderTable;
                            // Sort state is read only when the row header is an AggregateTable;
                            // otherwise it stays null and is not restored below.
                            sortableTablePreference = TableUtils.getSortableTablePreference((AggregateTable) headerTable, true);
                        }
                    } else {
                        sortableTablePreference = TableUtils.getSortableTablePreference((AggregateTable) headerTable, true);
                    }
                    model.aggregate();
                    // Preferences are restored only after aggregate(), so the rebuilt table receives
                    // them.
                    TableUtils.setTablePreferenceByName(pane, tablePreferenceByName);
                    if (flag == 0) {
                        if (rowHeaderTable instanceof AggregateTable && sortableTablePreference != null) {
                            TableUtils.setSortableTablePreference((AggregateTable) rowHeaderTable, sortableTablePreference, true);
                        }
                        pane.resizeRowHeaderTableToFit();
                        // Removal clears the remembered column orders, while AggregateAction saves
                        // them before changing anything.
                        TableUtils.clearColumnOrdersMemory(pane);
                    }
                    if (flag == 0) {
                        return;
                    }
                }
            }

            // With no pane, the table passed in is used instead; a null table means nothing is removed
            // or re-aggregated.
            AggregateTable aggregateTable = table;
            if (flag == 0) {
                if (aggregateTable == null) {
                    return;
                }
                model.removeAggregatedColumn(index);
                aggregateTable = table;
            }

            aggregateTable.aggregate();
        }
    }

    /**
     * Hides the row grand total. Only checking the item acts; unchecking changes nothing.
     */
    static class HideGrandTotalAction extends AbstractAction {
        private static final long serialVersionUID = 4212450631836275447L;
        final IPivotDataModel dataModel;
        final JTable table;
        final AggregateTableModel tableModel;
        final AggregateTablePopupMenuCustomizer customizer;

        HideGrandTotalAction(AggregateTablePopupMenuCustomizer customizer, String name, IPivotDataModel dataModel, JTable table, AggregateTableModel tableModel) {
            super(name);
            this.customizer = customizer;
            this.dataModel = dataModel;
            this.table = table;
            this.tableModel = tableModel;
        }

        public void actionPerformed(ActionEvent e) {
            int flag = PivotField.C;
            // The event source must be a JCheckBoxMenuItem, or the cast throws ClassCastException.
            boolean selected = ((JCheckBoxMenuItem) e.getSource()).isSelected();
            if (flag == 0) {
                if (!selected) {
                    return;
                }

                dataModel.setShowGrandTotalForRow(false);

                // Only an AggregateTable with hidden columns aggregates through the table; otherwise
                // the model aggregates directly.
                if (!(table instanceof AggregateTable)) {
                    tableModel.aggregate();
                    return;
                }

                if (!TableColumnChooser.hasHiddenColumns(table)) {
                    tableModel.aggregate();
                    return;
                }

                ((AggregateTable) table).aggregate();
                return;
            }
            tableModel.aggregate();
        }
    }

    /**
     * Toggles one custom subtotal type (value) in the shared list, then pushes the whole list to the
     * field as an int array.
     */
    static class CustomSubtotalAction extends AbstractAction {
        private static final long serialVersionUID = -8535105398600301429L;
        final List subtotals;
        final int value;
        final PivotField field;
        final JTable table;
        final AggregateTableModel model;
        final AggregateTablePopupMenuCustomizer customizer;

        CustomSubtotalAction(AggregateTablePopupMenuCustomizer customizer, String name, List subtotals, int value, PivotField field, JTable table, AggregateTableModel model) {
            super(name);
            this.customizer = customizer;
            this.subtotals = subtotals;
            this.value = value;
            this.field = field;
            this.table = table;
            this.model = model;
        }

        public void actionPerformed(ActionEvent e) {
            int flag = PivotField.C;
            int selected = ((JCheckBoxMenuItem) e.getSource()).isSelected() ? 1 : 0;
            if (flag == 0) {
                // Unchecking assumes value is in the list: indexOf would return -1 and remove(int)
                // would throw.
                if (selected != 0) {
                    // Guard keeps the list free of duplicates if an already present value is checked
                    // again.
                    if (!subtotals.contains(value)) {
                        subtotals.add(Integer.valueOf(value));
                    }
                } else {
                    // remove by position of the value in the list
                    subtotals.remove(subtotals.indexOf(value));
                }
            } else {
                subtotals.remove(selected);
            }

            // Copies the list in order, e.g. [3, 5] gives {3, 5}; every element must be an Integer for
            // the unboxing cast.
            int[] types = new int[subtotals.size()];
            for (int i = 0; i < types.length; i++) {
                types[i] = (Integer) subtotals.get(i);

                if (flag != 0) {
                    break;
                }
            }
            if (flag == 0 || types.length == 0) {
                field.setCustomSubtotals(types);
            }
            // Custom while at least one custom subtotal remains, none once the list is empty, so
            // removing the last value turns subtotals off.
            field.setSubtotalType(flag == 0 ? (types.length > 0 ? PivotConstants.SUBTOTAL_CUSTOM : PivotConstants.SUBTOTAL_NONE) : types.length);

            if (flag == 0) {
                if (!(table instanceof AggregateTable)) {
                    model.aggregate();
                    return;
                }

                if (!TableColumnChooser.hasHiddenColumns(table)) {
                    model.aggregate();
                    return;
                }

                ((AggregateTable) table).aggregate();
                return;
            }
            model.aggregate();
        }
    }

    /**
     * Shows the row grand total; counterpart of HideGrandTotalAction. Only checking the item acts;
     * unchecking changes nothing.
     */
    static class ShowGrandTotalAction extends AbstractAction {
        private static final long serialVersionUID = -3996557736634426455L;
        final IPivotDataModel dataModel;
        final JTable table;
        final AggregateTableModel tableModel;
        final AggregateTablePopupMenuCustomizer customizer;

        ShowGrandTotalAction(AggregateTablePopupMenuCustomizer customizer, String name, IPivotDataModel dataModel, JTable table, AggregateTableModel tableModel) {
            super(name);
            this.customizer = customizer;
            this.dataModel = dataModel;
            this.table = table;
            this.tableModel = tableModel;
        }

        public void actionPerformed(ActionEvent e) {
            int flag = PivotField.C;
            boolean selected = ((JCheckBoxMenuItem) e.getSource()).isSelected();
            if (flag == 0) {
                if (!selected) {
                    return;
                }

                // Set before aggregating so the rebuilt table includes the grand total row.
                dataModel.setShowGrandTotalForRow(true);

                // Only an AggregateTable with hidden columns aggregates through the table; otherwise
                // the model aggregates directly.
                if (!(table instanceof AggregateTable)) {
                    tableModel.aggregate();
                    return;
                }

                if (!TableColumnChooser.hasHiddenColumns(table)) {
                    tableModel.aggregate();
                    return;
                }

                ((AggregateTable) table).aggregate();
                return;
            }
            tableModel.aggregate();
        }
    }

    /**
     * Applies one grand total summary type to every data field and turns the row grand total on.
     */
    static class GrandTotalSummaryTypeAction extends AbstractAction {
        private static final long serialVersionUID = 6206309302274670226L;
        final IPivotDataModel dataModel;
        final int summaryType;
        final JTable table;
        final AggregateTableModel tableModel;
        final AggregateTablePopupMenuCustomizer customizer;

        GrandTotalSummaryTypeAction(AggregateTablePopupMenuCustomizer customizer, String name, IPivotDataModel dataModel, int summaryType, JTable table, AggregateTableModel tableModel) {
            super(name);
            this.customizer = customizer;
            this.dataModel = dataModel;
            this.summaryType = summaryType;
            this.table = table;
            this.tableModel = tableModel;
        }

        public void actionPerformed(ActionEvent e) {
            int flag = PivotField.C;
            // Only checking acts; unchecking leaves the summary types and grand total untouched.
            if (((JCheckBoxMenuItem) e.getSource()).isSelected()) {
                PivotField[] dataFields = dataModel.getDataFields();
                int i = 0;
                for (int length = dataFields.length; i < length; i++) {
                    // Every data field gets the same type, replacing any per-field grand total type.
                    dataFields[i].setGrandTotalSummaryType(summaryType);

                    if (flag != 0) {
                        break;
                    }
                }
                // With no data fields the loop is skipped, but the grand total is still switched on.
                if (flag == 0 || dataFields.length == 0) {
                    dataModel.setShowGrandTotalForRow(true);
                }

                if (flag == 0) {
                    // Only an AggregateTable with hidden columns aggregates through the table;
                    // otherwise the model aggregates directly.
                    if (!(table instanceof AggregateTable)) {
                        tableModel.aggregate();
                        return;
                    }

                    if (!TableColumnChooser.hasHiddenColumns(table)) {
                        tableModel.aggregate();
                        return;
                    }

                    ((AggregateTable) table).aggregate();
                    return;
                }
                tableModel.aggregate();
            }
        }
    }

    /**
     * Sets one summary type on a single field. The source is not cast, so any menu component may
     * trigger it.
     */
    static class SummaryTypeAction extends AbstractAction {
        private static final long serialVersionUID = -3996557736634426455L;
        final PivotField field;
        final int summaryType;
        final JTable table;
        final AggregateTableModel tableModel;
        final AggregateTablePopupMenuCustomizer customizer;

        SummaryTypeAction(AggregateTablePopupMenuCustomizer customizer, String name, PivotField field, int summaryType, JTable table, AggregateTableModel tableModel) {
            super(name);
            this.customizer = customizer;
            this.field = field;
            this.summaryType = summaryType;
            this.table = table;
            this.tableModel = tableModel;
        }

        public void actionPerformed(ActionEvent e) {
            int flag = PivotField.C;
            // Both setters take the same value, so the field's grand total follows its cell summary
            // type.
            field.setSummaryType(summaryType);
            field.setGrandTotalSummaryType(summaryType);

            if (flag == 0) {
                // Only an AggregateTable with hidden columns aggregates through the table; otherwise
                // the model aggregates directly.
                if (!(table instanceof AggregateTable)) {
                    tableModel.aggregate();
                    return;
                }

                if (!TableColumnChooser.hasHiddenColumns(table)) {
                    tableModel.aggregate();
                    return;
                }

                ((AggregateTable) table).aggregate();
                return;
            }
            tableModel.aggregate();
        }
    }

    /**
     * Adds the column at index to the aggregated columns, mirroring the removal in
     * StopAggregatingAction, with preferences saved before and restored after.
     */
    static class AggregateAction extends AbstractAction {
        private static final long serialVersionUID = 2174354881476891242L;
        final AggregateTablePane pane;
        final AggregateTableModel model;
        final int index;
        final AggregateTable table;
        final AggregateTablePopupMenuCustomizer customizer;

        AggregateAction(AggregateTablePopupMenuCustomizer customizer, AggregateTablePane pane, AggregateTableModel model, int index, AggregateTable table) {
            super();
            this.customizer = customizer;
            this.pane = pane;
            this.model = model;
            this.index = index;
            this.table = table;
        }

        public void actionPerformed(ActionEvent e) {
            int flag = PivotField.C;
            if (flag == 0) {
                if (pane != null) {
                    // Column orders are saved before the change, whereas the removal action clears
                    // them.
                    TableUtils.saveColumnOrders(pane);
                    // Snapshot taken before addAggregatedColumn so the pane's preferences can be
                    // reapplied after aggregate().
                    String tablePreferenceByName = TableUtils.getTablePreferenceByName(pane);
                    model.addAggregatedColumn(index);
                    JTable rowHeaderTable = pane.getRowHeaderTable();
                    String sortableTablePreference = null;
                    JTable headerTable = rowHeaderTable;
                    if (flag == 0) {
                        if (headerTable instanceof AggregateTable) {
                            ((AggregateTable) rowHeaderTable).setAggregateTableModel(model);
                            headerTable = rowHeaderTable;
                            // Sort state is read only when the row header is an AggregateTable;
                            // otherwise it stays null and is not restored.
                            sortableTablePreference = TableUtils.getSortableTablePreference((AggregateTable) headerTable, true);
                        }
                    } else {
                        sortableTablePreference = TableUtils.getSortableTablePreference((AggregateTable) headerTable, true);
                    }
                    model.aggregate();
                    // Preferences are restored only after aggregate(), so the rebuilt table receives
                    // them.
                    TableUtils.setTablePreferenceByName(pane, tablePreferenceByName);
                    if (flag == 0) {
                        if (rowHeaderTable instanceof AggregateTable && sortableTablePreference != null) {
                            TableUtils.setSortableTablePreference((AggregateTable) rowHeaderTable, sortableTablePreference, true);
                        }
                        // Aggregated columns sit in the row header, so its size is refitted after the
                        // change.
                        pane.resizeRowHeaderTableToFit();
                    }
                    if (flag == 0) {
                        return;
                    }
                }
            }

            // With no pane, the table passed in is used instead; a null table means nothing is added
            // or re-aggregated.
            AggregateTable aggregateTable = table;
            if (flag == 0) {
                if (aggregateTable == null) {
                    return;
                }
                model.addAggregatedColumn(index);
                aggregateTable = table;
            }

            aggregateTable.aggregate();
        }
    }

    /**
     * Checkbox action that switches automatic subtotals on or off for one field.
     */
    static class AutomaticSubtotalAction extends AbstractAction {
        private static final long serialVersionUID = -1343493762779075558L;
        final PivotField field;
        final JTable table;
        final AggregateTableModel model;
        final AggregateTablePopupMenuCustomizer customizer;

        AutomaticSubtotalAction(AggregateTablePopupMenuCustomizer customizer, String name, PivotField field, JTable table, AggregateTableModel model) {
            super(name);
            this.customizer = customizer;
            this.field = field;
            this.table = table;
            this.model = model;
        }

        public void actionPerformed(ActionEvent e) {
            int flag = PivotField.C;
            JCheckBoxMenuItem source = (JCheckBoxMenuItem) e.getSource();
            if (flag == 0) {
                if (source.isSelected()) {
                    // Checked sets automatic subtotals. Unchecked falls back to custom ones if the
                    // field has any, else none, so unchecking keeps custom subtotals in effect.
                    field.setSubtotalType(PivotConstants.SUBTOTAL_AUTOMATIC);
                } else {
                    field.setSubtotalType(field.getCustomSubtotals() != null ? PivotConstants.SUBTOTAL_CUSTOM : PivotConstants.SUBTOTAL_NONE);
                }
            } else {
                field.setSubtotalType(field.getCustomSubtotals() != null ? PivotConstants.SUBTOTAL_CUSTOM : PivotConstants.SUBTOTAL_NONE);
            }

            if (flag == 0) {
                // Only an AggregateTable with hidden columns aggregates through the table; every other
                // case aggregates the model directly.
                if (!(table instanceof AggregateTable)) {
                    model.aggregate();
                    return;
                }

                if (!TableColumnChooser.hasHiddenColumns(table)) {
                    model.aggregate();
                    return;
                }

                ((AggregateTable) table).aggregate();
                return;
            }
            model.aggregate();
        }
    }
}
