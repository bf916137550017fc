/*
 * Tests AggregateTable, which groups flat source rows by the aggregated columns and adds summary
 * rows, and AggregateTablePane, which moves aggregated columns into a row header table. It also
 * covers header-click and programmatic sorting, the header popup customizer, and layout
 * persistence. Helpers build a four-row source (sales), an aggregated table (table), a row-by-row
 * string form of any model (rows), and popup menu lookups (item, click). Each configuration change
 * is followed by aggregate() or a popup action, and the rows are then compared as strings.
 */
package com.jidesoft.pivot;

import com.jidesoft.grid.ISortableTableModel.SortItem;
import com.jidesoft.grid.SortableTableModel;
import org.junit.jupiter.api.Test;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import static org.junit.jupiter.api.Assertions.*;

class AggregateTableTest {
    /**
     * East has two A rows (10, 5) and a B row (20), and West has one A row (7). Only Sales reports
     * Integer; the rest report String.
     */
    static DefaultTableModel sales() {
        return new DefaultTableModel(new Object[][]{{"East", "A", 10}, {"East", "B", 20}, {"East", "A", 5}, {"West", "A", 7}},
                new Object[]{"Region", "Product", "Sales"}) {
            @Override
            public Class<?> getColumnClass(int column) {
                return column == 2 ? Integer.class : String.class;
            }
        };
    }

    /**
     * Aggregated columns are source model indices in grouping order. aggregate() is called after
     * setting them, as the tests do after each later configuration change.
     */
    static AggregateTable table(TableModel source, int... aggregated) {
        AggregateTable table = new AggregateTable(source);
        table.getAggregateTableModel().setAggregatedColumns(aggregated);
        table.aggregate();
        return table;
    }

    /**
     * The rows as "value|value|value" in the table's (sorted) row order.
     */
    static List<String> rows(TableModel model) {
        // String.valueOf turns null cells into "null", which marks the blank group cells of
        // summary rows.
        List<String> rows = new ArrayList<>();
        for (int r = 0; r < model.getRowCount(); r++) {
            List<String> cells = new ArrayList<>();
            for (int c = 0; c < model.getColumnCount(); c++) {
                cells.add(String.valueOf(model.getValueAt(r, c)));
            }
            rows.add(String.join("|", cells));
        }
        return rows;
    }

    @Test
    void groupsRowsWithSubtotalsAndGrandTotal() {
        DefaultTableModel source = sales();
        AggregateTablePane pane = new AggregateTablePane(table(source, 0, 1));
        AggregateTable table = (AggregateTable) pane.getMainTable();
        // Each group keeps source order (East/A 10 before 5) and is followed by its subtotal: A =
        // 15, B = 20, East = 35, West = 7. The grand total 10 + 20 + 5 + 7 = 42 comes last.
        assertEquals(Arrays.asList("East|A|10", "East|A|5", "East|A|15", "East|B|20", "East|B|20", "East|null|35",
                "West|A|7", "West|A|7", "West|null|7", "null|null|42"), rows(table.getAggregateTableModel()));
        // aggregated columns in the row header, the rest in the main table
        assertEquals(2, pane.getRowHeaderTable().getColumnCount());
        assertEquals("Sales", pane.getMainTable().getColumnName(0));
        AggregateTable header = (AggregateTable) pane.getRowHeaderTable();
        // each group's value once, summaries labelled
        assertEquals("East", String.valueOf(header.getShownValue(0, 0)));
        // Row 1 is East's second row, so its Region cell shows nothing. Only a group's first row
        // shows the value.
        assertNull(header.getShownValue(1, 0));
        assertEquals("A Total", header.getShownValue(2, 1));
        assertEquals("B", String.valueOf(header.getShownValue(3, 1)));
        assertEquals("Grand Total", header.getShownValue(9, 0));

        // the icon shows on a group's value only
        assertTrue(((HeaderExpandablePanel) header.prepareRenderer(header.getCellRenderer(0, 0), 0, 0)).isExpandIconVisible(header));
        assertFalse(((HeaderExpandablePanel) header.prepareRenderer(header.getCellRenderer(1, 0), 1, 0)).isExpandIconVisible(header));
        // a click on East's icon collapses it to one row holding its summary, a second expands it
        MouseEvent press = new MouseEvent(header, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1);
        header.dispatchEvent(press);
        // Collapsed, East keeps only its subtotal row.
        assertEquals(Arrays.asList("East|null|35", "West|A|7", "West|A|7", "West|null|7", "null|null|42"), rows(table.getAggregateTableModel()));
        header.dispatchEvent(press);
        // A second press on the same cell expands East back to all ten rows.
        assertEquals(10, table.getRowCount());

        // a source change shows at once; a custom subtotal and no grand total
        source.addRow(new Object[]{"West", "B", 1});
        assertEquals(12, table.getRowCount());
        PivotField product = table.getAggregateTableModel().getPivotDataModel().getField("Product");
        // Product gets no subtotals. Region counts its source rows instead of summing (East 3,
        // West 2), and the grand total row is dropped.
        product.setSubtotalType(PivotConstants.SUBTOTAL_NONE);
        PivotField region = table.getAggregateTableModel().getPivotDataModel().getField("Region");
        region.setSubtotalType(PivotConstants.SUBTOTAL_CUSTOM);
        region.setCustomSubtotals(new int[]{PivotConstants.SUMMARY_COUNT});
        table.getAggregateTableModel().getPivotDataModel().setShowGrandTotalForRow(false);
        table.aggregate();
        assertEquals(Arrays.asList("East|A|10", "East|A|5", "East|B|20", "East|null|3", "West|A|7", "West|B|1", "West|null|2"),
                rows(table.getAggregateTableModel()));
        // Row 6 is West's summary, labelled with the value and the summary name.
        assertEquals("West Count", header.getShownValue(6, 0));
    }

    @Test
    void sortingKeepsSummaryRowsInPlace() {
        AggregateTable table = table(sales(), 0, 1);
        SortableTableModel sortable = (SortableTableModel) table.getModel();
        // The Sales sort reorders rows only within each group (East/A 5 before 10). Subtotals stay
        // after their groups.
        sortable.setSortingColumns(Arrays.asList(new SortItem(2, true)));
        assertEquals(Arrays.asList("East|A|5", "East|A|10", "East|A|15", "East|B|20", "East|B|20", "East|null|35",
                "West|A|7", "West|A|7", "West|null|7", "null|null|42"), rows(sortable));
        // clicks on the Region header: ascending, then descending
        MouseEvent click = new MouseEvent(table.getTableHeader(), MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1);
        table.getTableHeader().dispatchEvent(click);
        table.getTableHeader().dispatchEvent(click);
        assertEquals(Arrays.asList("West|A|7", "West|A|7", "West|null|7", "East|A|10", "East|A|5", "East|A|15", "East|B|20", "East|B|20",
                "East|null|35", "null|null|42"), rows(sortable));
        // without subtotals the grand total row still stays last
        for (PivotField field : table.getAggregateTableModel().getPivotDataModel().getRowFields()) {
            field.setSubtotalType(PivotConstants.SUBTOTAL_NONE);
        }
        table.aggregate();
        // Only the grand total row is left, still last: 42.
        assertEquals(Arrays.asList("West|A|7", "East|A|10", "East|A|5", "East|B|20", "null|null|42"), rows(sortable));
    }

    /**
     * The item at the path of the popup the customizer builds for the view column.
     */
    static JMenuItem item(JTable table, int column, String... path) {
        // Walks the path level by level, matching item text and stepping into a JMenu's children.
        // A missing step fails with the text that was not found.
        JPopupMenu popup = new JPopupMenu();
        new AggregateTablePopupMenuCustomizer().customizePopupMenu(table.getTableHeader(), popup, column);
        Component[] items = popup.getComponents();
        JMenuItem item = null;
        for (String text : path) {
            item = (JMenuItem) Arrays.stream(items).filter(c -> c instanceof JMenuItem && text.equals(((JMenuItem) c).getText()))
                    .findFirst().orElseThrow(() -> new AssertionError(text));
            if (item instanceof JMenu) {
                items = ((JMenu) item).getMenuComponents();
            }
        }
        return item;
    }

    static void click(JTable table, int column, String... path) {
        // doClick(0) fires the item's action with no press delay.
        item(table, column, path).doClick(0);
    }

    @Test
    void popupActionsChangeTheAggregation() {
        // Only Region is aggregated, so main view column 0 is Product at first.
        AggregateTablePane pane = new AggregateTablePane(table(sales(), 0));
        AggregateTableModel model = ((AggregateTable) pane.getMainTable()).getAggregateTableModel();
        IPivotDataModel pivot = model.getPivotDataModel();
        // The grand total summary starts as Sum, shown by its selected item.
        assertTrue(item(pane.getMainTable(), 0, "Grand Total", "Sum").isSelected());
        // Adds Product (model index 1) after Region. Main column 0 is then Sales, the column the
        // later Summary Type and Grand Total clicks act on.
        click(pane.getMainTable(), 0, "Aggregate This Column");
        assertArrayEquals(new int[]{0, 1}, model.getAggregatedColumnsInPivotFields());
        assertEquals(2, pane.getRowHeaderTable().getColumnCount());
        // Turns automatic subtotals off for Product, then Region. Region then gets a Max custom
        // subtotal.
        click(pane.getRowHeaderTable(), 1, "Automatic Subtotal");
        click(pane.getRowHeaderTable(), 0, "Automatic Subtotal");
        click(pane.getRowHeaderTable(), 0, "Custom Subtotals", "Max");
        click(pane.getMainTable(), 0, "Summary Type", "Mean");
        click(pane.getMainTable(), 0, "Grand Total", "Hide Grand Total");
        assertFalse(pivot.isShowGrandTotalForRow());
        // With no Product subtotals, Region's Max gives East 20 and West 7. The data rows still
        // show raw values.
        assertEquals(Arrays.asList("East|A|10", "East|A|5", "East|B|20", "East|null|20", "West|A|7", "West|null|7"), rows(model));
        assertEquals(PivotConstants.SUMMARY_MEAN, pivot.getField("Sales").getSummaryType());
        click(pane.getMainTable(), 0, "Grand Total", "Show Grand Total");
        assertTrue(pivot.isShowGrandTotalForRow());
        // The grand total, shown again, becomes the minimum of 10, 20, 5 and 7, which is 5, on row
        // 6.
        click(pane.getMainTable(), 0, "Grand Total", "Min");
        assertEquals("null|null|5", rows(model).get(6));
        // Clicking the already selected Max again clears it, leaving Region without subtotals.
        click(pane.getRowHeaderTable(), 0, "Custom Subtotals", "Max");
        assertEquals(PivotConstants.SUBTOTAL_NONE, pivot.getField("Region").getSubtotalType());
        click(pane.getRowHeaderTable(), 0, "Stop Aggregating This Column");
        assertArrayEquals(new int[]{1}, model.getAggregatedColumnsInPivotFields());
        assertEquals("Product", pane.getRowHeaderTable().getColumnName(0));
        // Regrouped by Product: the A rows are East 10, East 5 and West 7, then B's East 20.
        // Region moves to the main table. There are no subtotals, and the grand total is still Min
        // 5.
        assertEquals(Arrays.asList("A|East|10", "A|East|5", "A|West|7", "B|East|20", "null|null|5"), rows(model));
        // without aggregated columns every plain row shows
        click(pane.getRowHeaderTable(), 0, "Stop Aggregating This Column");
        // With no aggregated columns, rows are the source in its own order, with no summary rows.
        assertEquals(Arrays.asList("East|A|10", "East|B|20", "East|A|5", "West|A|7"), rows(model));
    }

    @Test
    void saveAndLoadRoundTrip() throws Exception {
        DefaultTableModel source = sales();
        // Groups by Product first, then Region.
        AggregateTablePane pane = new AggregateTablePane(table(source, 1, 0));
        AggregateTable table = (AggregateTable) pane.getMainTable();
        table.setVersion("2");
        IPivotDataModel pivot = table.getAggregateTableModel().getPivotDataModel();
        pivot.setShowGrandTotalForRow(false);
        pivot.getField("Product").setSubtotalType(PivotConstants.SUBTOTAL_CUSTOM);
        pivot.getField("Product").setCustomSubtotals(new int[]{PivotConstants.SUMMARY_COUNT});
        pivot.getField("Sales").setSummaryType(PivotConstants.SUMMARY_MAX);
        table.aggregate();
        // Both the preferred and the current width are set to 123, so the saved layout carries
        // 123.
        table.getColumnModel().getColumn(0).setPreferredWidth(123);
        table.getColumnModel().getColumn(0).setWidth(123);
        ((SortableTableModel) table.getModel()).setSortingColumns(Arrays.asList(new SortItem(2, false)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AggregateTablePersistenceUtils.save(table, out);

        // A fresh pane over the same source with nothing aggregated. All the state below must come
        // from the saved layout.
        AggregateTablePane other = new AggregateTablePane(new AggregateTable(source));
        AggregateTable loaded = (AggregateTable) other.getMainTable();
        AggregateTablePersistenceUtils.load(loaded, new ByteArrayInputStream(out.toByteArray()));
        assertEquals("2", loaded.getVersion());
        assertArrayEquals(new int[]{1, 0}, loaded.getAggregateTableModel().getAggregatedColumnsInPivotFields());
        assertEquals(Arrays.asList("Product", "Region"), Arrays.asList(other.getRowHeaderTable().getColumnName(0), other.getRowHeaderTable().getColumnName(1)));
        assertEquals(123, loaded.getColumnModel().getColumn(0).getWidth());
        assertEquals(rows(table.getModel()), rows(loaded.getModel()));
        assertEquals(Arrays.asList("A|East|10", "A|East|5", "A|East|10", "A|West|7", "A|West|7", "A|null|3", "B|East|20", "B|East|20", "B|null|1"),
                rows(loaded.getModel()));
        assertEquals("2", AggregateTablePersistenceUtils.getVersion(new ByteArrayInputStream(out.toByteArray())));
        // A matching layout passes quietly. Renaming "Sales" to "Profit" in the saved XML names a
        // column the source lacks, and the check throws.
        AggregateTablePersistenceUtils.isLayoutValid(loaded, new ByteArrayInputStream(out.toByteArray()));
        byte[] renamed = out.toString("UTF-8").replace("\"Sales\"", "\"Profit\"").getBytes("UTF-8");
        assertThrows(IllegalArgumentException.class, () -> AggregateTablePersistenceUtils.isLayoutValid(loaded, new ByteArrayInputStream(renamed)));
        // a pane's layout loaded into a bare table, and a file with no component element, keep the column model listener
        AggregateTable bare = new AggregateTable(source);
        // The listener list is captured before loading and compared after both the successful load
        // and the failed one.
        List<TableColumnModelListener> listeners = Arrays.asList(((DefaultTableColumnModel) bare.getColumnModel()).getColumnModelListeners());
        AggregateTablePersistenceUtils.load(bare, new ByteArrayInputStream(out.toByteArray()));
        assertEquals(listeners, Arrays.asList(((DefaultTableColumnModel) bare.getColumnModel()).getColumnModelListeners()));
        assertThrows(IllegalArgumentException.class, () -> AggregateTablePersistenceUtils.load(bare, new ByteArrayInputStream("<layout/>".getBytes("UTF-8"))));
        assertEquals(listeners, Arrays.asList(((DefaultTableColumnModel) bare.getColumnModel()).getColumnModelListeners()));
    }
}
