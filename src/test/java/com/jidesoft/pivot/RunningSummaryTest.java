/*
 * Checks how a running summary on Sales adds entries to a small pivot of sales by region and
 * quarter. The cases are running totals that restart per region, differences from the previous,
 * next or a chosen quarter, hidden original data, and the text round trip of a compare-to target.
 * Each test lays out fields with place, recomputes with calculate and reads the result through
 * rows. rows flattens every row header into its marker, its compound key and its data cells.
 */
package com.jidesoft.pivot;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import static org.junit.jupiter.api.Assertions.*;

/**
 * JUnit Jupiter makes a new instance for each test method by default, so each test starts from a
 * fresh model and field layouts don't carry over.
 */
class RunningSummaryTest {
    /**
     * Sales per quarter over both regions: Q1 10+1=11, Q2 20+2=22, Q3 5 (East only), 38 in all.
     * These are the sums in the expected total rows below.
     */
    private final PivotDataModel model = new PivotDataModel(new DefaultTableModel(new Object[][]{
            {"East", "Q1", 10, 1}, {"East", "Q2", 20, 2}, {"East", "Q3", 5, 3}, {"West", "Q1", 1, 4}, {"West", "Q2", 2, 5}},
            new Object[]{"Region", "Quarter", "Sales", "Units"}));
    private final PivotField sales = model.getField("Sales");

    /**
     * Puts row in the row area, row2 (if given) in the row area at index 1, column (if given) in
     * the column area, and Sales in the data area. It then gives Sales a single running summary
     * based on Quarter and returns it, so a test can set its range or compare-to target.
     */
    private RunningSummary place(String row, String row2, String column, int type, Object compareTo) {
        model.getField(row).setAreaType(PivotConstants.AREA_ROW);
        if (row2 != null) {
            model.getField(row2).setAreaType(PivotConstants.AREA_ROW);
            model.getField(row2).setAreaIndex(1);
        }
        if (column != null) {
            model.getField(column).setAreaType(PivotConstants.AREA_COLUMN);
        }
        sales.setAreaType(PivotConstants.AREA_DATA);
        RunningSummary summary = new RunningSummary();
        summary.setRunningType(type);
        summary.setBaseOnField(model.getField("Quarter"));
        summary.setCompareTo(compareTo);
        sales.setRunningSummaryList(List.of(summary));
        return summary;
    }

    /** One entry per row header Values ("R" marks a running entry), then its data cells. */
    private List<String> rows() {
        List<String> list = new ArrayList<>();
        DataTableModel data = model.getDataTableModel();
        for (int r = 0; r < data.getRowCount(); r++) {
            Values v = (Values) model.getRowHeaderTableModel().getValuesList().get(r);
            // R is tested first, for running entries. T marks any other subclass of DefaultValues,
            // which here are the subtotal and grand total rows. A plain DefaultValues gets no
            // marker.
            StringBuilder s = new StringBuilder(v instanceof RunningSummaryValues ? "R" : v instanceof DefaultValues && v.getClass() != DefaultValues.class ? "T" : "");
            s.append(v.toCompoundKey());
            for (int c = 0; c < data.getColumnCount(); c++) {
                s.append(' ').append(data.getValueAt(r, c));
            }
            list.add(s.toString());
        }
        return list;
    }

    @Test
    void runningTotalRestartsAtEachRangeValue() {
        // With Region as the range, the total restarts per region: East 10, 10+20=30, 30+5=35,
        // then West 1, 1+2=3. The grand total 38 stays a plain sum.
        place("Region", "Quarter", null, RunningSummary.RUNNING_TOTAL, null).setRangeInField(model.getField("Region"));
        model.calculate();
        assertEquals(List.of("[East, Q1] 10", "R[East, Q1] 10", "[East, Q2] 20", "R[East, Q2] 30", "[East, Q3] 5", "R[East, Q3] 35",
                "T[East] 35", "[West, Q1] 1", "R[West, Q1] 1", "[West, Q2] 2", "R[West, Q2] 3", "T[West] 3", "T[] 38"), rows());
    }

    @Test
    void differenceFromPreviousNextAndChosenValues() {
        // Previous: East Q2 20-10=10, Q3 5-20=-15. Q1 has nothing before it, so its difference is
        // null, and West has no Q3, so both of those cells are null.
        RunningSummary summary = place("Region", null, "Quarter", RunningSummary.DIFFERENCE_FROM, PivotConstants.COMPARE_TO_PREVIOUS);
        model.calculate();
        // columns: Q1, its difference, Q2, its difference, Q3, its difference, grand total
        assertEquals(List.of("[East] 10 null 20 10 5 -15 35", "[West] 1 null 2 1 null null 3", "T[] 11 null 22 11 5 -17 38"), rows());
        // Next: each quarter minus the one after it, so East Q1 10-20=-10 and Q2 20-5=15, and the
        // total row gives 11-22=-11 and 22-5=17. The last quarter has no next, so its difference
        // is null.
        summary.setCompareTo(PivotConstants.COMPARE_TO_NEXT);
        assertEquals(List.of("[East] 10 -10 20 15 5 null 35", "[West] 1 -1 2 null null null 3", "T[] 11 -11 22 17 5 null 38"), rows());
        // Every column is compared with the Q1 column header, true marking a column target: Q1
        // gives 0, East Q3 5-10=-5 and total Q3 5-11=-6.
        summary.setCompareTo(new RunningSummary.ValuesAndAxis((Values) model.getColumnHeaderTableModel().findValues(new Object[]{"Q1"}), true));
        assertEquals(List.of("[East] 10 0 20 10 5 -5 35", "[West] 1 0 2 1 null null 3", "T[] 11 0 22 11 5 -6 38"), rows());
    }

    @Test
    void hiddenOriginalDataShowsOnlyRunningEntriesOfItsField() {
        place("Quarter", null, null, RunningSummary.RUNNING_TOTAL, null);
        // Only running rows stay: Q1 11, Q2 11+22=33, Q3 33+5=38.
        sales.setHideOriginalData(true);
        model.calculate();
        assertEquals(List.of("R[Q1] 11", "R[Q2] 33", "R[Q3] 38", "T[] 38"), rows());
        // A second data field brings the plain rows back, but they show only Units (Q1 1+4=5, Q2
        // 2+5=7, Q3 3). Sales appears only in the running rows, so the other cells are null.
        model.getField("Units").setAreaType(PivotConstants.AREA_DATA);
        model.getField("Units").setAreaIndex(1);
        model.calculate();
        // columns: Sales, Units; plain rows show Units only, running rows Sales only
        assertEquals(List.of("[Q1] null 5", "R[Q1] 11 null", "[Q2] null 7", "R[Q2] 33 null", "[Q3] null 3", "R[Q3] 38 null", "T[] 38 15"), rows());
    }

    @Test
    void compareToConverterRoundTrip() throws Exception {
        // the pane refreshes on the event thread, so the test runs there too
        SwingUtilities.invokeAndWait(this::compareToConverterRoundTripOnEdt);
    }

    private void compareToConverterRoundTripOnEdt() {
        PivotTablePane pane = new PivotTablePane(model);
        place("Region", "Quarter", null, RunningSummary.RUNNING_TOTAL, null);
        model.calculate();
        // Finds the row header Values of the West, Q2 row that calculate built.
        Values values = (Values) model.getRowHeaderTableModel().findValues(new Object[]{"West", "Q2"});
        CompareToConverter converter = new CompareToConverter(pane);
        // false marks a row target; the text joins the row values with "; ".
        String text = converter.toString(new RunningSummary.ValuesAndAxis(values, false), null);
        assertEquals("West; Q2", text);
        // Parsing the text finds the same row header Values again, on the row axis.
        RunningSummary.ValuesAndAxis target = (RunningSummary.ValuesAndAxis) converter.fromString(text, null);
        assertEquals(values, target.getValues());
        assertFalse(target.isColumnField());
    }
}
