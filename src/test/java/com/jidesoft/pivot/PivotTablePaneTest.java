/*
 * Tests a pivot table pane built on a four-row sales table, checking what it shows and how it
 * reacts to clicks, drags, popups, filter lists and providers. Each test builds its own pane from
 * model(); tests that need real layout, popups or autoscroll put it in a visible frame through
 * show(). The frame is the one piece of state shared between a test and dispose(), which closes
 * open menus and the frame after every test. Input is sent through helpers that run events on the
 * Swing event thread and then wait for the work those events queue there, so the assertions read
 * settled state.
 */
package com.jidesoft.pivot;

import com.jidesoft.converter.ConverterContext;
import com.jidesoft.filter.CustomFilterEditor;
import com.jidesoft.filter.Filter;
import com.jidesoft.grid.AbstractDynamicTableFilter;
import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.CustomFilterEditorDialog;
import com.jidesoft.grid.QuickFilterField;
import com.jidesoft.swing.CheckBoxList;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.awt.event.KeyListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.IntStream;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import static org.junit.jupiter.api.Assertions.*;

class PivotTablePaneTest {
    /**
     * Source rows drive every expected number below: East sells 10 (A, Q1) and 20 (B, Q2), West
     * sells 30 (A, Q1) and 40 (B, Q1), for a Sales total of 100.
     */
    private final DefaultTableModel table = new DefaultTableModel(new Object[][]{
            {"East", "A", "Q1", 10, 1}, {"East", "B", "Q2", 20, 2}, {"West", "A", "Q1", 30, 3}, {"West", "B", "Q1", 40, 4}},
            new Object[]{"Region", "Product", "Quarter", "Sales", "Units"});
    /**
     * Set only by show(); stays null for tests that build the pane without a window, which
     * dispose() checks for.
     */
    private JFrame frame;

    /**
     * Region in the rows, Quarter in the columns, Sales as data, Product as a filter, Units in no area.
     */
    private PivotDataModel model() {
        PivotDataModel model = new PivotDataModel(table);
        model.getField("Region").setAreaType(PivotConstants.AREA_ROW);
        model.getField("Quarter").setAreaType(PivotConstants.AREA_COLUMN);
        model.getField("Sales").setAreaType(PivotConstants.AREA_DATA);
        model.getField("Product").setAreaType(PivotConstants.AREA_FILTER);
        return model;
    }

    /**
     * The frame is created, packed and shown on the event thread, then flush() lets the layout and
     * paint work queued by setVisible run before the test goes on.
     */
    private PivotTablePane show(PivotTablePane pane) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            frame = new JFrame();
            frame.add(pane);
            frame.pack();
            frame.setVisible(true);
        });
        flush();
        return pane;
    }

    @AfterEach
    void dispose() throws Exception {
        // Closes any popup menu a test left open, so shownPopup() in the next test cannot pick up
        // a stale menu.
        MenuSelectionManager.defaultManager().clearSelectedPath();
        if (frame != null) {
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }

    /**
     * Runs the action on the event thread, then the work it queued there.
     */
    private static void edt(Runnable action) throws Exception {
        SwingUtilities.invokeAndWait(action);
        flush();
    }

    /**
     * An empty task queued behind everything already on the event queue; once invokeAndWait
     * returns, all earlier queued tasks have run.
     */
    private static void flush() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
        });
    }

    private static FieldBox box(PivotTablePane pane, String name) {
        // Boxes are looked up through the pane's field-to-box map, keyed by the model's field
        // object, so a duplicated data field has its own entry separate from the original field of
        // the same name.
        return pane._fieldBoxMap.get(pane.getPivotDataModel().getField(name));
    }

    /**
     * With rows true this walks down one column; with rows false it walks across the row whose
     * index is passed as column. Header tables are read through getValueAtInString, so labels such
     * as "Grand Total" come out as text, while the data table yields raw values, which is why the
     * sums are compared as Long values.
     */
    private static List<Object> column(JTable table, int column, boolean rows) {
        List<Object> texts = new ArrayList<>();
        for (int i = 0; i < (rows ? table.getRowCount() : table.getColumnCount()); i++) {
            texts.add(table instanceof HeaderTable ? ((HeaderTable) table).getValueAtInString(rows ? i : column, rows ? column : i, null)
                    : rows ? table.getValueAt(i, column) : table.getValueAt(column, i));
        }
        return texts;
    }

    /**
     * A popup request uses the right button and sets the popup-trigger flag, so the pane's own
     * popup-trigger check sees it; otherwise it is a plain left-button event.
     */
    private static MouseEvent mouse(Component c, int id, Point p, boolean popup) {
        return new MouseEvent(c, id, System.currentTimeMillis(), popup ? InputEvent.BUTTON3_DOWN_MASK : InputEvent.BUTTON1_DOWN_MASK,
                p.x, p.y, 1, popup, popup ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1);
    }

    /**
     * Presses the box, drags it onto the target point and, unless cancelled by Escape first, drops it.
     */
    private static void drag(FieldBox box, Component target, Point at, boolean escape) throws Exception {
        // The target point is moved into the box's coordinate space because all three mouse events
        // are dispatched to the box itself, as during a real drag.
        Point p = SwingUtilities.convertPoint(target, at, box);
        // The press and a short move from (5, 5) to (12, 12) happen within the box before the move
        // to the target point.
        dispatch(box, mouse(box, MouseEvent.MOUSE_PRESSED, new Point(5, 5), false));
        dispatch(box, mouse(box, MouseEvent.MOUSE_DRAGGED, new Point(12, 12), false));
        dispatch(box, mouse(box, MouseEvent.MOUSE_DRAGGED, p, false));
        if (escape) {
            KeyEvent e = new KeyEvent(box, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED);
            // The key listeners are called directly, so the Escape reaches the box without it
            // holding keyboard focus.
            edt(() -> Arrays.stream(box.getKeyListeners()).forEach(l -> l.keyPressed(e)));
        }
        dispatch(box, mouse(box, MouseEvent.MOUSE_RELEASED, p, false));
    }

    /**
     * Going through edt() means the event and any work it queues have finished before the next
     * step reads the pane.
     */
    private static void dispatch(Component c, java.awt.AWTEvent e) throws Exception {
        edt(() -> c.dispatchEvent(e));
    }

    private static Point center(Component c) {
        return new Point(c.getWidth() / 2, c.getHeight() / 2);
    }

    private static JPopupMenu shownPopup() {
        MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
        // With a popup menu showing, the first element of the selected path is that popup; an
        // empty path means no menu is open.
        return path.length > 0 ? (JPopupMenu) path[0] : null;
    }

    /**
     * Depth-first search of the component tree, so results come in child order with a container
     * before its own descendants.
     */
    private static <T> List<T> find(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(find((Container) c, type));
            }
        }
        return found;
    }

    @Test
    void showsAreasAndTablesOfTheModel() {
        PivotTablePane pane = new PivotTablePane(model());
        assertEquals(List.of(box(pane, "Region")), List.of(pane.getRowFieldsArea().getComponents()));
        assertEquals(PivotConstants.AREA_FILTER, ((FieldArea) box(pane, "Product").getParent()).getAreaType());
        assertTrue(box(pane, "Units").getParent() instanceof UnassignedFieldsArea);
        assertEquals(List.of("East", "West", "Grand Total"), column(pane.getRowHeaderTable(), 0, true));
        assertEquals(List.of("Q1", "Q2", "Grand Total"), column(pane.getColumnHeaderTable(), 0, false));
        assertEquals(List.of(10L, 20L, 30L), column(pane.getDataTable(), 0, false));
    }

    @Test
    void clickingASortableBoxReversesTheHeader() throws Exception {
        PivotTablePane pane = new PivotTablePane(model());
        FieldBox region = box(pane, "Region");
        // The third label inside the box shows the sort arrow; its icon is compared by identity
        // after the click.
        JLabel arrow = find(region, JLabel.class).get(2);
        Object up = arrow.getIcon();
        // Click at (5, 5) with no modifiers, a single left-button click that toggles the sort of a
        // box with a field.
        dispatch(region, new MouseEvent(region, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
        assertFalse(region.getField().isAscending());
        assertNotSame(up, arrow.getIcon());
        // After the reversed sort West comes first; its Grand Total column reads 30 + 40 = 70,
        // East 10 + 20 = 30, and the total stays 100.
        assertEquals(List.of("West", "East", "Grand Total"), column(pane.getRowHeaderTable(), 0, true));
        assertEquals(List.of(70L, 30L, 100L), column(pane.getDataTable(), 2, true));
        // a box made without a field ignores the click
        FieldBox empty = new FieldBox();
        dispatch(empty, new MouseEvent(empty, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
        assertNull(empty.getField());
    }

    @Test
    void filterPopupAppliesTheCheckedValuesAndShowsTheFilterIcon() throws Exception {
        PivotTablePane pane = show(new PivotTablePane(model()));
        FieldBox product = box(pane, "Product");
        // The filter button opens the popup in a window owned by the frame, which is why the panel
        // is searched for among the frame's visible owned windows.
        edt(product._filterButton::doClick);
        assertTrue(product.isPopupVisible());
        FilterListChooserPanel panel = Arrays.stream(frame.getOwnedWindows()).filter(java.awt.Window::isVisible)
                .flatMap(w -> find(w, FilterListChooserPanel.class).stream()).findFirst().get();
        CheckBoxList list = (CheckBoxList) panel.getList();
        // The list opens with the "(All)" and "(Custom...)" rows ahead of the values, so the value
        // B is at index 3.
        assertEquals(List.of("(All)", "(Custom...)", "A", "B"), IntStream.range(0, 4).mapToObj(list.getModel()::getElementAt).toList());
        JButton ok = find(panel, JButton.class).stream().filter(b -> b.getAction() instanceof ApplySelectionAction).findFirst().get();
        edt(() -> {
            // Unchecking B and pressing OK on the event thread together leaves only A selected.
            list.getCheckBoxListSelectionModel().removeSelectionInterval(3, 3);
            ok.doClick();
        });
        assertArrayEquals(new Object[]{"A"}, product.getField().getSelectedPossibleValues());
        assertFalse(product.isPopupVisible());
        // With only product A the Q2 column disappears, since its one record is product B; the
        // Grand Total row then reads Q1 = 10 + 30 = 40 and a Grand Total of 40.
        assertEquals(List.of(40L, 40L), column(pane.getDataTable(), 2, false));
        // A visible label carrying the pane's filter icon marks the box as filtered.
        assertTrue(find(product, JLabel.class).stream().anyMatch(l -> l.isVisible() && l.getIcon() == pane.getFilterIcon()));
    }

    /**
     * A pane whose custom filter dialog, instead of waiting for the user, puts the filter in the
     * editor and reports OK; and whose conversion shows values as "v:" + value.
     */
    private static class TestPane extends PivotTablePane {
        /**
         * A fixed filter on the text "B"; the custom filter test expects it to keep only product
         * B.
         */
        final Filter customFilter = new QuickFilterField.FieldFilter("B", false, true, true, false, false);

        TestPane(PivotDataModel model) {
            super(model);
        }

        @Override
        public CustomFilterEditorDialog createCustomFilterEditorDialog(Container owner, String title, CustomFilterEditor editor) {
            return new CustomFilterEditorDialog(owner, title, editor) {
                @Override
                public void setVisible(boolean b) {
                    editor.setFilter(customFilter);
                }

                @Override
                public int getDialogResult() {
                    // Zero is taken by the pane as the OK result, so the filter set in setVisible
                    // is applied without showing a dialog.
                    return 0;
                }
            };
        }

        @Override
        public String convertElementToString(Locale locale, Object value, Class<?> type, ConverterContext context) {
            return "v:" + value;
        }
    }

    private static FilterListChooserPanel filterPanel(PivotTablePane pane, FieldBox box) {
        // The possible values are refreshed before the panel is built, so its list holds the
        // field's current values.
        pane.updatePossibleValues(box);
        return (FilterListChooserPanel) box.createPopupPanel(pane, box.getField(), box.getPossibleValues());
    }

    /**
     * Clicks the row through the list's FilterListMouseAdapter.
     */
    private static void clickRow(JList<?> list, int row) throws Exception {
        // The click goes only to the FilterListMouseAdapter, and at x + 30, inside the row bounds
        // but past the cell's left edge.
        MouseListener mouse = Arrays.stream(list.getMouseListeners()).filter(l -> l instanceof FilterListMouseAdapter).findFirst().get();
        edt(() -> {
            Rectangle r = list.getCellBounds(row, row);
            mouse.mouseClicked(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 30, r.y + 2, 1, false, MouseEvent.BUTTON1));
        });
    }

    @Test
    void customEntryAndTableFilterRowsApplyTheirFilters() throws Exception {
        TestPane pane = new TestPane(model());
        FieldBox product = box(pane, "Product");
        AbstractDynamicTableFilter onlyA = new AbstractDynamicTableFilter("Only A") {
            public boolean isValueFiltered(Object value) {
                return !"A".equals(value);
            }
        };
        product.addDynamicTableFilter(onlyA);
        FilterListChooserPanel panel = filterPanel(pane, product);
        JList list = panel.getList();
        // The list is never shown, so it is given a size to have real cell bounds for clickRow.
        list.setSize(200, 200);
        // Row 1 is the "(Custom...)" entry; clicking it runs the test pane's dialog, which puts
        // customFilter in place.
        clickRow(list, 1);
        assertEquals(pane.customFilter, product.getField().getFilter());
        // With product B only, East reads 20, West 40 and the Grand Total 60 in the Grand Total
        // column.
        assertEquals(List.of(20L, 40L, 60L), column(pane.getDataTable(), 2, true));
        assertTrue(find(product, JLabel.class).stream().anyMatch(l -> l.isVisible() && l.getIcon() == pane.getFilterIcon()));

        // The added table filter appears as its own list row right after "(Custom...)", at index
        // 2.
        assertEquals(onlyA, list.getModel().getElementAt(2));
        clickRow(list, 2);
        assertSame(onlyA, product.getField().getFilter());
        // OK on the reopened popup, whose table filter row is checked, keeps the filter
        FilterListChooserPanel reopened = filterPanel(pane, product);
        JButton ok = find(reopened, JButton.class).stream().filter(b -> b.getAction() instanceof ApplySelectionAction).findFirst().get();
        edt(ok::doClick);
        assertSame(onlyA, product.getField().getFilter());

        // The filter is cleared first, so the Enter on the selected row 2 must set it again
        // through the list's key listeners.
        edt(() -> {
            product.getField().setFilter(null);
            list.setSelectedIndex(2);
            for (KeyListener l : list.getKeyListeners()) {
                l.keyPressed(new KeyEvent(list, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
            }
        });
        assertSame(onlyA, product.getField().getFilter());
        // Only A records remain, so the single Q1 column reads East 10, West 30 and a total of 40.
        assertEquals(List.of(10L, 30L, 40L), column(pane.getDataTable(), 0, true));
    }

    @Test
    void filterListShowsAndSearchesValuesThroughThePaneConversion() {
        TestPane pane = new TestPane(model());
        JList list = filterPanel(pane, box(pane, "Region")).getList();
        // Rendering "West" through the test pane gives a cell whose label shows the converted text
        // "v:West".
        Component cell = list.getCellRenderer().getListCellRendererComponent(list, "West", 3, false, false);
        assertTrue(find((Container) cell, JLabel.class).stream().anyMatch(l -> "v:West".equals(l.getText())));
        list.setSelectedIndex(0);
        // Typed characters are matched against the converted text, so typing "v:w" finds West even
        // though the raw value has no "v:".
        for (char c : "v:w".toCharArray()) {
            for (KeyListener l : list.getKeyListeners()) {
                l.keyTyped(new KeyEvent(list, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, c));
            }
        }
        assertEquals("West", list.getSelectedValue());
    }

    @Test
    void draggingABoxMovesAddsOrHidesItsField() throws Exception {
        PivotTablePane pane = show(new PivotTablePane(model()));
        PivotDataModel model = (PivotDataModel) pane.getPivotDataModel();
        FieldBox region = box(pane, "Region");
        // onto the east half of another box: after it, in its area
        drag(box(pane, "Quarter"), region, new Point(region.getWidth() - 3, region.getHeight() / 2), false);
        assertEquals(List.of(box(pane, "Region"), box(pane, "Quarter")), List.of(pane.getRowFieldsArea().getComponents()));
        // With Quarter nested under Region, East spans Q1 and Q2 (the second row shows "" for the
        // repeated region), West has Q1 only, and each region gets its own total row before the
        // Grand Total.
        assertEquals(List.of("East", "", "East Total", "West", "West Total", "Grand Total"), column(pane.getRowHeaderTable(), 0, true));

        // onto the data table: a copy of the field joins the data area when duplication is on
        pane.setDataFieldsDuplicationEnabled(true);
        drag(box(pane, "Units"), pane.getDataTable(), new Point(5, 5), false);
        // The copy sits at index 1 in the data fields, after Sales, and has its own box in the
        // field map.
        PivotField units = model.getDataFields()[1];
        assertTrue(units.isDuplicated());
        // The original Units field stays unassigned; only its copy entered the data area.
        assertEquals(PivotConstants.AREA_NOT_ASSIGNED, model.getField("Units").getAreaType());
        assertEquals(List.of("Sales", "Units"), column(pane.getColumnHeaderTable(), 0, false));

        // outside every area, or onto the field chooser: the field leaves its area
        drag(pane._fieldBoxMap.get(units), pane.getFieldChooserFilterField(), new Point(3, 3), false);
        assertArrayEquals(new PivotField[]{model.getField("Sales")}, model.getDataFields());
        pane.setHideFieldOnDraggingOut(false);
        // With hiding turned off, a drag dropped outside every area leaves Quarter in the row
        // area.
        drag(box(pane, "Quarter"), pane.getFieldChooserFilterField(), new Point(3, 3), false);
        assertEquals(PivotConstants.AREA_ROW, model.getField("Quarter").getAreaType());
        FieldBox units2 = box(pane, "Units");
        // A drop onto a box in the unassigned area, by contrast, still moves the field out of its
        // area.
        drag(box(pane, "Quarter"), units2, center(units2), false);
        assertEquals(PivotConstants.AREA_NOT_ASSIGNED, model.getField("Quarter").getAreaType());
        assertTrue(box(pane, "Quarter").getParent() instanceof UnassignedFieldsArea);

        // Escape cancels the drag
        drag(box(pane, "Sales"), region, center(region), true);
        // Sales stays in the data area because Escape came before the release.
        assertEquals(PivotConstants.AREA_DATA, model.getField("Sales").getAreaType());

        // onto the data table without duplication: the field itself joins the data area
        pane.setDataFieldsDuplicationEnabled(false);
        drag(box(pane, "Quarter"), pane.getDataTable(), new Point(5, 5), false);
        assertArrayEquals(new PivotField[]{model.getField("Sales"), model.getField("Quarter")}, model.getDataFields());
    }

    @Test
    void draggingPastTheViewScrollsItInFlatLayout() throws Exception {
        PivotTablePane pane = show(new PivotTablePane(model()));
        // A small window makes the flat-layout view narrower than its content, so there is room to
        // scroll right.
        edt(() -> frame.setSize(300, 250));
        pane.setFlatLayout(true);
        javax.swing.JViewport viewport = pane.getScrollPane().getViewport();
        assertEquals(0, viewport.getViewPosition().x);
        // just past the right edge
        drag(box(pane, "Region"), viewport, new Point(viewport.getWidth() + 3, 5), true);
        // The view has scrolled even though the drag itself ended by Escape.
        assertTrue(viewport.getViewPosition().x > 0);
    }

    private static List<String> texts(JPopupMenu menu) {
        return Arrays.stream(menu.getComponents()).filter(c -> c instanceof JMenuItem).map(c -> ((JMenuItem) c).getText()).toList();
    }

    private static JMenuItem item(JPopupMenu menu, String text) {
        return (JMenuItem) Arrays.stream(menu.getComponents()).filter(c -> c instanceof JMenuItem && text.equals(((JMenuItem) c).getText())).findFirst().get();
    }

    @Test
    void headerPopupAndIconExpandAndCollapseHeaderValues() throws Exception {
        PivotDataModel model = model();
        model.getField("Product").setAreaType(PivotConstants.AREA_ROW);
        model.getField("Product").setAreaIndex(1);
        PivotTablePane pane = show(new PivotTablePane(model));
        HeaderTable rows = (HeaderTable) pane.getRowHeaderTable();
        // Region then Product in the rows gives East A, East B, East Total, West A, West B, West
        // Total and Grand Total, seven rows.
        assertEquals(7, rows.getRowCount());
        Rectangle east = rows.getCellRect(0, 0, false);
        // A popup-trigger press near the top of the East cell, 30 pixels in from its left edge.
        dispatch(rows, mouse(rows, MouseEvent.MOUSE_PRESSED, new Point(east.x + 30, east.y + 2), true));
        JPopupMenu menu = shownPopup();
        assertEquals(List.of("Collapse", "Expand All", "Collapse All", "Grand Total"), texts(menu));
        assertTrue(item(menu, "Grand Total").isSelected());

        edt(item(menu, "Collapse")::doClick);
        // Collapsed, East is one row, while West keeps its A row, its B row shown as "", and its
        // total.
        assertEquals(List.of("East", "West", "", "West Total", "Grand Total"), column(rows, 0, true));
        // The Grand Total column reads 30 for the collapsed East row, 70 for West Total and 100
        // for the Grand Total.
        assertEquals(List.of(30L, 70L, 100L), List.of(pane.getDataTable().getValueAt(0, 2), pane.getDataTable().getValueAt(3, 2), pane.getDataTable().getValueAt(4, 2)));
        // a click on the icon expands it again
        dispatch(rows, new MouseEvent(rows, MouseEvent.MOUSE_CLICKED, 0, 0, east.x + 5, east.y + 2, 1, false, MouseEvent.BUTTON1));
        assertEquals(7, rows.getRowCount());
        assertTrue(rows.getCellRenderer(0, 0) instanceof HeaderExpandablePanel);
        // painted after an offset, the icon keeps its place down the cell
        List<Integer> iconYs = new ArrayList<>();
        Icon icon = new ImageIcon(new BufferedImage(9, 9, BufferedImage.TYPE_INT_ARGB)) {
            @Override
            public synchronized void paintIcon(Component c, Graphics g, int x, int y) {
                iconYs.add(y);
            }
        };
        // A panel painting a recording icon lets the test capture the y position passed on each
        // paint.
        HeaderExpandablePanel panel = new HeaderExpandablePanel(rows, icon, icon, null, null);
        panel.getTableCellRendererComponent(rows, rows.getValueAt(0, 0), false, false, 0, 0);
        Graphics g = new BufferedImage(50, 50, BufferedImage.TYPE_INT_ARGB).getGraphics();
        panel.paintIcon(g, 0);
        panel.paintIcon(g, 20);
        assertEquals(2, iconYs.size());
        assertEquals(iconYs.get(0), iconYs.get(1));

        // Menus built with createPopupMenu for cell (0, 0) act on the whole table for Collapse All
        // and Expand All.
        edt(item(rows.createPopupMenu(0, 0), "Collapse All")::doClick);
        assertEquals(List.of("East", "West", "Grand Total"), column(rows, 0, true));
        edt(item(rows.createPopupMenu(0, 0), "Expand All")::doClick);
        assertEquals(7, rows.getRowCount());

        edt(item(rows.createPopupMenu(0, 0), "Grand Total")::doClick);
        assertFalse(model.isShowGrandTotalForRow());
        // Dropping the row Grand Total removes one row from both the row header and the data
        // table, 7 down to 6.
        assertEquals(6, rows.getRowCount());
        assertEquals(6, pane.getDataTable().getRowCount());
    }

    @Test
    void draggingAcrossAHeaderScrollsTheView() throws Exception {
        // Thirty more regions make the row header taller than the 250-pixel window, so there is
        // somewhere to scroll.
        for (int i = 0; i < 30; i++) {
            table.addRow(new Object[]{"R" + (100 + i), "A", "Q1", i, i});
        }
        PivotTablePane pane = show(new PivotTablePane(model()));
        edt(() -> frame.setSize(400, 250));
        JTable rows = pane.getRowHeaderTable();
        Rectangle visible = rows.getVisibleRect();
        // A drag two pixels above the bottom of the visible part of the row header, near enough to
        // the edge to start autoscroll.
        dispatch(rows, mouse(rows, MouseEvent.MOUSE_DRAGGED, new Point(5, visible.y + visible.height - 2), false));
        // the autoscroll timer moves the view: wait until it has, 10 seconds at most
        long end = System.currentTimeMillis() + 10000;
        // Polled every 20 ms because the scroll runs on a timer, not within the dispatched event.
        while (pane.getScrollPane().getViewport().getViewPosition().y == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        dispatch(rows, mouse(rows, MouseEvent.MOUSE_RELEASED, new Point(5, visible.y + visible.height - 2), false));
        assertTrue(pane.getScrollPane().getViewport().getViewPosition().y > 0);
    }

    @Test
    void fieldChooserListsNarrowsAndSelectsUnassignedFields() throws Exception {
        PivotTablePane pane = show(new PivotTablePane(model()));
        edt(() -> pane.getPivotDataModel().getField("Product").setAreaType(PivotConstants.AREA_NOT_ASSIGNED));
        FieldBox product = box(pane, "Product"), units = box(pane, "Units");
        // The unassigned area lists Product before Units, following the model's column order.
        assertEquals(List.of(product, units), List.of(units.getParent().getComponents()));
        // Search text "un" matches Units but not Product, so only Units stays visible.
        edt(() -> pane.getFieldChooserFilterField().setSearchingText("un"));
        assertFalse(product.isVisible());
        assertTrue(units.isShowing());
        edt(units::doClick);
        assertTrue(units.isSelected());
        edt(() -> pane.setFieldChooserVisible(false));
        // Hiding the chooser hides its boxes, so Units is no longer showing.
        assertFalse(units.isShowing());
    }

    @Test
    void aHiddenRowFieldKeepsItsColumnAtWidthZero() throws Exception {
        PivotDataModel model = model();
        model.getField("Product").setAreaType(PivotConstants.AREA_ROW);
        model.getField("Product").setAreaIndex(1);
        PivotTablePane pane = show(new PivotTablePane(model));
        // The headers are updated after hiding the field so the column model picks up the zero
        // width.
        edt(() -> pane.addHiddenRowField(pane.getPivotDataModel().getField("Region")));
        edt(pane::bothHeadersUpdated);
        // Region's column, column 0 of the row header, keeps its place at a preferred width of 0.
        assertEquals(0, pane.getRowHeaderTable().getColumnModel().getColumn(0).getPreferredWidth());
        assertArrayEquals(new PivotField[]{pane.getPivotDataModel().getField("Region")}, pane.getHiddenRowFields());
        // both boxes still show side by side in the row area
        edt(() -> frame.validate());
        // Equal y positions mean the two boxes share a line in the row area rather than wrapping.
        assertEquals(box(pane, "Region").getY(), box(pane, "Product").getY());
        assertTrue(box(pane, "Product").getBounds().getMaxX() <= pane.getRowFieldsArea().getWidth());
    }

    @Test
    void popupTriggerOnABoxShowsThePaneSettings() throws Exception {
        PivotTablePane pane = show(new PivotTablePane(model()));
        FieldBox region = box(pane, "Region");
        // A popup-trigger press on a box opens the pane's own settings menu, not a field menu.
        dispatch(region, mouse(region, MouseEvent.MOUSE_PRESSED, new Point(5, 5), true));
        JPopupMenu menu = shownPopup();
        assertEquals(List.of("Show Field List", "Show Filter Buttons on Mouse Over"), texts(menu));
        edt(item(menu, "Show Filter Buttons on Mouse Over")::doClick);
        assertTrue(pane.isShowFilterButtonsOnMouseOver());
        // With mouse-over display on, the filter button stays hidden until the pointer enters the
        // box.
        assertFalse(region._filterButton.isVisible());
        edt(item(menu, "Show Field List")::doClick);
        // The field list was showing, so its menu item toggles it off.
        assertFalse(pane.isFieldChooserVisible());
    }

    @Test
    void providersStyleCellsAndDecideDataEditing() throws Exception {
        PivotTablePane pane = new PivotTablePane(model());
        // One red style is shared by every provider method that styles a cell, so a red background
        // marks each styled cell.
        CellStyle red = new CellStyle();
        red.setBackground(Color.RED);
        pane.setCellStyleProvider(new PivotCornerCellStyleProvider() {
            public CellStyle getCornerCellStyleAt(CornerTableModel model, int row, int column) {
                return red;
            }

            public CellStyle getRowHeaderCellStyleAt(HeaderTableModel model, int row, int column) {
                return row == 1 ? red : null;
            }

            public CellStyle getColumnHeaderCellStyleAt(HeaderTableModel model, int row, int column) {
                return null;
            }

            public CellStyle getDataTableCellStyleAt(DataTableModel dataTableModel, HeaderTableModel rowHeaderModel, HeaderTableModel columnHeaderModel, int row, int column) {
                return row == 0 && column == 1 ? red : null;
            }
        });
        JTable data = pane.getDataTable(), rows = pane.getRowHeaderTable();
        // Only data cell (0, 1) is styled; its neighbour (0, 0) keeps a different background.
        assertEquals(Color.RED, data.prepareRenderer(data.getCellRenderer(0, 1), 0, 1).getBackground());
        assertNotEquals(Color.RED, data.prepareRenderer(data.getCellRenderer(0, 0), 0, 0).getBackground());
        assertEquals(Color.RED, rows.prepareRenderer(rows.getCellRenderer(1, 0), 1, 0).getBackground());
        // The corner of the scroll pane holds a table that takes its style from
        // getCornerCellStyleAt.
        JTable corner = find((Container) pane.getScrollPane().getCorner(JScrollPane.UPPER_LEFT_CORNER), JTable.class).get(0);
        assertEquals(Color.RED, corner.prepareRenderer(corner.getCellRenderer(0, 0), 0, 0).getBackground());

        // With no data editing provider set, data cells are not editable.
        assertFalse(data.isCellEditable(0, 0));
        List<Integer> edited = new ArrayList<>();
        pane.setDataEditingProvider(new PivotDataEditingProvider() {
            public boolean isCellEditable(PivotDataModel dataModel, int actualRowIndex, int filteredRowIndex) {
                return true;
            }

            public void setValueAt(PivotDataModel dataModel, Object value, int actualRowIndex, int filteredRowIndex) {
                edited.add(actualRowIndex);
                dataModel.getTableModel().setValueAt(value, actualRowIndex, 3);
            }
        });
        // Cell (0, 1) is East in Q2, built from one source record; West in Q1 sums two records and
        // row 2 is the Grand Total, and both stay read-only.
        assertTrue(data.isCellEditable(0, 1));
        assertFalse(data.isCellEditable(1, 0));
        assertFalse(data.isCellEditable(2, 0));
        // Setting East Q2 to 25 goes through the provider with actual row 1, the East B record,
        // which writes the Sales column.
        edt(() -> data.setValueAt(25, 0, 1));
        assertEquals(List.of(1), edited);
        // The Grand Total becomes 10 + 25 + 30 + 40 = 105.
        assertEquals(105L, data.getValueAt(2, 2));
    }
}
