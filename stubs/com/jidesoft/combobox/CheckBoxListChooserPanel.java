// Stand-in for the outside component library: a popup panel choosing values in a check-box list.
package com.jidesoft.combobox;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import com.jidesoft.swing.CheckBoxList;

/**
 * Shows the values in a {@link CheckBoxList} above OK and Cancel buttons. The list is built on
 * first need (getList, sizing or display), never in the constructor, so subclasses can set
 * their fields before {@link #convertComboBoxModelToVector} and {@link #setupList} run.
 */
public class CheckBoxListChooserPanel extends PopupPanel {
    private final ComboBoxModel _model;
    private int _maximumRowCount = 8;
    private final JButton _okButton = new JButton();
    private final JButton _cancelButton = new JButton();
    private CheckBoxList _list;

    /**
     * @param objects the values to choose from
     * @param clazz   the type of the values
     */
    public CheckBoxListChooserPanel(Object[] objects, Class clazz) {
        _model = new DefaultComboBoxModel(objects == null ? new Object[0] : objects);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING));
        buttons.add(_okButton);
        buttons.add(_cancelButton);
        add(buttons, BorderLayout.AFTER_LAST_LINE);
    }

    /**
     * The check-box list, built on the first call.
     */
    public JList getList() {
        if (_list == null) {
            _list = new CheckBoxList(convertComboBoxModelToVector(_model));
            applyRowCount();
            setupList(_list);
            JScrollPane scrollPane = new JScrollPane(_list);
            scrollPane.setBorder(BorderFactory.createEmptyBorder());
            add(scrollPane, BorderLayout.CENTER);
        }
        return _list;
    }

    /**
     * A new, mutable vector of the model's elements in order; it becomes the list data.
     */
    protected Vector convertComboBoxModelToVector(ComboBoxModel model) {
        Vector<Object> vector = new Vector<Object>();
        for (int i = 0; i < model.getSize(); i++) {
            vector.add(model.getElementAt(i));
        }
        return vector;
    }

    /**
     * Configures the new list before it is shown; nothing by default.
     */
    protected void setupList(JList list) {
    }

    private void applyRowCount() {
        _list.setVisibleRowCount(Math.min(_maximumRowCount, Math.max(1, _list.getModel().getSize())));
    }

    /**
     * The number of rows the list shows before it scrolls.
     */
    public void setMaximumRowCount(int count) {
        _maximumRowCount = count;
        if (_list != null) {
            applyRowCount();
        }
    }

    public void setOkAction(Action action) {
        _okButton.setAction(action);
    }

    public void setCancelAction(Action action) {
        _cancelButton.setAction(action);
    }

    @Override
    public Dimension getActualPreferredSize() {
        getList();
        return super.getActualPreferredSize();
    }

    @Override
    public Dimension getPreferredSize() {
        getList();
        return super.getPreferredSize();
    }

    @Override
    public Component getDefaultFocusComponent() {
        return getList();
    }

    @Override
    public void addNotify() {
        getList();
        super.addNotify();
    }
}
