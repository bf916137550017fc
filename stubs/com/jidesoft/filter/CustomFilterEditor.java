// Stand-in for the outside component library.
package com.jidesoft.filter;

import com.jidesoft.converter.ConverterContext;
import com.jidesoft.converter.ObjectConverterManager;
import com.jidesoft.grid.GridResource;
import com.jidesoft.grid.MultipleValuesFilter;
import com.jidesoft.grid.QuickFilterField;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * Lets the user keep chosen values, or the values whose text meets a condition, optionally
 * turned into filtering them out.
 */
public class CustomFilterEditor extends JPanel {
    private final JList<Object> _values;
    private final JComboBox<String> _condition;
    private final JTextField _text = new JTextField(12);
    private final JCheckBox _exclude;

    /**
     * The manager argument is ignored in this stub, and it builds only value-list and text-match
     * filters, whereas the library's editor offers the filters its factory manager provides.
     */
    public CustomFilterEditor(FilterFactoryManager manager, final Class<?> type, final ConverterContext context, Object[] possibleValues) {
        super(new BorderLayout(6, 6));
        ResourceBundle bundle = GridResource.getResourceBundle(getLocale());
        _values = new JList<>(possibleValues == null ? new Object[0] : possibleValues);
        _values.setVisibleRowCount(8);
        _values.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focus) {
                return super.getListCellRendererComponent(list, ObjectConverterManager.toString(value, type, context), index, selected, focus);
            }
        });
        _condition = new JComboBox<>(new String[]{bundle.getString("CustomFilterEditor.contains"), bundle.getString("CustomFilterEditor.startsWith"),
            bundle.getString("CustomFilterEditor.endsWith"), bundle.getString("CustomFilterEditor.equals")});
        _exclude = new JCheckBox(bundle.getString("CustomFilterEditor.exclude"));
        JPanel south = new JPanel(new FlowLayout(FlowLayout.LEADING, 4, 0));
        south.add(new JLabel(bundle.getString("CustomFilterEditor.text")));
        south.add(_condition);
        south.add(_text);
        south.add(_exclude);
        add(new JLabel(bundle.getString("CustomFilterEditor.values")), BorderLayout.NORTH);
        add(new JScrollPane(_values));
        add(south, BorderLayout.SOUTH);
    }

    /**
     * Loads a filter made by this editor; other filters leave the editor empty.
     */
    public void setFilter(Filter filter) {
        _values.clearSelection();
        _text.setText("");
        _condition.setSelectedIndex(0);
        _exclude.setSelected(filter instanceof NotFilter);
        if (filter instanceof NotFilter) {
            filter = ((NotFilter) filter).getFilter();
        }
        if (filter instanceof MultipleValuesFilter) {
            List<Object> keep = Arrays.asList(((MultipleValuesFilter) filter).getValues());
            for (int i = 0; i < _values.getModel().getSize(); i++) {
                if (keep.contains(_values.getModel().getElementAt(i))) {
                    _values.addSelectionInterval(i, i);
                }
            }
        }
        else if (filter instanceof QuickFilterField.FieldFilter) {
            QuickFilterField.FieldFilter f = (QuickFilterField.FieldFilter) filter;
            _text.setText(f.getSearchingText());
            _condition.setSelectedIndex((f.isFromStart() ? 1 : 0) + (f.isFromEnd() ? 2 : 0));
        }
    }

    /**
     * @return the filter built, or null when no value is chosen and no text typed.
     */
    public Filter getFilter() {
        Filter filter = null;
        int condition = _condition.getSelectedIndex();
        if (!_text.getText().isEmpty()) {
            filter = new QuickFilterField.FieldFilter(_text.getText(), false, condition % 2 == 1, condition >= 2, false, false);
        }
        else if (!_values.isSelectionEmpty()) {
            filter = new MultipleValuesFilter(_values.getSelectedValuesList().toArray());
        }
        return filter != null && _exclude.isSelected() ? new NotFilter(filter) : filter;
    }
}
