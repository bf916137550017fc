package com.jidesoft.pivot;

import com.jidesoft.converter.ConverterContext;
import com.jidesoft.converter.ObjectConverterManager;

import java.awt.Component;
import java.util.Locale;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * A list cell renderer showing values of one type through {@link #convertElementToString}.
 */
public class TypedCellRenderer extends DefaultListCellRenderer {
    private static final long serialVersionUID = 1L;

    private final Class<?> _type;
    private ConverterContext _converterContext;

    public TypedCellRenderer(Class<?> type) {
        _type = type;
    }

    public Class<?> getType() {
        return _type;
    }

    public ConverterContext getConverterContext() {
        return _converterContext;
    }

    public void setConverterContext(ConverterContext context) {
        _converterContext = context;
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        return super.getListCellRendererComponent(list, convertElementToString(list.getLocale(), value, _type, _converterContext), index, isSelected, cellHasFocus);
    }

    /**
     * The text shown for the value: through its type's converter, or its own text for values of
     * other types.
     */
    public String convertElementToString(Locale locale, Object value, Class<?> type, ConverterContext context) {
        if (value == null) {
            return "";
        }
        return type != null && type.isInstance(value) ? ObjectConverterManager.toString(value, type, context) : value.toString();
    }
}
