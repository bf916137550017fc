/*
 * Shows a HeaderTableModel as the row or column header of a PivotTablePane and turns clicks into
 * expand, collapse and grand total actions on that model. getCellRenderer gives each cell one of
 * two renderers: the plain label, or the expandable panel wrapped around it for a non-repeated
 * expandable value with children. Both draw getDisplayText, and isRepeated is shared by rendering,
 * toggle detection and the text given to getValueAtInString. Header model changes are handled by
 * JTable first and then reported to the owning pane.
 */
package com.jidesoft.pivot;

import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.Expandable;
import com.jidesoft.grid.ValueConverter;
import com.jidesoft.grid.ValueStringAdjustProvider;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.MessageFormat;

import javax.swing.BorderFactory;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * The row or the column header table of a pivot pane. A value repeated from the cell before it
 * (the row above in a row header, the column to the left in a column header, with the same outer
 * values) is left blank, so each value shows once over the cells it spans. Expandable values show
 * an expand or collapse icon; a click on it toggles the value. A right-click opens the header popup.
 */
public class HeaderTable extends JTable implements ValueStringAdjustProvider {
    private static final long serialVersionUID = 1L;

    /**
     * The owning pane supplies cell styles, resource strings and value conversion, so it must be
     * set before the table paints or builds a popup.
     */
    PivotTablePane pivotTablePane;

    private final DefaultTableCellRenderer _renderer = new DefaultTableCellRenderer() {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // Draws the display text rather than the raw value, and always unselected and
            // unfocused, so header cells never show a selection highlight.
            super.getTableCellRendererComponent(table, getDisplayText(row, column), false, false, row, column);
            setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
            setBackground(UIManager.getColor("TableHeader.background"));
            setForeground(table.getForeground());
            PivotCellStyleProvider provider = pivotTablePane.getCellStyleProvider();
            HeaderTableModel model = getHeaderTableModel();
            // Styles are looked up by model column in the header model. With no provider, no
            // HeaderTableModel or no style background, the cell keeps the look-and-feel header
            // background.
            CellStyle style = provider == null || model == null ? null : model.isRowHeader()
                    ? provider.getRowHeaderCellStyleAt(model, row, convertColumnIndexToModel(column))
                    : provider.getColumnHeaderCellStyleAt(model, row, convertColumnIndexToModel(column));
            if (style != null && style.getBackground() != null) {
                setBackground(style.getBackground());
            }
            return this;
        }
    };

    private final HeaderExpandablePanel _expandablePanel = new HeaderExpandablePanel(this, _renderer,
            UIManager.getIcon("Tree.expandedIcon"), UIManager.getIcon("Tree.collapsedIcon"), null, null) {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            // Takes the background of _renderer so that expandable cells match the plain header
            // cells beside them.
            setBackground(_renderer.getBackground());
            return this;
        }
    };

    public HeaderTable(PivotTablePane pane) {
        pivotTablePane = pane;
        setAutoResizeMode(AUTO_RESIZE_OFF);
        // The table is itself a header, so it gets no column header of its own.
        setTableHeader(null);
        setCellSelectionEnabled(false);
        setFocusable(false);
        // HeaderAutoScroll scrolls the pane while a drag reaches an edge.
        setAutoscrolls(false);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // The popup is checked on both press and release because Swing reports the popup
                // trigger on press on some platforms and on release on others.
                showPopup(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                showPopup(e);
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                int row = rowAtPoint(e.getPoint());
                int column = columnAtPoint(e.getPoint());
                // Only a left click within 20 pixels of a toggle cell's left edge toggles it. For
                // a cell starting at x=100, a click at x=115 toggles; a click at x=130 does
                // nothing.
                if (SwingUtilities.isLeftMouseButton(e) && row >= 0 && column >= 0 && isToggleCell(row, column)
                        && e.getX() - getCellRect(row, column, false).x < 20) {
                    createExpandCollapseAction(row, column).actionPerformed(null);
                }
            }
        });
        new HeaderAutoScroll(this, this, this);
    }

    @Override
    public void tableChanged(TableModelEvent e) {
        super.tableChanged(e);
        // JTable's constructor calls tableChanged while installing its model, before this field is
        // assigned, so the pane may still be null here.
        if (pivotTablePane != null) {
            pivotTablePane.headerModelChanged();
        }
    }

    @Override
    public Dimension getPreferredScrollableViewportSize() {
        // Asks for the whole table as the viewport size, so a scroll pane sizes its view to the
        // full header.
        return getPreferredSize();
    }

    public PivotTablePane getPivotTablePane() {
        return pivotTablePane;
    }

    public HeaderTableModel getHeaderTableModel() {
        return getModel() instanceof HeaderTableModel ? (HeaderTableModel) getModel() : null;
    }

    @Override
    public TableCellRenderer getCellRenderer(int row, int column) {
        return isToggleCell(row, column) ? _expandablePanel : _renderer;
    }

    private boolean isToggleCell(int row, int column) {
        Object value = getValueAt(row, column);
        // Repeated cells are drawn blank, so only the first cell of a span shows the icon and
        // responds to clicks.
        return value instanceof Expandable && ((Expandable) value).hasChildren() && ((Expandable) value).isExpandable()
                && !isRepeated(row, column);
    }

    private ExpandCollapseAction createExpandCollapseAction(int row, int column) {
        // The action follows the current state: an expanded value gets a collapse action with the
        // HeaderTable.collapse label, and a collapsed one gets an expand action.
        boolean expanded = ((Expandable) getValueAt(row, column)).isExpanded();
        return new ExpandCollapseAction(this, resource(expanded ? "HeaderTable.collapse" : "HeaderTable.expand"), expanded,
                getHeaderTableModel(), row, convertColumnIndexToModel(column));
    }

    private String resource(String key) {
        return pivotTablePane.getResourceString(key);
    }

    private void showPopup(MouseEvent e) {
        int row = rowAtPoint(e.getPoint());
        int column = columnAtPoint(e.getPoint());
        // The popup actions work on a HeaderTableModel, so no popup opens over any other model.
        if (e.isPopupTrigger() && row >= 0 && column >= 0 && getHeaderTableModel() != null) {
            createPopupMenu(row, column).show(this, e.getX(), e.getY());
        }
    }

    /**
     * The header popup of a cell: expand or collapse the cell, expand or collapse its whole level,
     * and show the grand total.
     */
    JPopupMenu createPopupMenu(int row, int column) {
        HeaderTableModel model = getHeaderTableModel();
        int modelColumn = convertColumnIndexToModel(column);
        JPopupMenu menu = new JPopupMenu();
        if (isToggleCell(row, column)) {
            menu.add(createExpandCollapseAction(row, column));
            menu.addSeparator();
        }
        // The same model column and row go to the level actions; the header orientation decides
        // which of the two names the level.
        menu.add(new ExpandAction(this, resource("HeaderTable.expandAll"), model, modelColumn, row));
        menu.add(new CollapseAction(this, resource("HeaderTable.collapseAll"), model, modelColumn, row));
        menu.addSeparator();
        IPivotDataModel dataModel = pivotTablePane.getPivotDataModel();
        JCheckBoxMenuItem grandTotal = new JCheckBoxMenuItem(new GrandTotalAction(this, resource("HeaderTable.grandTotal"), model));
        // The check box starts from the current grand total setting of this header's axis.
        grandTotal.setSelected(model.isRowHeader() ? dataModel.isShowGrandTotalForRow() : dataModel.isShowGrandTotalForColumn());
        menu.add(grandTotal);
        return menu;
    }

    /**
     * Whether the cell holds the same value as the cell before it along the header, with the same
     * outer values, so that it is shown blank.
     */
    private boolean isRepeated(int row, int column) {
        HeaderTableModel model = getHeaderTableModel();
        int modelColumn = convertColumnIndexToModel(column);
        // The first row of a row header, or the first column of a column header, has no cell
        // before it.
        if (model == null || (model.isRowHeader() ? row : modelColumn) == 0) {
            return false;
        }
        boolean rowHeader = model.isRowHeader();
        int level = rowHeader ? modelColumn : row;
        // Compares every level from the outermost through the cell's own. For row header rows
        // [East, Q1] then [West, Q1], the cell Q1 in row 1 is not repeated because East and West
        // differ at level 0.
        for (int l = 0; l <= level; l++) {
            Object value = rowHeader ? model.getValueAt(row, l) : model.getValueAt(l, modelColumn);
            Object before = rowHeader ? model.getValueAt(row - 1, l) : model.getValueAt(l, modelColumn - 1);
            // A null value is never repeated. Values of different classes never merge, even when
            // equals holds between them.
            if (value == null || !value.equals(before) || value.getClass() != before.getClass()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The text the cell shows: blank for a repeated value, else the value through the pane's
     * conversion with the type of its field; subtotal values add the total label.
     */
    String getDisplayText(int row, int column) {
        HeaderTableModel model = getHeaderTableModel();
        if (model == null || isRepeated(row, column)) {
            return "";
        }
        int modelColumn = convertColumnIndexToModel(column);
        Object value = model.getValueAt(row, modelColumn);
        int level = model.isRowHeader() ? modelColumn : row;
        // A level past the header fields, such as the column header's data field row, has no
        // field, so conversion gets no type and no context.
        PivotField field = level < model.headerFields.length ? model.headerFields[level] : null;
        if (value instanceof GrandTotalValue) {
            return resource("HeaderTable.grandTotal");
        }
        if (value instanceof DummyValue) {
            return "";
        }
        if (value instanceof SummaryValue || value instanceof DefaultExpandableValue || value instanceof ValueWrapper) {
            String text = pivotTablePane.convertElementToString(getLocale(), ((Value) value).getValue(),
                    field == null ? null : field.getType(), field == null ? null : field.getConverterContext());
            // A subtotal formats the HeaderTable.total pattern with the converted text as its
            // first argument.
            return value instanceof SummaryValue ? MessageFormat.format(resource("HeaderTable.total"), text) : text;
        }
        // Any other object, such as the PivotField in the column header's data field row, shows
        // its toString.
        return value == null ? "" : value.toString();
    }

    public boolean needAdjustCellValueString(int row, int column) {
        // Always true, so text taken from the header matches what is drawn, blanks included.
        return true;
    }

    /**
     * The cell's display text, passed through the converter when there is one.
     */
    public Object getValueAtInString(int row, int column, ValueConverter converter) {
        String text = getDisplayText(row, column);
        return converter == null ? text : converter.convert(this, text, row, column);
    }

    public boolean isExpandIconVisible(Object node) {
        // Unlike isToggleCell, this does not require children; a click still toggles only a value
        // that has them.
        return node instanceof Expandable && ((Expandable) node).isExpandable();
    }
}
