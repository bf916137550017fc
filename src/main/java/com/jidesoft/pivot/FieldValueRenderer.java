/*
 * Cell renderer for the filter list that hands each element's text conversion to the panel's pivot
 * table pane, so entries read as the pane shows them.
 */
package com.jidesoft.pivot;

import com.jidesoft.converter.ConverterContext;

import java.util.Locale;

class FieldValueRenderer extends TypedCellRenderer {
    final FilterListChooserPanel panel;

    FieldValueRenderer(FilterListChooserPanel panel, Class c) {
        super(c);
        this.panel = panel;
    }

    @Override
    public String convertElementToString(Locale locale, Object object, Class<?> type, ConverterContext converterContext) {
        return this.panel.pivotTablePane.convertElementToString(locale, object, type, converterContext);
    }
}
