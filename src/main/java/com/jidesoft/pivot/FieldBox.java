package com.jidesoft.pivot;

import com.jidesoft.combobox.CheckBoxListChooserPanel;
import com.jidesoft.combobox.PopupPanel;
import com.jidesoft.converter.ConverterContext;
import com.jidesoft.filter.CustomFilterEditor;
import com.jidesoft.filter.Filter;
import com.jidesoft.filter.FilterFactoryManager;
import com.jidesoft.grid.CustomFilterEditorDialog;
import com.jidesoft.grid.DynamicTableFilter;
import com.jidesoft.grid.GridResource;
import com.jidesoft.icons.JideIconsFactory;
import com.jidesoft.plaf.LookAndFeelFactory;
import com.jidesoft.plaf.UIDefaultsLookup;
import com.jidesoft.popup.JidePopup;
import com.jidesoft.popup.JidePopupFactory;
import com.jidesoft.swing.HeaderBox;
import com.jidesoft.swing.JideBoxLayout;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideSwingUtilities;
import com.jidesoft.utils.PortingUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.BasicButtonListener;

/**
 * FieldBox is a header box that shows the title of a pivot field together with a sort arrow, a filter icon and a
 * filter button.
 */
public class FieldBox extends HeaderBox implements PropertyChangeListener {
    public static final String PROPERTY_SORT_ARROW_VISIBLE = "sortArrowVisible";

    public static final String PROPERTY_FILTER_BUTTON_VISIBLE = "filterButtonVisible";

    public static final String PROPERTY_ASCENDING = "ascending";

    public static final String PROPERTY_SORT_ORDER = "sortOrder";

    public static final String PROPERTY_SORT_BY = "sortBy";

    public static final String PROPERTY_SORT_BY_ROW = "sortByRow";

    public static final String PROPERTY_POSSIBLE_VALUES = "possibleValues";

    public static final String PROPERTY_SELECTED_POSSIBLE_VALUES = "selectedPossibleValues";

    public static final String PROPERTY_FILTER = "filter";

    // this is the label to show the icon and text
    private JLabel _titleLabel;

    // this label shows the sort arrow
    private JLabel _sortArrowLabel;

    // shows the filter icon when a filter is applied
    private JLabel _filterIconLabel;

    // the button that opens the filter popup
    AbstractButton _filterButton;

    // some cache data
    private Icon _descendingIcon = new ArrowIcon(SwingConstants.SOUTH);

    private Icon _ascendingIcon = new ArrowIcon(SwingConstants.NORTH);

    // the PivotField shown by this box
    PivotField _field;

    PivotTablePane pivotTablePane;

    /**
     * This holds the combo arrow button's "doNotCancelPopup" value and stays null when a plain
     * button is used.
     */
    protected Object HIDE_POPUP_KEY = null;

    private List<DynamicTableFilter> _dynamicTableFilters;

    private boolean _sortArrowVisible = true;

    private boolean _filterButtonVisible = true;

    private Object[] _possibleValues;

    private JidePopup popup;

    /**
     * This is the size the last popup had when it closed; null until the first popup has hidden.
     */
    private Dimension _popupSize = null;

    /**
     * These flags are only stored and read through the package accessors here. They are transient,
     * so they are not serialized.
     */
    private transient boolean popupCancelled;

    private transient boolean suppressPopup;

    /**
     * Creates a FieldBox with no PivotField set on it.
     */
    public FieldBox() {
        initComponents(null, "", null, "", false, false);
    }

    public FieldBox(PivotField pivotField) {
        initComponents(pivotField, pivotField.getTitle(), pivotField.getIcon(), pivotField.getDescription(), true, pivotField.isFilterable());
    }

    public FieldBox(PivotField pivotField, String title) {
        initComponents(pivotField, title, pivotField.getIcon(), pivotField.getDescription(), true, pivotField.isFilterable());
    }


    public FieldBox(PivotField pivotField, Icon icon) {
        initComponents(pivotField, pivotField.getTitle(), icon, pivotField.getDescription(), true, pivotField.isFilterable());
    }

    public FieldBox(PivotField pivotField, String title, Icon icon) {
        // In this overload the title doubles as the tooltip, and the filter button is requested;
        // initComponents still drops it for a non-filterable field.
        initComponents(pivotField, title, icon, title, true, true);
    }

    public FieldBox(PivotField pivotField, boolean showSortArrow, boolean showFilterButton) {
        initComponents(pivotField, pivotField.getTitle(), pivotField.getIcon(), pivotField.getDescription(), showSortArrow, showFilterButton);
    }

    public FieldBox(PivotField pivotField, String title, Icon icon, boolean showSortArrow, boolean showFilterButton) {
        initComponents(pivotField, title, icon, title, showSortArrow, showFilterButton);
    }

    /**
     * Creates a FieldBox.
     *
     * @param pivotField        the PivotField.
     * @param title             the title.
     * @param icon              the icon.
     * @param description       the description.
     * @param showSortArrow     true or false.
     * @param showFilterButton  true or false.
     */
    public FieldBox(PivotField pivotField, String title, Icon icon, String description, boolean showSortArrow, boolean showFilterButton) {
        initComponents(pivotField, title, icon, description, showSortArrow, showFilterButton);
    }

    protected void initComponents(PivotField pivotField, String title, Icon icon, String description, boolean showSortArrow, boolean showFilterButton) {
        this._field = pivotField;


        setModel(new SortableButtonModel(this));

        // The button is shown only if requested and the field is filterable. When it is not
        // requested, the field is not consulted.
        if (showFilterButton) {
            showFilterButton = pivotField.isFilterable();
        }
        this._filterButtonVisible = showFilterButton;

        // set sort field and filterable
        this._sortArrowVisible = showSortArrow;

        setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 4));
        // always paint border or background
        setBorderPainted(true);

        final JideBoxLayout boxLayout = new JideBoxLayout(this, BoxLayout.X_AXIS, 4);
        boxLayout.setAlwaysLayout(true);
        setLayout(boxLayout);

        // the label showing the filter icon
        _filterIconLabel = new JLabel();
        _filterIconLabel.setOpaque(false);
        _filterIconLabel.setVerticalAlignment(SwingConstants.CENTER);
        add(_filterIconLabel, JideBoxLayout.FIX);

        // The pane is not set yet, so the filter icon label starts hidden. setPivotTablePane
        // refreshes it.
        updateFilterLabel(false);

        // add the title label to the button (this)
        _titleLabel = new JLabel(icon, SwingConstants.LEADING);
        // A null title falls back to the field's own title.
        if(title==null)
        {
            title = getField().getTitle();
        }
        setTitle(title);
        _titleLabel.setOpaque(false);
        setToolTipText(description);
        add(_titleLabel);

        // initialize _sortArrowLabel and add to button. Notice that it is added with "fix" constraint
        _sortArrowLabel = new JLabel(_ascendingIcon);
        _sortArrowLabel.setOpaque(false);
        _sortArrowLabel.setVerticalAlignment(SwingConstants.CENTER);
        // An arrow is shown at start only when there is a field that sorts on its own values, with
        // no column or row sort-by keys, and has a non-zero sort order.
        if (this.getField() != null && this.getField().getSortByColumnKeys() == null
                && this.getField().getSortByRowKeys() == null
                && this.getField().getSortOrder() != PivotConstants.SORT_NONE) {
            _sortArrowLabel.setIcon(isAscending() ? _ascendingIcon : _descendingIcon);
        } else {
            _sortArrowLabel.setIcon(null);
        }

        add(_sortArrowLabel, JideBoxLayout.FIX);
        // The arrow needs both the box flag and a sortable field. The same rule is reapplied when
        // either of them changes.
        _sortArrowLabel.setVisible(isSortArrowVisible() && getField().isSortable());

        // initialize _filterButton and add to button. Notice that it is added with "fix" constraint

        installFilterButton();

        // This registers the box on the field, if any. uninstallListeners must be called to drop
        // that registration, or the field keeps a reference to this box.
        installListeners();

    }

    private void installFilterButton() {

        // initialize the button
        _filterButton = createDefaultButton();

        // add other listeners to the new filter button
        _filterButton.addActionListener(new AbstractAction() {
            private static final long serialVersionUID = 8599992033335287609L;

            public void actionPerformed(ActionEvent e) {
                // A second click on the filter button closes the popup that is already open
                // instead of opening another.
                if (isPopupVisible()) {
                    hidePopup();
                    return;
                }
                // refresh the possible values before showing them
                pivotTablePane.updatePossibleValues(FieldBox.this);

                final Object[] possibleValues = getPossibleValues();
                PopupPanel popupPanel = createPopupPanel(pivotTablePane, _field, possibleValues);
                // Every component in the panel gets the "doNotCancelPopup" value taken from the
                // combo arrow button. It is null when the plain-button path in createDefaultButton
                // was used.
                JideSwingUtilities.putClientPropertyRecursively(popupPanel, "doNotCancelPopup", HIDE_POPUP_KEY);

                // before the popup, set the focus back to the box
                requestFocus();

                popup = createPopupWindow();
                popup.addPopupMenuListener(new PopupMenuListener() {
                    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                    }

                    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                        // when popup is hidden, record its size so that it is reused when the popup is shown again.
                        if (popup == null) {
                            return;
                        }
                        // The last size, including any user resize, is kept and applied as the
                        // preferred size the next time a popup opens.
                        _popupSize = popup.getSize();

                        // hide the filter button again when it is only shown on mouse over
                        if (pivotTablePane != null
                                && pivotTablePane.isShowFilterButtonsOnMouseOver()) {
                            showFilterButton(false);
                        }
                    }

                    public void popupMenuCanceled(PopupMenuEvent e) {
                    }
                });

                popup.setOwner(_filterButton);

                if (_popupSize != null) {
                    popup.setPreferredSize(_popupSize);
                }

                customizePopupWindow(popup, popupPanel);

                // make the popup at least as wide as the box
                if (popupPanel.isStretchToFit()) {
                    int popupWidth = popupPanel.getActualPreferredSize().width;
                    if (popupWidth != getWidth()) {
                        Border border = popup.getPopupBorder();
                        int borderWidth = 0;
                        if (border != null) {
                            final Insets insets = border.getBorderInsets(popupPanel);
                            borderWidth = insets.left + insets.right;
                        }
                        // The panel gets at least the box width minus the popup border. With a
                        // border, the whole popup then matches the box. For example, a 120-wide
                        // box with 1+1 border insets makes the panel at least 118 wide.
                        int preferredWidth = Math.max(popupPanel.getActualPreferredSize().width, getWidth() - borderWidth);
                        popupPanel.setPreferredSize(new Dimension(preferredWidth, popupPanel.getPreferredSize().height));
                    }
                }
                // The popup was just created, so it is normally not visible yet. The other branch
                // only hides and forgets it.
                if (!popup.isPopupVisible()) {
                    final Point location = calculatePopupLocation(popupPanel);
                    if (popupPanel.getDefaultFocusComponent() != null) {
                        popup.setDefaultFocusComponent(popupPanel.getDefaultFocusComponent());
                    }
                    popup.setResizable(popupPanel.isResizable());
                    popup.showPopup(location.x, location.y, _filterButton);
                    return;
                }
                hidePopup();
                popup = null;
            }
        });

        // Moving over the child filter button keeps the box in rollover state, so the box stays
        // highlighted.
        _filterButton.addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseMoved(MouseEvent e) {
                FieldBox.this.getModel().setRollover(true);
            }
        });

        add(_filterButton, JideBoxLayout.FIX);

        // Initial visibility follows the flag only. Mouse-over mode is applied by
        // setFilterButtonVisible and the exit handler.
        _filterButton.setVisible(isFilterButtonVisible());
    }

    protected void installListeners() {
        // add mouse listener to label so that we can toggle sort arrow and access field.
        addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (SwingUtilities.isLeftMouseButton(e)) {
                    if (getField() != null && getField().isSortable()) {
                        toggleAscending();
                    }
                }
            }

            public void mouseReleased(MouseEvent e) {
            }
        });

        // add property change listener to label
        addPropertyChangeListener(new PropertyChangeListener() {
            // These are the box's own events, many forwarded from the field in propertyChange.
            // They keep the arrow icon in step with the sort state.
            public void propertyChange(PropertyChangeEvent evt) {
                // this property listener is for label only.
                if (PROPERTY_ASCENDING.equals(evt.getPropertyName())) {
                    if (_sortArrowLabel != null) {
                        _sortArrowLabel.setIcon(Boolean.TRUE.equals(evt.getNewValue()) ? _ascendingIcon : _descendingIcon);
                    }
                }
                else if (PROPERTY_SORT_BY.equals(evt.getPropertyName()) || PROPERTY_SORT_BY_ROW.equals(evt.getPropertyName())) {
                    if (_sortArrowLabel != null) {
                        // A non-null sort-by key means the field is sorted by other values, so the
                        // arrow is removed. A null key leaves the icon as it is.
                        if (evt.getNewValue() != null) {
                            _sortArrowLabel.setIcon(null);
                        }
                    }
                }
                else if (PROPERTY_SORT_ORDER.equals(evt.getPropertyName())) {
                    if (_sortArrowLabel != null) {
                        Object value = evt.getNewValue();
                        if (value instanceof Integer) {
                            final int sortOrder = (Integer) value;
                            // SORT_NONE removes the arrow, SORT_ASCENDING and SORT_DESCENDING show
                            // the matching arrow. Any other value leaves the icon unchanged.
                            switch (sortOrder) {
                                case PivotConstants.SORT_NONE:
                                    _sortArrowLabel.setIcon(null);
                                    break;
                                case PivotConstants.SORT_ASCENDING:
                                    _sortArrowLabel.setIcon(_ascendingIcon);
                                    break;
                                case PivotConstants.SORT_DESCENDING:
                                    _sortArrowLabel.setIcon(_descendingIcon);
                                    break;
                            }
                        }
                    }
                }
            }
        });

        if (getField() != null) {
            getField().addPropertyChangeListener(this);
        }
    }

    /**
     * Field events are mapped onto the box. The sort-related ones are re-fired under the box's
     * property names, which drives the arrow listener in installListeners.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        if ("title".equals(evt.getPropertyName())) {
            setTitle("" + evt.getNewValue());
        } else if ("description".equals(evt.getPropertyName())) {
            setToolTipText("" + evt.getNewValue());
        } else if ("filter".equals(evt.getPropertyName())) {
            // Changes to the filter, selected values or deselected values all reset the title and
            // recompute the filter icon.
            setTitle(getField().getTitle());
            updateFilterIcon();
        } else if ("selectedPossibleValues".equals(evt.getPropertyName())) {
            setTitle(getField().getTitle());
            updateFilterIcon();
        } else if ("deselectedPossibleValues".equals(evt.getPropertyName())) {
            setTitle(getField().getTitle());
            updateFilterIcon();
        } else if ("icon".equals(evt.getPropertyName())) {
            Object value = evt.getNewValue();
            // A non-Icon, non-null value is ignored.
            if (value instanceof Icon) {
                setIcon((Icon) evt.getNewValue());
            } else if (evt.getNewValue() == null) {
                setIcon(null);
            }
        } else if ("filterable".equals(evt.getPropertyName())) {
            setFilterButtonVisible(Boolean.TRUE.equals(evt.getNewValue()));
        } else if ("sortOrder".equals(evt.getPropertyName())) {
            firePropertyChange(PROPERTY_SORT_ORDER, evt.getOldValue(), evt.getNewValue());
        } else if ("ascending".equals(evt.getPropertyName())) {
            firePropertyChange(PROPERTY_ASCENDING, evt.getOldValue(), evt.getNewValue());
        } else if ("sortBy".equals(evt.getPropertyName())) {
            firePropertyChange(PROPERTY_SORT_BY, evt.getOldValue(), evt.getNewValue());
        } else if ("sortByRow".equals(evt.getPropertyName())) {
            firePropertyChange(PROPERTY_SORT_BY_ROW, evt.getOldValue(), evt.getNewValue());
        } else if ("expandable".equals(evt.getPropertyName())) {
            // pivotTablePane and its header tables may each be null.
            JTable rowHeaderTable = pivotTablePane == null ? null : pivotTablePane.getRowHeaderTable();
            if (rowHeaderTable != null) {
                rowHeaderTable.repaint();
            }
            JTable columnHeaderTable = pivotTablePane == null ? null : pivotTablePane.getColumnHeaderTable();
            if (columnHeaderTable != null) {
                columnHeaderTable.repaint();
            }
        } else if ("sortable".equals(evt.getPropertyName())) {
            _sortArrowLabel.setVisible(isSortArrowVisible() && getField().isSortable());
        }
    }

    private void ensureDynamicTableFilters() {
        if (_dynamicTableFilters == null) {
            _dynamicTableFilters = new ArrayList<DynamicTableFilter>();
        }
    }

    public void addDynamicTableFilter(DynamicTableFilter dynamicTableFilter) {
        ensureDynamicTableFilters();
        _dynamicTableFilters.add(dynamicTableFilter);
    }

    public void removeDynamicTableFilter(DynamicTableFilter dynamicTableFilter) {
        ensureDynamicTableFilters();
        _dynamicTableFilters.remove(dynamicTableFilter);
    }

    /**
     * This returns a new array each time, and never null.
     */
    public DynamicTableFilter[] getDynamicTableFilters() {
        ensureDynamicTableFilters();
        return _dynamicTableFilters.toArray(new DynamicTableFilter[_dynamicTableFilters.size()]);
    }

    /**
     * The icon appears only when a pane is set, it shows filter icons, and the field is assigned
     * to an area. Any non-null filter, selected values or filtered values counts as applied, even
     * an empty array.
     */
    public void updateFilterIcon() {
        if (pivotTablePane != null
                && pivotTablePane.isShowFilterIcon()
                && _field.getAreaType() != PivotConstants.AREA_NOT_ASSIGNED) {
            final boolean filterApplied = _field.getFilter() != null || _field.getSelectedPossibleValues() != null
                    || _field.getFilteredPossibleValues() != null;
            updateFilterLabel(filterApplied);
        } else {
            updateFilterLabel(false);
        }
    }

    protected void uninstallListeners() {
        _field.removePropertyChangeListener(this);
    }

    public boolean isSortArrowVisible() {
        return _sortArrowVisible;
    }

    /**
     * Sets the sort arrow visible or invisible.
     *
     * @param sortArrowVisible true or false
     */
    public void setSortArrowVisible(boolean sortArrowVisible) {
        if (_sortArrowVisible == sortArrowVisible) {
            return;
        }
        final boolean oldValue = _sortArrowVisible;
        _sortArrowVisible = sortArrowVisible;
        firePropertyChange(PROPERTY_SORT_ARROW_VISIBLE, oldValue, _sortArrowVisible);
        _sortArrowLabel.setVisible(isSortArrowVisible() && getField().isSortable());
    }

    public boolean isFilterButtonVisible() {
        return _filterButtonVisible;
    }

    /**
     * This changes only the button's visibility, never the stored flag. The icon and layout are
     * refreshed only while the flag is set.
     */
    void showFilterButton(boolean visible) {
        _filterButton.setVisible(visible);
        if (isFilterButtonVisible()) {
            updateFilterIcon();
            doLayout();
        }
    }

    /**
     * Sets if the filter button should be visible.
     * <p/>
     * When set to true and the PivotTablePane shows filter buttons only on mouse over, the button stays hidden until
     * the mouse is over the box.
     *
     * @param filterButtonVisible true to show the filter button. Otherwise false.
     */
    public void setFilterButtonVisible(boolean filterButtonVisible) {
        if (_filterButtonVisible == filterButtonVisible) {
            return;
        }
        final boolean oldValue = _filterButtonVisible;
        _filterButtonVisible = filterButtonVisible;
        firePropertyChange(PROPERTY_FILTER_BUTTON_VISIBLE, oldValue, filterButtonVisible);
        // In show-on-mouse-over mode the button stays hidden even when the flag becomes true.
        showFilterButton(filterButtonVisible
                && (pivotTablePane == null || !pivotTablePane.isShowFilterButtonsOnMouseOver()));
    }

    public void setTitle(String title) {
        _titleLabel.setText(title);
    }

    public void setIcon(Icon icon) {
        _titleLabel.setIcon(icon);
    }

    /**
     * The null check covers calls made before initComponents creates the label.
     */
    public void setFont(Font font) {
        if (_titleLabel != null) {
            _titleLabel.setFont(font);
        }
    }

    /**
     * When no pane is set, the label is made visible with whatever icon it already had.
     */
    private void updateFilterLabel(boolean applyingFilter) {
        _filterIconLabel.setVisible(applyingFilter);
        if (applyingFilter) {
            if (pivotTablePane != null) {
                _filterIconLabel.setIcon(pivotTablePane.getFilterIcon());
            }
        }
    }

    public boolean isAscending() {
        return getField().isAscending();
    }

    public void toggleAscending() {
        setAscending(!isAscending());
    }

    /**
     * Nothing is written or fired when the value is unchanged.
     */
    public void setAscending(boolean ascending) {
        final boolean old = getField().isAscending();
        if (old == ascending) {
            return;
        }
        getField().setAscending(ascending);
        firePropertyChange(PROPERTY_ASCENDING, old, ascending);
    }

    public Object[] getPossibleValues() {
        return _possibleValues;
    }

    public void setPossibleValues(Object[] possibleValues) {
        final Object[] old = _possibleValues;
        _possibleValues = possibleValues;
        // This fires on every call; firePropertyChange itself skips events whose old and new
        // values are equal.
        firePropertyChange(PROPERTY_POSSIBLE_VALUES, old, _possibleValues);
    }

    public void setSelectedPossibleValues(Object[] selectedPossibleValues) {
        getField().setSelectedPossibleValues(selectedPossibleValues);
    }

    public void setFilter(Filter filter) {
        getField().setFilter(filter);
    }

    public Object[] getSelectedPossibleValues() {
        return getField().getSelectedPossibleValues();
    }

    public Filter getFilter() {
        return getField().getFilter();
    }

    /**
     * Unless Aqua is in use, the filter button is borrowed from the arrow button of a temporary
     * editable JComboBox, so it matches the look and feel's combo arrow.
     */
    protected AbstractButton createDefaultButton() {
        AbstractButton filterButton = null;
        boolean useJButton = UIDefaultsLookup.getBoolean("AbstractComboBox.useJButton");

        boolean aquaLafInUse = LookAndFeelFactory.isLnfInstalled("apple.laf.AquaLookAndFeel")
                && LookAndFeelFactory.isLnfInUse("apple.laf.AquaLookAndFeel")
                || LookAndFeelFactory.isLnfInstalled("com.apple.laf.AquaLookAndFeel")
                && LookAndFeelFactory.isLnfInUse("com.apple.laf.AquaLookAndFeel");
        if (!aquaLafInUse) // try to use a combobox button first.
        {
            try {
                JComboBox comboBox = new JComboBox();
                comboBox.setEnabled(isEnabled());
                comboBox.setEditable(true);
                comboBox.doLayout();

                Component[] components = comboBox.getComponents();
                for (Component c : components) {
                    if (c instanceof AbstractButton) {
                        c.setName("AbstractComboBox.arrowButton");
                        filterButton = (AbstractButton) c;
                        filterButton.setBorder(BorderFactory.createEmptyBorder());
                        Dimension preferredDimension = filterButton.getPreferredSize();

                        // A button side under 16 is replaced by the combo's inner height. For
                        // example, a preferred height of 24 with 2+2 insets gives 20.
                        int height = comboBox.getPreferredSize().height;
                        Insets insets = comboBox.getInsets();
                        if (insets != null) {
                            height -= insets.top + insets.bottom;
                        }

                        if (preferredDimension.height < 16) {
                            preferredDimension.height = height;

                        }
                        if (preferredDimension.width < 16) {
                            preferredDimension.width = height;

                        }
                        filterButton.setPreferredSize(preferredDimension);
                        filterButton.setMaximumSize(preferredDimension);

                        // Only the BasicButtonListener is kept. This leaves the button's own
                        // pressed and rollover handling while dropping listeners the combo box
                        // attached.
                        MouseListener[] mouseListeners = filterButton.getMouseListeners();
                        for (MouseListener ml : mouseListeners) {
                            if (!(ml instanceof BasicButtonListener)) {
                                filterButton.removeMouseListener(ml);
                            }
                        }

                        // The button never takes focus, so clicking it leaves focus with the box.
                        filterButton.setRequestFocusEnabled(false);
                        filterButton.setFocusable(false);


                        // keep the original value for the popup panel, then clear it on the button
                        HIDE_POPUP_KEY = filterButton.getClientProperty("doNotCancelPopup");
                        filterButton.putClientProperty("doNotCancelPopup", null);

                        break;
                    }
                }
            } catch (UnsupportedOperationException e) {
                // fall back to a plain button below
            }
        }

        // A plain arrow button is used when the UI default asks for a JButton or no combo arrow
        // button was found. It copies the borrowed button's margin and size where one exists;
        // otherwise it uses zero margin and 16x16.
        if (useJButton || filterButton == null) {
            AbstractButton arrowButton = aquaLafInUse ? new JideButton(JideIconsFactory.getImageIcon("jide/direction_down.gif")) : new JButton(JideIconsFactory.getImageIcon("jide/direction_down.gif"));
            arrowButton.setRequestFocusEnabled(false);
            arrowButton.setFocusable(false);
            arrowButton.putClientProperty("doNotCancelPopup", null);
            Insets insets = filterButton == null ? new Insets(0, 0, 0, 0) : filterButton.getMargin();
            arrowButton.setMargin(insets);
            if (filterButton != null) {
                Dimension preferredDimension = filterButton.getPreferredSize();

                // A borrowed size under 16 is replaced by a square whose side is the box's inner
                // height.
                if (preferredDimension.height < 16) {
                    int buttonHeight = getHeight() - (getInsets().top + getInsets().bottom);
                    preferredDimension.height = buttonHeight;
                    preferredDimension.width = buttonHeight;
                }
                arrowButton.setPreferredSize(preferredDimension);
                arrowButton.setMaximumSize(preferredDimension);
            } else {
                arrowButton.setPreferredSize(new Dimension(16, 16));
                arrowButton.setMaximumSize(arrowButton.getPreferredSize());
            }
            arrowButton.setEnabled(isEnabled());
            filterButton = arrowButton;
        }

        filterButton.addMouseListener(new MouseListener() {
            public void mouseClicked(MouseEvent e) {
            }

            public void mousePressed(MouseEvent e) {
            }

            public void mouseReleased(MouseEvent e) {
            }

            public void mouseEntered(MouseEvent e) {
            }

            // The button is hidden on exit only in show-on-mouse-over mode, only while the flag is
            // set and only with no popup open. This path dereferences pivotTablePane without a
            // null check.
            public void mouseExited(MouseEvent e) {
                if (!isFilterButtonVisible()) {
                    return;
                }
                if (!pivotTablePane.isShowFilterButtonsOnMouseOver()) {
                    return;
                }
                if (isPopupVisible()) {
                    return;
                }

                // hide the button only when the mouse has left it and no drag is in progress
                MouseListener[] listeners = getMouseListeners();
                for (MouseListener listener : listeners) {
                    if (listener instanceof FieldBoxInputListener) {
                        AbstractButton button = (AbstractButton) e.getSource();
                        // The button is hidden only if no drag is pending or running and the
                        // pointer really is outside the button's bounds. Only the first
                        // FieldBoxInputListener found is consulted.
                        if (!((FieldBoxInputListener) listener).pendingDrag
                                && !((FieldBoxInputListener) listener).dragging
                                && (e.getX() < 0 || e.getX() >= button.getWidth() || e.getY() < 0 || e.getY() >= button.getHeight())) {
                            showFilterButton(false);
                        }
                        break;
                    }
                }
            }

        });
        return filterButton;
    }

    /**
     * Creates the popup window to hold the {@link PopupPanel}.
     *
     * @return the popup window created.
     */
    protected JidePopup createPopupWindow() {
        final JidePopup popup = JidePopupFactory.getSharedInstance().createPopup();
        popup.setDetached(false);
        popup.setDefaultMoveOperation(1);
        popup.setPopupBorder(UIDefaultsLookup.getBorder("PopupMenu.border"));
        return popup;
    }

    /**
     * Creates a {@link PopupPanel}. It could contain a list and an action.
     *
     * @param pivotTablePane the PivotTablePane
     * @param field          the PivotField
     * @param possibleValues a list of possible values of the field.
     * @return the created popup panel.
     */
    protected PopupPanel createPopupPanel(PivotTablePane pivotTablePane, PivotField field, final Object[] possibleValues) {
        boolean customFilterAllowed = field.isCustomFilterAllowed();
        DynamicTableFilter[] dynamicTableFilters = getDynamicTableFilters();

        // Static entries are 2 when a custom filter is allowed, otherwise 1, and each dynamic
        // filter adds one more. For example, a custom filter plus 3 dynamic filters gives 5. Both
        // the list and the OK action receive this count.
        int staticListItems = customFilterAllowed ? 2 : 1;
        int filterCount = dynamicTableFilters == null ? 0 : dynamicTableFilters.length;

        int firstValueItemIndex = staticListItems + filterCount;
        CheckBoxListChooserPanel list = new FilterListChooserPanel(this, possibleValues, field.getType(), customFilterAllowed, dynamicTableFilters, pivotTablePane,
                staticListItems, firstValueItemIndex, field, possibleValues);

        list.setMaximumRowCount(8);

        // The locale comes from the box's own pivotTablePane, not the parameter, so the field must
        // be set here.
        Action okAction = new ApplySelectionAction(this, JideSwingUtilities.getOKString(this.pivotTablePane.getLocale()), list, customFilterAllowed, firstValueItemIndex);
        list.setOkAction(okAction);
        Action cancelAction = new AbstractAction(JideSwingUtilities.getCancelString(this.pivotTablePane.getLocale())) {
            private static final long serialVersionUID = 9088271180396048607L;

            public void actionPerformed(ActionEvent e) {
                hidePopup();
            }
        };
        list.setCancelAction(cancelAction);
        list.setResizable(true);
        return list;
    }

    /**
     * Shows the CustomFilterEditor to allow user to customize the filter.
     *
     * @param field          the PivotField
     * @param possibleValues the possible values
     */
    final void showCustomFilterEditor(PivotField field, Object[] possibleValues) {
        // The popup is hidden before the dialog opens.
        hidePopup();

        CustomFilterEditor customFilterEditor = createCustomFilterEditor(FilterFactoryManager.getDefaultInstance(), field.getType(), field.getConverterContext(), possibleValues);
        customFilterEditor.setLocale(getLocale());
        Filter oldFilter = getFilter();

        customFilterEditor.setFilter(oldFilter);
        customFilterEditor.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        Container owner = getTopLevelAncestor();
        String title = MessageFormat.format(GridResource.getResourceBundle(getLocale()).getString("Filter.customFilterTitle"), field.getTitle());
        final CustomFilterEditorDialog dialog = pivotTablePane.createCustomFilterEditorDialog(owner, title, customFilterEditor);

        dialog.setLocationRelativeTo(FieldBox.this);
        dialog.pack();

        dialog.setVisible(true);
        // The result is read right after setVisible(true), so this relies on the dialog blocking
        // until it closes. The filter changes only for RESULT_OK and a non-null filter that differs
        // from the old one; a null result keeps the old filter.
        if (dialog.getDialogResult() == CustomFilterEditorDialog.RESULT_OK) {
            Filter newFilter = customFilterEditor.getFilter();
            if (newFilter != null && !newFilter.equals(oldFilter)) {
                setFilter(newFilter);
            }
        }
    }

    /**
     * Creates the {@link CustomFilterEditor} used to customize the filter.
     *
     * @param filterFactoryManager the FilterFactoryManager
     * @param type                 the type of the column
     * @param context              the ConverterContext
     * @param possibleValues       the possible values
     * @return the CustomFilterEditor
     */
    protected CustomFilterEditor createCustomFilterEditor(FilterFactoryManager filterFactoryManager, Class<?> type, ConverterContext context, Object[] possibleValues) {
        return new CustomFilterEditor(filterFactoryManager, type, context, possibleValues);
    }

    /**
     * Customizes the popup which will hold the list.
     *
     * @param popup     the created popup
     * @param popupList the list.
     */
    protected void customizePopupWindow(final JidePopup popup, PopupPanel popupList) {
        popup.setLayout(new BorderLayout(2, 2));
        popup.add(popupList);
    }

    /**
     * Calculate the location of the popup. By default, popup will be aligned to the right edge of the FieldBox.
     *
     * @param popupPanel the PopupPanel
     * @return the location of the popup.
     */
    protected Point calculatePopupLocation(PopupPanel popupPanel) {
        // This reads the popup field, not a parameter, so it must only be called after the field
        // holds the popup being shown.
        Border border = popup.getPopupBorder();
        int popupBorderWidth = 0;
        int popupBorderHeight = 0;
        if (border != null) {
            Insets insets = border.getBorderInsets(popupPanel);
            popupBorderWidth = insets.left + insets.right;
            popupBorderHeight = insets.top + insets.bottom;
        }
        Point p;
        try {
            p = getLocationOnScreen();
        } catch (IllegalArgumentException e) {
            p = getLocation();
        }

        // the popup will be aligned to the right edge of the FieldBox
        Dimension popupPreferredSize;

        p.y += getHeight();
        popupPreferredSize = popupPanel.getPreferredSize();
        // The popup is right-aligned with the box: x moves left by panel width minus box width
        // plus border width. For example, a box at x=100 and 120 wide, with a 200-wide panel and a
        // 2-pixel border, gives x=18, so the popup's right edge lands at 220, the same as the
        // box's.
        p.x -= popupPreferredSize.width - getWidth() + popupBorderWidth;
        int yEnd = p.y + popupPreferredSize.height;
        Rectangle screenRectangle = PortingUtils.getContainingScreenBounds(new Rectangle(p, popupPreferredSize), true);
        if (yEnd > screenRectangle.y + screenRectangle.height) {
            // If the popup would run past the bottom of the screen, it flips above the box. Moving
            // up by panel height plus box height plus border height puts its bottom edge at the
            // box's top.
            p.y -= popupPreferredSize.height + getHeight() + popupBorderHeight;
        }

        // The final position is clamped so the whole popup rectangle stays on a screen.
        Rectangle containsRectangle = PortingUtils.containsInScreenBounds(this, new Rectangle(p, popupPreferredSize));
        p.x = containsRectangle.x;
        p.y = containsRectangle.y;
        return p;
    }

    /**
     * Hides the popup if it is already shown.
     */
    public void hidePopup() {
        if (isPopupVisible()) {
            popup.hidePopup();
        }
    }

    /**
     * Checks if the popup is visible or not.
     *
     * @return true if the popup is visible.
     */
    public boolean isPopupVisible() {
        return popup != null && popup.isPopupVisible();
    }

    /**
     * Gets the PivotField.
     *
     * @return the PivotField.
     */
    public PivotField getField() {
        return _field;
    }

    public PivotTablePane getPivotTablePane() {
        return pivotTablePane;
    }

    public void setPivotTablePane(PivotTablePane pivotTablePane) {
        this.pivotTablePane = pivotTablePane;
        if (this.pivotTablePane != null) {
            updateFilterIcon();
        }
    }

    boolean getPopupCancelled() {
        return popupCancelled;
    }

    void setPopupCancelled(boolean popupCancelled) {
        this.popupCancelled = popupCancelled;
    }

    boolean getSuppressPopup() {
        return suppressPopup;
    }

    void setSuppressPopup(boolean suppressPopup) {
        this.suppressPopup = suppressPopup;
    }

    /**
     * The field's preferred width replaces the box's width only when a pane is set, the pane does
     * not keep box sizes, the field is in the row area and the preferred width is non-zero.
     */
    @Override
    public Dimension getPreferredSize() {
        Dimension parentPreferred = super.getPreferredSize();
        if (pivotTablePane == null) {
            return parentPreferred;
        }
        if (pivotTablePane.isKeepFieldBoxSize()) {
            return parentPreferred;
        }
        // only row fields use the preferred width of the field
        if (getField().getAreaType() != PivotConstants.AREA_ROW) {
            return parentPreferred;
        }
        if (getField().getPreferredWidth() != 0) {
            parentPreferred.width = getField().getPreferredWidth();
        }

        return parentPreferred;
    }

    /**
     * Returns the preferred size of the component without calling getPreferredSize() as getPreferredSize() is being
     * overridden.
     *
     * @return the preferred size without calling getPreferredSize().
     */
    public Dimension getActualPreferredSize() {
        return super.getPreferredSize();
    }

    @Override
    public void updateUI() {
        super.updateUI();
        // updateUI can run before the button exists. Afterwards the button is rebuilt so it
        // matches the new look and feel.
        if (_filterButton != null) {
            remove(_filterButton);
            installFilterButton();
        }
    }

    /**
     * This is a 9x8 arrow drawn in a fixed color. Directions other than NORTH and SOUTH draw
     * nothing.
     */
    public class ArrowIcon implements Icon, Serializable {
        private int _direction = SwingConstants.NORTH;

        private static final long serialVersionUID = 6213406821880564676L;

        public ArrowIcon(int direction) {
            _direction = direction;
        }

        public int getIconWidth() {
            return 9;
        }

        public int getIconHeight() {
            return 8;
        }

        public synchronized void paintIcon(Component c, Graphics g, int x, int y) {
            g.setColor(new Color(172, 168, 153));
            switch (_direction) {
                case SwingConstants.NORTH:
                    // Column i is drawn two pixels tall at row |3-i|, giving a chevron. Column 0
                    // covers rows 3-4 and column 3 covers rows 0-1; the stem runs down column 3.
                    for (int i = 0; i < 7; i++) {
                        g.drawLine(x + i, y + Math.abs(3 - i), x + i, y + Math.abs(3 - i) + 1);
                    }
                    g.drawLine(x + 3, y, x + 3, y + getIconHeight());
                    break;
                case SwingConstants.SOUTH:
                    // This mirrors the north arrow. Column 3 sits at rows 8-9 and columns 0 and 6
                    // at rows 5-6.
                    for (int i = 0; i < 7; i++) {
                        g.drawLine(x + i, y + 8 - Math.abs(3 - i), x + i, y + 8 - Math.abs(3 - i) + 1);
                    }
                    g.drawLine(x + 3, y, x + 3, y + getIconHeight());
                    break;
                default:
                    break;
            }
        }
    }
}
