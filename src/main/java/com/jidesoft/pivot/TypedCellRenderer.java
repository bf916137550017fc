/*
 * Turns each list value into text through the subclass's convertElementToString, passing the
 * list's locale, the type fixed at construction and the current converter context, then lets the
 * default list renderer draw that text.
 */
package com.jidesoft.pivot;

import com.jidesoft.converter.ConverterContext;

import java.awt.Component;
import java.util.Locale;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * A list cell renderer showing values of one type through {@link #convertElementToString}.
 */
public abstract class TypedCellRenderer extends DefaultListCellRenderer {
    private static final long serialVersionUID = 1L;

    /**
     * Set once in the constructor and passed to every conversion, so one renderer serves a single
     * type.
     */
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
        // The context is null until setConverterContext is called, and it is passed on as it
        // stands.
        return super.getListCellRendererComponent(list, convertElementToString(list.getLocale(), value, _type, _converterContext), index, isSelected, cellHasFocus);
    }

    /**
     * The text shown for the value.
     */
    public abstract String convertElementToString(Locale locale, Object value, Class<?> type, ConverterContext context);
}
