package com.jidesoft.pivot;

import com.jidesoft.converter.ConverterContext;
import com.jidesoft.converter.ObjectConverterManager;
import com.jidesoft.filter.CustomFilterEditor;
import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.CustomFilterEditorDialog;
import com.jidesoft.grid.QuickFilterField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.dnd.DragSource;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * The pivot table component. It shows the field areas (filter, column, row, data and, in the field
 * chooser, the fields in no area) holding one {@link FieldBox} per field, and the row header,
 * column header and data tables in a scroll pane. It listens to its fields, so a sort, filter or
 * area change recalculates the model and refreshes the tables.
 */
public class PivotTablePane extends JPanel implements PivotConstants {
    private static final long serialVersionUID = 1L;

    /**
     * The box shown for each field.
     */
    Map<PivotField, FieldBox> _fieldBoxMap = new HashMap<>();

    private final PivotDataModel _pivotDataModel;
    private final FieldBoxInputListener _inputListener = new FieldBoxInputListener(this);
    private final FieldArea _filterFieldsArea = new FieldArea(AREA_FILTER);
    private final FieldArea _columnFieldsArea = new FieldArea(AREA_COLUMN);
    private final FieldArea _rowFieldsArea = new FieldArea(AREA_ROW);
    private final FieldArea _dataFieldsArea = new FieldArea(AREA_DATA);
    private final UnassignedFieldsArea _unassignedFieldsArea = new UnassignedFieldsArea();
    private final QuickFilterField _fieldChooserFilterField = new QuickFilterField();
    private final JPanel _fieldChooser = new JPanel(new BorderLayout(2, 2));
    private final HeaderTable _rowHeaderTable;
    private final HeaderTable _columnHeaderTable;
    private final DataTable _dataTable;
    /**
     * The corner above the row header, over the rows of the column header but the last, which the
     * row fields area takes.
     */
    private final JTable _cornerTable = new JTable() {
        @Override
        public Dimension getPreferredSize() {
            Dimension size = super.getPreferredSize();
            size.height = Math.max(0, size.height - getRowHeight());
            return size;
        }

        @Override
        public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
            Component c = super.prepareRenderer(renderer, row, column);
            Object value = getValueAt(row, column);
            ((JLabel) c).setText(value instanceof PivotField ? ((PivotField) value).getTitle() : "");
            c.setBackground(getBackground());
            c.setForeground(getForeground());
            if (_cellStyleProvider instanceof PivotCornerCellStyleProvider) {
                CellStyle style = ((PivotCornerCellStyleProvider) _cellStyleProvider).getCornerCellStyleAt(_pivotDataModel.getCornerTableModel(), row, convertColumnIndexToModel(column));
                if (style != null && style.getBackground() != null) {
                    c.setBackground(style.getBackground());
                }
            }
            return c;
        }
    };
    private final JScrollPane _scrollPane;
    private final List<PivotField> _hiddenRowFields = new ArrayList<>();
    private final Map<TableColumn, Integer> _savedColumnWidths = new WeakHashMap<>();

    private boolean _showFilterButtonsOnMouseOver;
    private boolean _flatLayout;
    private boolean _dataFieldsDuplicationEnabled;
    private boolean _hideFieldOnDraggingOut = true;
    private boolean _updating;
    private boolean _refreshPending;
    private boolean _fieldsPending;
    private String _version;
    private final Icon _filterIcon = new FilterIcon();
    private PivotCellStyleProvider _cellStyleProvider;
    private PivotDataEditingProvider _dataEditingProvider;

    /**
     * Field properties whose change needs no new calculation.
     */
    private static final Set<String> COSMETIC = new HashSet<>(Arrays.asList("title", "description", "icon", "filterable", "sortable",
            "preferSelectedPossibleValues", "preferredWidth"));

    private final PropertyChangeListener _fieldListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            // Changes made together are handled once, after the events.
            if (!_updating && !_fieldsPending && !COSMETIC.contains(evt.getPropertyName())) {
                _fieldsPending = true;
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        if (_fieldsPending) {
                            fieldsUpdated();
                        }
                    }
                });
            }
        }
    };

    public PivotTablePane(PivotDataModel pivotDataModel) {
        super(new BorderLayout());
        _pivotDataModel = pivotDataModel;
        ObjectConverterManager.registerConverter(RunningSummary.ValuesAndAxis.class, new CompareToConverter(this), CompareToConverter.compareToContext);
        ObjectConverterManager.registerConverter(RunningSummary.CompareToType.class, new CompareToConverter(this), CompareToConverter.compareToContext);

        _rowHeaderTable = new HeaderTable(this);
        _columnHeaderTable = new HeaderTable(this);
        _dataTable = new DataTable(this);
        _columnHeaderTable.setAutoCreateColumnsFromModel(false);
        _columnHeaderTable.setColumnModel(_dataTable.getColumnModel());

        _scrollPane = new JScrollPane(_dataTable);
        JPanel columnHeader = new JPanel(new BorderLayout()) {
            @Override
            public Dimension getPreferredSize() {
                Dimension size = super.getPreferredSize();
                size.height = Math.max(size.height, _scrollPane.getCorner(ScrollPaneConstants.UPPER_LEFT_CORNER).getPreferredSize().height);
                return size;
            }
        };
        columnHeader.add(_columnFieldsArea, BorderLayout.NORTH);
        // In the west the table keeps its preferred width, which its column model shares with the
        // data table.
        JPanel columnHeaderTable = new JPanel(new BorderLayout());
        columnHeaderTable.add(_columnHeaderTable, BorderLayout.WEST);
        columnHeader.add(columnHeaderTable, BorderLayout.SOUTH);
        _scrollPane.setColumnHeaderView(columnHeader);
        _scrollPane.setRowHeaderView(_rowHeaderTable);
        JPanel corner = new JPanel(new BorderLayout());
        corner.add(_dataFieldsArea, BorderLayout.NORTH);
        corner.add(_cornerTable, BorderLayout.CENTER);
        corner.add(_rowFieldsArea, BorderLayout.SOUTH);
        _cornerTable.setAutoCreateColumnsFromModel(false);
        _cornerTable.setColumnModel(_rowHeaderTable.getColumnModel());
        _cornerTable.setModel(_pivotDataModel.getCornerTableModel());
        _cornerTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        _cornerTable.setFocusable(false);
        _pivotDataModel.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                if ("dataModelChanged".equals(e.getPropertyName())) {
                    headerModelChanged();
                }
            }
        });
        _scrollPane.setCorner(ScrollPaneConstants.UPPER_LEFT_CORNER, corner);

        _fieldChooserFilterField.addPropertyChangeListener("filter", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                filterFieldChooser();
            }
        });
        _fieldChooser.add(_fieldChooserFilterField, BorderLayout.NORTH);
        _fieldChooser.add(new JScrollPane(_unassignedFieldsArea), BorderLayout.CENTER);
        _fieldChooser.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));

        add(_filterFieldsArea, BorderLayout.NORTH);
        add(_scrollPane, BorderLayout.CENTER);
        add(_fieldChooser, BorderLayout.EAST);

        fieldsUpdated();
    }

    /**
     * These five flags are constants that steer shared code paths (see the callers).
     */
    public static int getFlowFlag() {
        return 1;
    }

    public static int getAltFlowFlag() {
        return 1;
    }

    public static int getMode() {
        return 1;
    }

    public static int getBranchFlag() {
        return 0;
    }

    public static int getAlternateMode() {
        return 0;
    }

    /**
     * Maps the component under the mouse to the one that would receive a dragged box: the dragged
     * box itself, a box, an area, a header or data table or a viewport; a box in the field chooser
     * stands for the field chooser. Returns null outside them all.
     */
    public static Component getDropContainer(Component dragged, Component hit) {
        for (Component c = hit; c != null; c = c.getParent()) {
            if (c == dragged) {
                return dragged;
            }
            if (c instanceof FieldBox) {
                return c.getParent() instanceof UnassignedFieldsArea ? c.getParent() : c;
            }
            if (c instanceof FieldArea || c instanceof UnassignedFieldsArea || c instanceof HeaderTable
                    || c instanceof DataTable || c instanceof JViewport) {
                return c;
            }
            if (c instanceof PivotTablePane) {
                return null;
            }
        }
        return null;
    }

    public IPivotDataModel getPivotDataModel() {
        return _pivotDataModel;
    }

    public JTable getRowHeaderTable() {
        return _rowHeaderTable;
    }

    public JTable getColumnHeaderTable() {
        return _columnHeaderTable;
    }

    public JTable getDataTable() {
        return _dataTable;
    }

    public JScrollPane getScrollPane() {
        return _scrollPane;
    }

    public FieldArea getDataFieldsArea() {
        return _dataFieldsArea;
    }

    public FieldArea getRowFieldsArea() {
        return _rowFieldsArea;
    }

    public FieldArea getColumnFieldsArea() {
        return _columnFieldsArea;
    }

    /**
     * Rebuilds the field areas from the fields' area types and indexes, then recalculates and
     * refreshes the tables.
     */
    public void fieldsUpdated() {
        _fieldsPending = false;
        _updating = true;
        try {
            for (FieldArea area : new FieldArea[]{_filterFieldsArea, _columnFieldsArea, _rowFieldsArea, _dataFieldsArea}) {
                area.removeAll();
                for (PivotField field : fieldsIn(area.getAreaType())) {
                    area.add(boxOf(field));
                }
            }
            _unassignedFieldsArea.removeAll();
            for (PivotField field : fieldsIn(AREA_NOT_ASSIGNED)) {
                if (!field.isDuplicated()) {
                    _unassignedFieldsArea.add(boxOf(field));
                }
            }
            List<PivotField> fields = Arrays.asList(_pivotDataModel.getFields());
            for (Iterator<FieldBox> i = _fieldBoxMap.values().iterator(); i.hasNext(); ) {
                FieldBox box = i.next();
                if (fields.contains(box.getField())) {
                    box.updateFilterIcon();
                }
                else {
                    box.uninstallListeners();
                    box.getField().removePropertyChangeListener(_fieldListener);
                    i.remove();
                }
            }
            _hiddenRowFields.retainAll(Arrays.asList(_pivotDataModel.getRowFields()));
            filterFieldChooser();
            bothHeadersUpdated();
        }
        finally {
            _updating = false;
        }
    }

    private List<PivotField> fieldsIn(int areaType) {
        return new ArrayList<>(Arrays.asList(_pivotDataModel.getFields(areaType)));
    }

    private FieldBox boxOf(PivotField field) {
        FieldBox box = _fieldBoxMap.get(field);
        if (box == null) {
            box = createFieldBox(field, true, true);
            registerFieldBox(box);
        }
        return box;
    }

    private void registerFieldBox(FieldBox box) {
        FieldBox old = _fieldBoxMap.put(box.getField(), box);
        if (old == box) {
            return;
        }
        if (old != null) {
            old.uninstallListeners();
            old.getField().removePropertyChangeListener(_fieldListener);
        }
        box.getField().addPropertyChangeListener(_fieldListener);
    }

    /**
     * Recalculates the model and shows the new header and data tables.
     */
    public void bothHeadersUpdated() {
        boolean updating = _updating;
        _updating = true;
        try {
            _pivotDataModel.calculate();
        }
        finally {
            _updating = updating;
        }
        headersChanged();
    }

    /**
     * Shows the model's current header and data tables, after a calculation or after header
     * values were expanded or collapsed.
     */
    void headersChanged() {
        _refreshPending = false;
        _rowHeaderTable.setModel(_pivotDataModel.getRowHeaderTableModel());
        _columnHeaderTable.setModel(_pivotDataModel.getColumnHeaderTableModel());
        _dataTable.setModel(_pivotDataModel.getDataTableModel());
        _dataTable.tableChanged(new TableModelEvent(_dataTable.getModel(), TableModelEvent.HEADER_ROW));
        _rowHeaderTable.createDefaultColumnsFromModel();
        // the columns the model hides for their data field get width 0
        for (int i = 0; i < _dataTable.getColumnCount(); i++) {
            TableColumn column = _dataTable.getColumnModel().getColumn(i);
            PivotField dataField = _pivotDataModel.getDataTableModel().getDataFieldAt(column.getModelIndex());
            if (dataField != null && !_pivotDataModel.isColumnVisible(_pivotDataModel.getColumnHeaderTableModel().getValuesAt(column.getModelIndex()), dataField)) {
                column.setMinWidth(0);
                column.setPreferredWidth(0);
            }
            else {
                column.setPreferredWidth(Math.max(preferredWidth(_columnHeaderTable, i), preferredWidth(_dataTable, i)));
            }
        }
        // The row header is at least as wide as the data fields area above it in the corner.
        int total = 0;
        for (int i = 0; i < _rowHeaderTable.getColumnCount(); i++) {
            Component box = i < _rowFieldsArea.getComponentCount() ? _rowFieldsArea.getComponent(i) : null;
            int width = Math.max(preferredWidth(_rowHeaderTable, i), box == null ? 0 : box.getPreferredSize().width + 4);
            if (i == _rowHeaderTable.getColumnCount() - 1) {
                width = Math.max(width, _dataFieldsArea.getPreferredSize().width - total);
            }
            _rowHeaderTable.getColumnModel().getColumn(i).setPreferredWidth(width);
            total += width;
        }
        int headerRowHeight = _rowFieldsArea.getPreferredSize().height;
        _columnHeaderTable.setRowHeight(headerRowHeight);
        _cornerTable.setRowHeight(headerRowHeight);
        _cornerTable.tableChanged(new TableModelEvent(_cornerTable.getModel()));
        hideRowHeaderTableColumns();
        revalidate();
        repaint();
    }

    /**
     * A header model changed outside a calculation (a value was expanded or collapsed): the
     * tables are refreshed once the events are handled.
     */
    void headerModelChanged() {
        if (!_updating && !_refreshPending) {
            _refreshPending = true;
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    headersChanged();
                }
            });
        }
    }

    private static int preferredWidth(JTable table, int column) {
        int width = 40;
        for (int row = 0; row < Math.min(table.getRowCount(), 200); row++) {
            width = Math.max(width, table.prepareRenderer(table.getCellRenderer(row, column), row, column).getPreferredSize().width + 8);
        }
        return width;
    }

    public PivotField[] getHiddenRowFields() {
        return _hiddenRowFields.toArray(new PivotField[0]);
    }

    /**
     * Hides the row field's column in the row header table.
     */
    public void addHiddenRowField(PivotField field) {
        if (field != null && !_hiddenRowFields.contains(field)) {
            _hiddenRowFields.add(field);
            hideRowHeaderTableColumns();
        }
    }

    /**
     * Gives the columns of the hidden row fields width 0; the last visible column then keeps room
     * for all the boxes of the row area in the corner.
     */
    public void hideRowHeaderTableColumns() {
        PivotField[] rowFields = _pivotDataModel.getRowFields();
        TableColumn last = null;
        int total = 0;
        for (int i = 0; i < _rowHeaderTable.getColumnCount(); i++) {
            TableColumn column = _rowHeaderTable.getColumnModel().getColumn(i);
            int index = column.getModelIndex();
            if (index < rowFields.length && _hiddenRowFields.contains(rowFields[index])) {
                saveColumnWidth(column);
                column.setMinWidth(0);
                column.setPreferredWidth(0);
                column.setWidth(0);
            }
            else {
                last = column;
                total += column.getPreferredWidth();
            }
        }
        if (last != null && !_hiddenRowFields.isEmpty() && total < _rowFieldsArea.getPreferredSize().width) {
            last.setPreferredWidth(last.getPreferredWidth() + _rowFieldsArea.getPreferredSize().width - total);
        }
        _rowHeaderTable.revalidate();
    }

    /**
     * Keeps the width the column had before it is hidden.
     */
    public void saveColumnWidth(TableColumn column) {
        if (column.getWidth() > 0) {
            _savedColumnWidths.put(column, column.getWidth());
        }
    }

    public String getVersion() {
        return _version;
    }

    public void setVersion(String version) {
        _version = version;
    }

    public String getResourceString(String key) {
        return PivotResources.getResourceBundle(getLocale()).getString(key);
    }

    /**
     * The text shown for a value: through the converter of its type and context, or its own
     * text when it is not of that type; empty for null.
     */
    public String convertElementToString(Locale locale, Object value, Class<?> type, ConverterContext context) {
        if (value == null) {
            return "";
        }
        if (type != null && type.isInstance(value)) {
            return ObjectConverterManager.toString(value, type, context);
        }
        return value.toString();
    }

    public QuickFilterField getFieldChooserFilterField() {
        return _fieldChooserFilterField;
    }

    private void filterFieldChooser() {
        Object filter = _fieldChooserFilterField.getFilter();
        for (Component c : _unassignedFieldsArea.getComponents()) {
            c.setVisible(!(filter instanceof QuickFilterField.FieldFilter)
                    || !((QuickFilterField.FieldFilter) filter).isValueFiltered(((FieldBox) c).getField().getTitle()));
        }
        _unassignedFieldsArea.revalidate();
        _unassignedFieldsArea.repaint();
    }

    public boolean isFieldChooserVisible() {
        return _fieldChooser.isVisible();
    }

    public void setFieldChooserVisible(boolean visible) {
        _fieldChooser.setVisible(visible);
        revalidate();
    }

    public boolean isFieldChooserFilterFieldVisible() {
        return _fieldChooserFilterField.isVisible();
    }

    public void setFieldChooserFilterFieldVisible(boolean visible) {
        _fieldChooserFilterField.setVisible(visible);
        _fieldChooser.revalidate();
    }

    public boolean isShowFilterButtonsOnMouseOver() {
        return _showFilterButtonsOnMouseOver;
    }

    /**
     * When true, the filter button of a box shows only while the mouse is over it.
     */
    public void setShowFilterButtonsOnMouseOver(boolean b) {
        _showFilterButtonsOnMouseOver = b;
        for (FieldBox box : _fieldBoxMap.values()) {
            box.showFilterButton(box.isFilterButtonVisible() && !b);
        }
    }

    /**
     * Filtered fields show the filter icon on their boxes.
     */
    public boolean isShowFilterIcon() {
        return true;
    }

    public Icon getFilterIcon() {
        return _filterIcon;
    }

    /**
     * Boxes take the preferred width of their fields.
     */
    public boolean isKeepFieldBoxSize() {
        return false;
    }

    /**
     * Header cells are painted as table headers.
     */
    public boolean isPlainHeaderTables() {
        return false;
    }

    /**
     * Field boxes can always be dragged.
     */
    public boolean isRearrangable() {
        return true;
    }

    /**
     * When true, dragging a box past the edge of the scroll pane scrolls the tables.
     */
    public boolean isFlatLayout() {
        return _flatLayout;
    }

    public void setFlatLayout(boolean flatLayout) {
        _flatLayout = flatLayout;
    }

    /**
     * When true, a field dropped on the data area joins it as a copy.
     */
    public boolean isDataFieldsDuplicationEnabled() {
        return _dataFieldsDuplicationEnabled;
    }

    public void setDataFieldsDuplicationEnabled(boolean enabled) {
        _dataFieldsDuplicationEnabled = enabled;
    }

    /**
     * When true, a box dropped outside every area is hidden (its field leaves its area).
     */
    public boolean isHideFieldOnDraggingOut() {
        return _hideFieldOnDraggingOut;
    }

    public void setHideFieldOnDraggingOut(boolean hide) {
        _hideFieldOnDraggingOut = hide;
    }

    public PivotCellStyleProvider getCellStyleProvider() {
        return _cellStyleProvider;
    }

    /**
     * Sets the provider of the header, data and (for a PivotCornerCellStyleProvider) corner cell
     * styles.
     */
    public void setCellStyleProvider(PivotCellStyleProvider provider) {
        _cellStyleProvider = provider;
        repaint();
    }

    public PivotDataEditingProvider getDataEditingProvider() {
        return _dataEditingProvider;
    }

    /**
     * Sets the provider deciding which data cells can be edited and taking the edited values.
     */
    public void setDataEditingProvider(PivotDataEditingProvider provider) {
        _dataEditingProvider = provider;
    }

    /**
     * Reads the field's possible values into the box before its filter popup opens.
     */
    public void updatePossibleValues(FieldBox box) {
        Object[] values = box.getField().getPossibleValues();
        box.setPossibleValues(values == null ? new Object[0] : values);
    }

    public CustomFilterEditorDialog createCustomFilterEditorDialog(Container owner, String title, CustomFilterEditor editor) {
        return new CustomFilterEditorDialog(owner, title, editor);
    }

    public boolean stopCellEditing() {
        return !_dataTable.isEditing() || _dataTable.getCellEditor().stopCellEditing();
    }

    /**
     * Shows the pane's popup menu at the point (in pane coordinates).
     */
    public void showPopup(Point p) {
        JPopupMenu menu = new JPopupMenu();
        final JCheckBoxMenuItem fieldList = new JCheckBoxMenuItem(getResourceString("PivotTablePane.showFieldList"), isFieldChooserVisible());
        fieldList.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setFieldChooserVisible(fieldList.isSelected());
            }
        });
        menu.add(fieldList);
        final JCheckBoxMenuItem mouseOver = new JCheckBoxMenuItem(getResourceString("PivotTablePane.showFilterButtonsOnMouseOver"), isShowFilterButtonsOnMouseOver());
        mouseOver.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setShowFilterButtonsOnMouseOver(mouseOver.isSelected());
            }
        });
        menu.add(mouseOver);
        menu.show(this, p.x, p.y);
    }

    /**
     * Tells whether the box may be dropped on the target (a box or an area; null hides it).
     */
    public boolean validateFieldBoxDragging(FieldBox box, Component target, boolean before) {
        int areaType = target instanceof FieldBox ? ((FieldBox) target).getField().getAreaType()
                : target instanceof FieldArea ? ((FieldArea) target).getAreaType() : AREA_NOT_ASSIGNED;
        return box.getField().isAllowedAsField(areaType);
    }

    /**
     * Moves the box's field next to the target box's field (before or after it), into its area.
     */
    public void moveFieldBox(FieldBox box, FieldBox target, boolean before) {
        PivotField field = box.getField();
        PivotField targetField = target.getField();
        List<PivotField> fields = fieldsIn(targetField.getAreaType());
        fields.remove(field);
        fields.add(fields.indexOf(targetField) + (before ? 0 : 1), field);
        placeFields(fields, targetField.getAreaType());
    }

    private void placeFields(List<PivotField> fields, int areaType) {
        _updating = true;
        try {
            for (int i = 0; i < fields.size(); i++) {
                if (fields.get(i).getAreaType() != areaType) {
                    fields.get(i).setAreaType(areaType);
                }
                fields.get(i).setAreaIndex(i);
            }
        }
        finally {
            _updating = false;
        }
        fieldsUpdated();
    }

    public FieldBox createFieldBox(PivotField field, boolean sortArrowVisible, boolean filterButtonVisible) {
        FieldBox box = new FieldBox(field, sortArrowVisible, filterButtonVisible);
        box.setPivotTablePane(this);
        box.addMouseListener(_inputListener);
        box.addMouseMotionListener(_inputListener);
        box.addKeyListener(_inputListener);
        box.addActionListener(_inputListener);
        if (_showFilterButtonsOnMouseOver) {
            box.showFilterButton(false);
        }
        return box;
    }

    /**
     * Puts the box's field at the end of the area.
     */
    public void addFieldBox(FieldBox box, int areaType) {
        registerFieldBox(box);
        List<PivotField> fields = fieldsIn(areaType);
        fields.remove(box.getField());
        fields.add(box.getField());
        placeFields(fields, areaType);
    }

    /**
     * Takes the box's field out of its area.
     */
    public void hideFieldBox(FieldBox box) {
        placeFields(new ArrayList<>(Arrays.asList(box.getField())), AREA_NOT_ASSIGNED);
    }

    /**
     * Selects the box in the field chooser.
     */
    public void selectFieldBox(FieldBox box) {
        for (Component c : _unassignedFieldsArea.getComponents()) {
            ((FieldBox) c).setSelected(c == box);
        }
        box.requestFocusInWindow();
    }

    public Cursor getDragRemoveCursor() {
        return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
    }

    public Cursor getDragNoDropCursor() {
        Cursor cursor = DragSource.DefaultMoveNoDrop;
        return cursor == null ? Cursor.getDefaultCursor() : cursor;
    }

    /**
     * While a box is dragged the children are painted first and the drag image over them.
     */
    @Override
    public boolean isOptimizedDrawingEnabled() {
        return !_inputListener.isDragging() && super.isOptimizedDrawingEnabled();
    }

    @Override
    public void paint(Graphics g) {
        super.paint(g);
        if (_inputListener.isDragging() && _inputListener.getShadow() != null) {
            _inputListener.drawItem(g);
        }
    }

    /**
     * A small funnel shown on the boxes of filtered fields.
     */
    private static class FilterIcon implements Icon {
        public void paintIcon(Component c, Graphics g, int x, int y) {
            g.setColor(new Color(60, 90, 160));
            g.fillPolygon(new int[]{x, x + 9, x + 6, x + 6, x + 3, x + 3}, new int[]{y + 1, y + 1, y + 5, y + 9, y + 9, y + 5}, 6);
        }

        public int getIconWidth() {
            return 10;
        }

        public int getIconHeight() {
            return 10;
        }
    }
}
