/*
 * Tests saving a pivot pane's layout to XML and loading it into a second pane, and the checks on a
 * saved layout's version and shape. savedLayoutReloadsOnAnotherPane changes a pane in steps, saves
 * it with a callback that records every source it sees, loads the bytes into a fresh pane with a
 * callback recording each target, then compares the two. Each step runs on the event thread
 * through onEdt, so refreshes queued by one step have run before the next step reads the model.
 * versionAndLayoutChecks works on a saved Document and expects IllegalArgumentException whenever
 * the layout does not fit the pane.
 */
package com.jidesoft.pivot;

import com.jidesoft.filter.Filter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.w3c.dom.Document;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.xml.parsers.DocumentBuilderFactory;

import static org.junit.jupiter.api.Assertions.*;

class PivotTablePersistenceUtilsTest {
    /** Runs the step on the event thread, then lets the refreshes it queued run. */
    private static void onEdt(Executable step) throws Exception {
        // A one-element array lets the event-thread lambda hand a failure back to the test thread,
        // since invokeAndWait does not rethrow the step's own Throwable.
        Throwable[] error = new Throwable[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                step.execute();
            }
            catch (Throwable t) {
                error[0] = t;
            }
        });
        // Waits for work queued during the step before the error check.
        SwingUtilities.invokeAndWait(() -> { });
        if (error[0] != null) {
            // The step's failure is rethrown on the test thread wrapped in an AssertionError.
            throw new AssertionError(error[0]);
        }
    }

    @Test
    void savedLayoutReloadsOnAnotherPane() throws Exception {
        // Both panes are held in an array so the lambdas of later steps can reach them.
        PivotTablePane[] panes = new PivotTablePane[2];
        List<Object> saved = new ArrayList<>(), loaded = new ArrayList<>();
        // Holds the expansion state read in one step for comparison after the reload.
        Map<?, ?>[] expansion = new Map[1];
        onEdt(() -> {
            PivotTablePane pane = panes[0] = SalesPivot.create();
            IPivotDataModel model = pane.getPivotDataModel();
            PivotField region = model.getField("Region");
            region.setTitle("Area");
            region.setAreaIndex(1);
            model.getField("Product").setAreaIndex(0);
            region.setAscending(false);
            region.setSubtotalType(2);
            region.setCustomSubtotals(new int[]{PivotConstants.SUMMARY_SUM, PivotConstants.SUMMARY_MAX});
            region.setFilteredPossibleValues(new Object[]{"West"});
            model.getField("Product").setSelectedPossibleValues(new Object[]{"Gadget", "Widget"});
            // The lambda is also Serializable so it can be written into the layout; it matches
            // only "Q3".
            model.getField("Quarter").setFilter((Filter & Serializable) "Q3"::equals);
            model.getField("Sales").setSummaryType(PivotConstants.SUMMARY_MAX);
            RunningSummary running = new RunningSummary();
            running.setRunningType(RunningSummary.DIFFERENCE_FROM);
            running.setBaseOnField(model.getField("Quarter"));
            running.setCompareTo(PivotConstants.COMPARE_TO_NEXT);
            model.getField("Sales").setRunningSummaryList(List.of(running));
            model.setShowGrandTotalForColumn(false);
        });
        // Run as a separate step so the column and row header models reflect the changes above
        // before their values are looked up.
        onEdt(() -> {
            PivotTablePane pane = panes[0];
            IPivotDataModel model = pane.getPivotDataModel();
            PivotField region = model.getField("Region");
            region.setSortByColumnKeys((Values) model.getColumnHeaderTableModel().getValuesList().get(1));
            // Collapses the first row header cell; the next step checks the expansion state has a
            // false entry.
            model.getRowHeaderTableModel().collapse(0, 0);
            pane.addHiddenRowField(region);
            pane.getFieldChooserFilterField().setSearchingText("Sal");
            PivotDataModel data = (PivotDataModel) model;
            // Hidden values are found by their header path, here Widget under East and the Q2
            // column.
            data.addHiddenValues((Values) data.getRowHeaderTableModel().findValues(new Object[]{"Widget", "East"}));
            data.addHiddenValues((Values) data.getColumnHeaderTableModel().findValues(new Object[]{"Q2"}));
        });
        onEdt(() -> {
            PivotTablePane pane = panes[0];
            expansion[0] = pane.getPivotDataModel().getRowHeaderTableModel().getExpansionState();
            assertTrue(expansion[0].containsValue(false));
            PivotDataModel data = (PivotDataModel) pane.getPivotDataModel();
            // Hides the first column key for Sales with the value "40", read back from the loaded
            // pane below.
            data.addHiddenColumn((Values) data.getColumnHeaderTableModel().getValuesList().get(0), data.getField("Sales"), "40");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The save callback must have seen both the pane and the Sales field as sources.
            PivotTablePersistenceUtils.save(pane, out, (doc, element, source) -> saved.add(source));
            assertTrue(saved.containsAll(Arrays.asList(pane, pane.getPivotDataModel().getField("Sales"))));
            panes[1] = SalesPivot.create();
            // The reloaded pane comes from the same factory, so its fields have the same names for
            // the layout to match.
            PivotTablePersistenceUtils.load(panes[1], new ByteArrayInputStream(out.toByteArray()), (doc, element, target) -> loaded.add(target));
            // hidden data columns hold until the next calculation
            assertEquals("40", ((PivotDataModel) panes[1].getPivotDataModel()).getHiddenColumns()[0][2]);
            assertEquals(0, panes[1].getDataTable().getColumnModel().getColumn(0).getWidth());
        });
        // A separate step, so the calculations queued by the load finish before the restored state
        // is read.
        onEdt(() -> {
            IPivotDataModel reloaded = panes[1].getPivotDataModel();
            PivotField r = reloaded.getField("Region"), p = reloaded.getField("Product");
            assertTrue(loaded.containsAll(Arrays.asList(panes[1], r)));
            assertEquals("Area", r.getTitle());
            assertEquals(PivotConstants.SORT_DESCENDING, r.getSortOrder());
            assertEquals(2, r.getSubtotalType());
            assertArrayEquals(new int[]{PivotConstants.SUMMARY_SUM, PivotConstants.SUMMARY_MAX}, r.getCustomSubtotals());
            assertArrayEquals(new Object[]{"West"}, r.getFilteredPossibleValues());
            assertArrayEquals(new Object[]{"Gadget", "Widget"}, p.getSelectedPossibleValues());
            assertTrue(reloaded.getField("Quarter").getFilter().isValueFiltered("Q3"));
            assertEquals(PivotConstants.SUMMARY_MAX, reloaded.getField("Sales").getSummaryType());
            assertFalse(reloaded.isShowGrandTotalForColumn());
            // Product was given area index 0 and Region index 1, so the reloaded row order is
            // Product then Region.
            assertArrayEquals(new PivotField[]{p, r}, reloaded.getRowFields());
            // Sort keys are compared by their compound keys because they belong to different
            // models.
            assertEquals(panes[0].getPivotDataModel().getField("Region").getSortByColumnKeys().toCompoundKey(), r.getSortByColumnKeys().toCompoundKey());
            assertEquals(expansion[0], reloaded.getRowHeaderTableModel().getExpansionState());
            assertArrayEquals(new PivotField[]{r}, panes[1].getHiddenRowFields());
            assertEquals("Sal", panes[1].getFieldChooserFilterField().getSearchingText());
            RunningSummary running = (RunningSummary) reloaded.getField("Sales").getRunningSummaryList().get(0);
            // The running summary's base field is tied back to the reloaded model's own Quarter
            // field.
            assertSame(reloaded.getField("Quarter"), running.getBaseOnField());
            assertEquals(PivotConstants.COMPARE_TO_NEXT, running.getCompareTo());
            assertEquals("[Widget, East]", ((PivotDataModel) reloaded).getHiddenRowValues()[0].toCompoundKey().toString());
            assertEquals("[Q2]", ((PivotDataModel) reloaded).getHiddenColumnValues()[0].toCompoundKey().toString());
        });
    }

    @Test
    void versionAndLayoutChecks() throws Exception {
        PivotTablePane pane = SalesPivot.create();
        pane.setVersion("7");
        Document document = PivotTablePersistenceUtils.save(pane);
        assertEquals("7", PivotTablePersistenceUtils.getVersion(document));
        // Passes without throwing, since the document was saved from this same pane.
        PivotTablePersistenceUtils.isLayoutValid(pane, document);

        PivotTablePane smaller = new PivotTablePane(new PivotDataModel(new DefaultTableModel(new Object[]{"Region", "Sales"}, 1)));
        // A pane built on only Region and Sales does not fit the saved layout.
        assertThrows(IllegalArgumentException.class, () -> PivotTablePersistenceUtils.isLayoutValid(smaller, document));
        document.getDocumentElement().removeAttribute("version");
        // Without its version attribute the same document no longer validates.
        assertThrows(IllegalArgumentException.class, () -> PivotTablePersistenceUtils.isLayoutValid(pane, document));
        // A bare "layout" root with no content gets its own error message.
        Document empty = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        empty.appendChild(empty.createElement("layout"));
        Exception e = assertThrows(IllegalArgumentException.class, () -> PivotTablePersistenceUtils.isLayoutValid(pane, empty));
        assertEquals("The layout file is not a valid pivot table layout.", e.getMessage());
    }
}
