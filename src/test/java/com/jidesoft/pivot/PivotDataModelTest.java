/*
 * Tests PivotDataModel over a six-row sales table. By default Region is a row field (area 0),
 * Quarter a column field (area 1) and Sales the data field (area 3); area 2 filters source rows by
 * selected values, and area -1 takes a field out. Each test changes fields or options, calls
 * calculate(), and then reads the row and column header values through labels() and the data cells
 * row by row through data(). The tests cover totals, subtotals, duplicated data fields, sorting,
 * filters, value filters, expansion, hidden values and auto-update on source changes.
 */
package com.jidesoft.pivot;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.table.DefaultTableModel;

import static org.junit.jupiter.api.Assertions.*;

class PivotDataModelTest {
    private DefaultTableModel table;
    private PivotDataModel model;

    @BeforeEach
    void setUp() {
        table = new DefaultTableModel(new Object[][]{
                {"East", "Widget", "Q1", 10}, {"East", "Gadget", "Q1", 20}, {"East", "Widget", "Q2", 30},
                {"West", "Widget", "Q1", 5}, {"West", "Gadget", "Q2", 15}, {"West", "Gadget", "Q2", 25}},
                new Object[]{"Region", "Product", "Quarter", "Sales"});
        model = new PivotDataModel(table);
        place(model.getField("Region"), 0, 0);
        place(model.getField("Quarter"), 1, 0);
        place(model.getField("Sales"), 3, 0);
    }

    /**
     * Sets the area first, then the position within it.
     */
    private static void place(PivotField field, int area, int index) {
        field.setAreaType(area);
        field.setAreaIndex(index);
    }

    /** One label per header Values: "S<type>" for a subtotal, "GT" for the grand total, then the key. */
    private static List<String> labels(HeaderTableModel header) {
        List<String> list = new ArrayList<>();
        for (Object o : header.getValuesList()) {
            Values v = (Values) o;
            // An automatic subtotal shows as "S-1", and custom subtotals show their summary type,
            // as in "S1" and "S2" for Count then Min below.
            list.add(v instanceof GrandTotalValues ? "GT" : (v instanceof SummaryValues ? "S" + ((SummaryValues) v).getSummaryType() : "") + v.toCompoundKey());
        }
        return list;
    }

    private List<Object> data() {
        // Row by row, so a 3 × 3 data table gives nine values.
        List<Object> list = new ArrayList<>();
        DataTableModel d = model.getDataTableModel();
        for (int r = 0; r < d.getRowCount(); r++) {
            for (int c = 0; c < d.getColumnCount(); c++) {
                list.add(d.getValueAt(r, c));
            }
        }
        return list;
    }

    @Test
    void calculateSummarizesCellsAndTotals() {
        model.calculate();
        assertEquals(List.of("[East]", "[West]", "GT"), labels(model.getRowHeaderTableModel()));
        assertEquals(List.of("[Q1]", "[Q2]", "GT"), labels(model.getColumnHeaderTableModel()));
        // Sums come back as Long. East: Q1 10 + 20 = 30, Q2 30, total 60. West: 5, 15 + 25 = 40,
        // 45. Grand: 35, 70, 105.
        assertEquals(List.of(30L, 30L, 60L, 5L, 40L, 45L, 35L, 70L, 105L), data());
        model.getField("Sales").setSummaryType(PivotConstants.SUMMARY_COUNT);
        model.getField("Sales").setGrandTotalSummaryType(PivotConstants.SUMMARY_MAX);
        model.setDisplayGrandTotalFirstForRow(true);
        model.calculate();
        // The grand total row now comes first and uses Max (Q1 20, Q2 30, all 30). Cells count
        // rows (East 2, 1; West 1, 2), and each row's grand total column takes the Max (East 30,
        // West 25).
        assertEquals(List.of(20, 30, 30, 2, 1, 30, 1, 2, 25), data());
    }

    @Test
    void subtotalsAndGrandTotalRows() {
        place(model.getField("Product"), 0, 1);
        // With Sales out of the data area there is no data field. Product nests under Region, and
        // each region gets an automatic subtotal.
        model.getField("Sales").setAreaType(-1);
        model.calculate();
        assertEquals(List.of("[East, Gadget]", "[East, Widget]", "S-1[East]", "[West, Gadget]", "[West, Widget]", "S-1[West]", "GT"),
                labels(model.getRowHeaderTableModel()));
        HeaderTableModel rows = model.getRowHeaderTableModel();
        // A Product cell's parent is the Region cell of its row, and rows 0 and 1 share the same
        // East object.
        assertSame(rows.getValueAt(0, 0), ((DefaultExpandableValue) rows.getValueAt(0, 1)).getParent());
        assertSame(rows.getValueAt(0, 0), rows.getValueAt(1, 0));
        // A Mean copy of Sales becomes the second data field. Region's custom Count and Min give
        // two subtotal rows per region. With no column grand total, the data table has 2 quarters
        // × 2 fields = 4 columns.
        PivotField sales2 = model.duplicateField(model.getField("Sales"));
        model.getField("Sales").setAreaType(3);
        place(sales2, 3, 1);
        sales2.setSummaryType(PivotConstants.SUMMARY_MEAN);
        model.getField("Region").setSubtotalType(PivotConstants.SUBTOTAL_CUSTOM);
        model.getField("Region").setCustomSubtotals(new int[]{PivotConstants.SUMMARY_COUNT, PivotConstants.SUMMARY_MIN});
        model.setShowGrandTotalForColumn(false);
        model.calculate();
        assertEquals(List.of("[East, Gadget]", "[East, Widget]", "S1[East]", "S2[East]", "[West, Gadget]", "[West, Widget]", "S1[West]", "S2[West]", "GT"),
                labels(model.getRowHeaderTableModel()));
        assertEquals(4, model.getDataTableModel().getColumnCount());
        // row S2[East] (min): Q1 sales, Q1 mean-field, Q2, Q2
        assertEquals(List.of(10, 10, 30, 30), data().subList(12, 16));
        // East/Gadget has only a Q1 row of 20: the sum is Long 20, the mean is Double 20.0, and
        // the Q2 cells are null.
        assertEquals(Arrays.asList(20L, 20.0, null, null), data().subList(0, 4));
        // Only a duplicate can be removed, which leaves the original four fields.
        assertTrue(model.removeDuplicatedField(sales2));
        assertFalse(model.removeDuplicatedField(model.getField("Sales")));
        assertEquals(4, model.getFields().length);
    }

    @Test
    void sortingByValueAndByDataColumn() {
        PivotField region = model.getField("Region");
        // Regions sort descending by value. The grand total stays last.
        region.setAscending(false);
        model.calculate();
        assertEquals(List.of("[West]", "[East]", "GT"), labels(model.getRowHeaderTableModel()));
        Values q2 = model.getColumnHeaderTableModel().getValuesAt(1);
        // Orders regions by the Sales sums under Q2, descending: West 40 before East 30. Under Q1
        // below, East 30 beats West 5.
        region.setSortByColumnKeys(q2);
        region.setSortByDataFieldModelIndex(3);
        region.setSortByAscending(false);
        model.calculate();
        assertEquals(List.of("[West]", "[East]", "GT"), labels(model.getRowHeaderTableModel()));
        region.setSortByColumnKeys(model.getColumnHeaderTableModel().getValuesAt(0));
        model.calculate();
        assertEquals(List.of("[East]", "[West]", "GT"), labels(model.getRowHeaderTableModel()));
        PivotField quarter = model.getField("Quarter");
        // Row 1 is West at this point. Its Q2 sum of 40 beats Q1's 5, so Q2 comes first when
        // descending.
        quarter.setSortByRowKeys(model.getRowHeaderTableModel().getValuesAt(1));
        quarter.setSortByAscending(false);
        model.calculate();
        assertEquals(List.of("[Q2]", "[Q1]", "GT"), labels(model.getColumnHeaderTableModel()));
    }

    @Test
    void filtersRemoveSourceRows() {
        PivotField product = model.getField("Product");
        // Only Widget rows count. West has no Widget in Q2, so that cell is null. Grand: Q1 15, Q2
        // 30, total 45.
        place(product, 2, 0);
        product.setSelectedPossibleValues(new Object[]{"Widget"});
        model.calculate();
        assertEquals(Arrays.asList(10L, 30L, 40L, 5L, null, 5L, 15L, 30L, 45L), data());
        product.setSelectedPossibleValues(null);
        // Widget is now excluded. The Region filter drops rows for which it returns true, so West
        // goes. Only East/Gadget/Q1 = 20 is left, leaving one quarter column.
        product.setFilteredPossibleValues(new Object[]{"Widget"});
        model.getField("Region").setFilter(value -> "West".equals(value));
        model.calculate();
        assertEquals(List.of("[East]", "GT"), labels(model.getRowHeaderTableModel()));
        assertEquals(List.of(20L, 20L, 20L, 20L), data());
        // Possible values still list both products, whatever the filters.
        assertEquals(List.of("Gadget", "Widget"), List.of(product.getPossibleValues()));
    }

    @Test
    void valueFiltersRemoveValuesByTheFilterFieldSummary() {
        PivotField region = model.getField("Region");
        // A value filter removes a value when it returns true. With no filter field nothing is
        // removed; with Sales as the filter field, West's 45 is under 50 and is dropped, while
        // East's 60 stays.
        region.setValueFilters(new com.jidesoft.filter.Filter[]{value -> ((Long) value) < 50});
        model.calculate();
        assertEquals(List.of("[East]", "[West]", "GT"), labels(model.getRowHeaderTableModel()));
        region.setFilterField(model.getField("Sales"));
        model.calculate();
        assertEquals(List.of("[East]", "GT"), labels(model.getRowHeaderTableModel()));
        assertEquals(List.of(30L, 30L, 60L, 30L, 30L, 60L), data());
        // under Q2 alone East sums 30 and West 40
        region.setValueFilters(new com.jidesoft.filter.Filter[]{value -> ((Long) value) < 35});
        // Under Q2, East's 30 is under 35 and is dropped, and West's 40 stays.
        region.setFilterBaseValues((Values) model.getColumnHeaderTableModel().findValues(new Object[]{"Q2"}));
        model.calculate();
        assertEquals(List.of("[West]", "GT"), labels(model.getRowHeaderTableModel()));
        assertEquals(List.of(5L, 40L, 45L, 5L, 40L, 45L), data());
    }

    @Test
    void expansionCollapsesToTotalsAndRestores() {
        place(model.getField("Product"), 0, 1);
        // Quarter is removed, leaving one data column. East collapses to its total 20 + 40 = 60.
        model.getField("Quarter").setAreaType(-1);
        model.calculate();
        HeaderTableModel rows = model.getRowHeaderTableModel();
        rows.collapse(0, 0);
        assertEquals(List.of("[East]", "[West, Gadget]", "[West, Widget]", "S-1[West]", "GT"), labels(rows));
        assertEquals(List.of(60L, 40L, 5L, 45L, 105L), data());
        Map state = rows.getExpansionState();
        // The expansion map is looked up with the text "[East]".
        assertEquals(Boolean.FALSE, state.get("[East]"));
        rows.expand(0);
        assertEquals(7, rows.getRowCount());
        // The one-argument collapse folds both regions. The saved state, reapplied and
        // recalculated, brings back the five-row view with only East collapsed.
        rows.collapse(0);
        assertEquals(List.of("[East]", "[West]", "GT"), labels(rows));
        rows.setExpansionState(state);
        model.calculate();
        assertEquals(5, rows.getRowCount());
    }

    @Test
    void hiddenValuesRowsAndColumnsLeaveHeaders() {
        model.calculate();
        HeaderTableModel rows = model.getRowHeaderTableModel();
        HeaderTableModel columns = model.getColumnHeaderTableModel();
        model.addHiddenValues(new DefaultValues(new Object[]{"East"}));
        // One value hides a row and the other a column. Each is counted in its own list.
        model.addHiddenValues(new DefaultValues(new Object[]{"Q2"}));
        model.calculate();
        assertEquals(List.of("[West]", "GT"), labels(rows));
        assertEquals(List.of("[Q1]", "GT"), labels(columns));
        assertEquals(1, model.getHiddenRowValues().length);
        assertEquals(1, model.getHiddenColumnValues().length);
        PivotField sales = model.getField("Sales");
        model.addHiddenRow(rows.getValuesAt(0), sales);
        // West's row and the grand total column are blanked. The grand total Q1 cell still reads
        // 35 = 30 + 5, so hidden values do not reduce totals. The third argument is stored as the
        // hidden column's third element.
        model.addHiddenColumn(columns.getValuesAt(1), sales, "40");
        DataTableModel data = model.getDataTableModel();
        assertNull(data.getValueAt(0, 0));
        assertNull(data.getValueAt(1, 1));
        assertEquals(35L, data.getValueAt(1, 0));
        assertEquals("40", model.getHiddenColumns()[0][2]);
    }

    @Test
    void autoUpdateFollowsSourceChanges() {
        model.calculate();
        List<Integer> rowCounts = new ArrayList<>();
        // Records the row header count at each "dataModelChanged" event.
        model.addPropertyChangeListener(e -> {
            if ("dataModelChanged".equals(e.getPropertyName())) {
                rowCounts.add(model.getRowHeaderTableModel().getRowCount());
            }
        });
        table.addRow(new Object[]{"North", "Widget", "Q1", 7});
        assertEquals(4, rowCounts.get(0), "the first notice already sees the new row");
        // North sorts between East and West.
        assertEquals(List.of("[East]", "[North]", "[West]", "GT"), labels(model.getRowHeaderTableModel()));
        table.addRow(new Object[]{"North", "Gadget", "Q2", 1});
        // North is the second row: Q1 7, Q2 1, total 8.
        assertEquals(List.of(7L, 1L, 8L), data().subList(3, 6));
        table.setValueAt(100, 0, 3);
        // East/Q1 becomes 100 + 20 = 120. Removing that row leaves 20.
        assertEquals(120L, model.getDataTableModel().getValueAt(0, 0));
        table.removeRow(0);
        assertEquals(20L, model.getDataTableModel().getValueAt(0, 0));
        model.setAutoUpdate(false);
        table.removeRow(0);
        // With auto-update off, removing the Gadget row leaves the stale 20.
        assertEquals(20L, model.getDataTableModel().getValueAt(0, 0));
    }
}
