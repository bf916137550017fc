// Stand-in for the outside component library.
package com.jidesoft.grid;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import javax.swing.JTable;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * Column lookup and the saving and restoring of column order, widths and sort state.
 */
public class TableUtils {
    private static final String COLUMN_ORDERS = "TableUtils.columnOrders";

    /**
     * @return the index of the model column with that name, or -1.
     */
    public static int findColumnIndex(TableModel model, String name) {
        for (int i = 0; i < model.getColumnCount(); i++) {
            if (model.getColumnName(i).equals(name)) {
                return i;
            }
        }
        return -1;
    }

    private static JTable[] tables(TableScrollPane pane) {
        return new JTable[]{pane.getRowHeaderTable(), pane.getMainTable()};
    }

    private static String nameOf(JTable table, TableColumn column) {
        return table.getModel().getColumnName(column.getModelIndex());
    }

    /**
     * @return the view order and widths of the columns of both tables, keyed by column name: one
     * line per table of name and width pairs.
     */
    public static String getTablePreferenceByName(TableScrollPane pane) {
        StringBuilder sb = new StringBuilder();
        for (JTable table : tables(pane)) {
            if (table != null) {
                TableColumnModel columns = table.getColumnModel();
                for (int i = 0; i < columns.getColumnCount(); i++) {
                    sb.append(nameOf(table, columns.getColumn(i))).append('\t').append(columns.getColumn(i).getWidth()).append('\t');
                }
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    /**
     * Restores what {@link #getTablePreferenceByName} saved; columns no longer present are skipped.
     */
    public static void setTablePreferenceByName(TableScrollPane pane, String preference) {
        if (preference == null) {
            return;
        }
        String[] lines = preference.split("\n", -1);
        JTable[] tables = tables(pane);
        for (int t = 0; t < tables.length && t < lines.length; t++) {
            if (tables[t] == null || lines[t].isEmpty()) {
                continue;
            }
            String[] tokens = lines[t].split("\t");
            TableColumnModel columns = tables[t].getColumnModel();
            int target = 0;
            for (int i = 0; i + 1 < tokens.length; i += 2) {
                for (int v = target; v < columns.getColumnCount(); v++) {
                    if (nameOf(tables[t], columns.getColumn(v)).equals(tokens[i])) {
                        columns.moveColumn(v, target);
                        TableColumn column = columns.getColumn(target++);
                        column.setPreferredWidth(Integer.parseInt(tokens[i + 1]));
                        column.setWidth(column.getPreferredWidth());
                        break;
                    }
                }
            }
        }
    }

    /**
     * @param byName true to key the sort columns by name, so the preference survives a rebuild of
     *               the columns; false to key them by model index.
     * @return the sort state of the table's sortable model, or null when there is none.
     */
    public static String getSortableTablePreference(JTable table, boolean byName) {
        ISortableTableModel model = (ISortableTableModel) TableModelWrapperUtils.getActualTableModel(table.getModel(), ISortableTableModel.class);
        if (model == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (ISortableTableModel.SortItem item : model.getSortingColumns()) {
            sb.append(byName ? model.getColumnName(item.getColumn()) : "" + item.getColumn()).append('\t').append(item.isAscending() ? 1 : 0).append('\t');
        }
        return sb.toString();
    }

    public static void setSortableTablePreference(JTable table, String preference, boolean byName) {
        ISortableTableModel model = (ISortableTableModel) TableModelWrapperUtils.getActualTableModel(table.getModel(), ISortableTableModel.class);
        if (model == null || preference == null) {
            return;
        }
        List<ISortableTableModel.SortItem> items = new ArrayList<>();
        String[] tokens = preference.split("\t");
        for (int i = 0; i + 1 < tokens.length; i += 2) {
            int column = byName ? findColumnIndex(model, tokens[i]) : Integer.parseInt(tokens[i]);
            if (column >= 0 && column < model.getColumnCount()) {
                items.add(new ISortableTableModel.SortItem(column, "1".equals(tokens[i + 1])));
            }
        }
        model.setSortingColumns(items);
    }

    /**
     * Remembers the current column orders of the pane (as a client property).
     */
    public static void saveColumnOrders(TableScrollPane pane) {
        pane.putClientProperty(COLUMN_ORDERS, getTablePreferenceByName(pane));
    }

    public static void clearColumnOrdersMemory(TableScrollPane pane) {
        pane.putClientProperty(COLUMN_ORDERS, null);
    }

    /**
     * Applies saved widths and view order to the pane's tables. View indexes count the row-header
     * columns first.
     *
     * @param nameToViewIndex column name to saved view index; negative means not shown
     * @param excludedNames   names left as they are, or null
     * @param tokens          count, table width, then per column: name, model index, max, min,
     *                        preferred width and width ("-1" or "null" when unknown)
     * @param count           the number of columns in nameToViewIndex
     * @param adjustOrder     whether to move the columns to their saved view indexes
     * @param scaleWidths     whether to scale the widths by the current to the saved table width
     */
    public static void adjustColumnOrderAndWidth(TableScrollPane pane, Map<String, Integer> nameToViewIndex, Collection<String> excludedNames,
                                                 String[] tokens, int count, boolean adjustOrder, boolean scaleWidths) {
        adjust(tables(pane), nameToViewIndex, excludedNames, tokens, count, adjustOrder, scaleWidths);
    }

    public static void adjustColumnOrderAndWidth(JTable table, Map<String, Integer> nameToViewIndex, Collection<String> excludedNames,
                                                 String[] tokens, int count, boolean adjustOrder, boolean scaleWidths) {
        adjust(new JTable[]{table}, nameToViewIndex, excludedNames, tokens, count, adjustOrder, scaleWidths);
    }

    private static int parse(String s) {
        try {
            return Integer.parseInt(s.trim());
        }
        catch (RuntimeException e) {
            return -1;
        }
    }

    private static void adjust(JTable[] tables, Map<String, Integer> nameToViewIndex, Collection<String> excludedNames,
                               String[] tokens, int count, boolean adjustOrder, boolean scaleWidths) {
        int savedWidth = tokens.length > 1 ? parse(tokens[1]) : -1;
        List<Object[]> placed = new ArrayList<>();
        for (int i = 2; i + 5 < tokens.length; i += 6) {
            String name = tokens[i];
            if (excludedNames != null && excludedNames.contains(name)) {
                continue;
            }
            int modelIndex = parse(tokens[i + 1]);
            int offset = 0;
            search:
            for (JTable table : tables) {
                if (table == null) {
                    continue;
                }
                TableColumnModel columns = table.getColumnModel();
                for (int v = 0; v < columns.getColumnCount(); v++) {
                    TableColumn column = columns.getColumn(v);
                    if (modelIndex >= 0 ? column.getModelIndex() == modelIndex : nameOf(table, column).equals(name)) {
                        double scale = scaleWidths && savedWidth > 0 && table.getWidth() > 0 ? table.getWidth() / (double) savedWidth : 1;
                        int max = parse(tokens[i + 2]), min = parse(tokens[i + 3]);
                        int preferred = parse(tokens[i + 4]), width = parse(tokens[i + 5]);
                        if (max >= 0) {
                            column.setMaxWidth(max);
                        }
                        if (min >= 0) {
                            column.setMinWidth(min);
                        }
                        if (preferred >= 0) {
                            column.setPreferredWidth((int) (preferred * scale));
                        }
                        if (width >= 0) {
                            column.setWidth((int) (width * scale));
                        }
                        Integer viewIndex = nameToViewIndex == null ? null : nameToViewIndex.get(name);
                        if (viewIndex != null && viewIndex - offset >= 0 && viewIndex - offset < columns.getColumnCount()) {
                            placed.add(new Object[]{viewIndex - offset, table, column});
                        }
                        break search;
                    }
                }
                offset += columns.getColumnCount();
            }
        }
        if (adjustOrder && count > 0) {
            placed.sort((a, b) -> (Integer) a[0] - (Integer) b[0]);
            for (Object[] p : placed) {
                TableColumnModel columns = ((JTable) p[1]).getColumnModel();
                for (int v = 0; v < columns.getColumnCount(); v++) {
                    if (columns.getColumn(v) == p[2]) {
                        columns.moveColumn(v, (Integer) p[0]);
                        break;
                    }
                }
            }
        }
    }
}
