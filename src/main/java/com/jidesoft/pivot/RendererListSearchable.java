/*
 * Lets the filter list be searched by the text the renderer shows. Each element is converted
 * through the pivot table pane, using the pane's locale and the renderer's type and converter
 * context.
 */
package com.jidesoft.pivot;

import com.jidesoft.swing.ListSearchable;

import javax.swing.JList;

class RendererListSearchable extends ListSearchable {
    final TypedCellRenderer cellRenderer;

    final FilterListChooserPanel panel;

    RendererListSearchable(FilterListChooserPanel panel, JList list, TypedCellRenderer renderer) {
        super(list);
        this.panel = panel;
        cellRenderer = renderer;
    }

    protected String convertElementToString(Object object) {
        return this.panel.pivotTablePane.convertElementToString(this.panel.pivotTablePane.getLocale(), object, cellRenderer.getType(), cellRenderer.getConverterContext());
    }
}
