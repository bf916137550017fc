/*
 * Converts the compare-to setting of a running summary to display text and back. toString maps the
 * previous and next constants to localized resource strings. It renders a ValuesAndAxis as its
 * header values joined by "; ", each value formatted with the type and context of the field at
 * that position on the column or row axis. fromString reverses this: it matches the resource
 * strings first, then parses the parts and looks them up through the header table models. The data
 * model is taken from the pane once, at construction.
 */
package com.jidesoft.pivot;

import com.jidesoft.converter.ConverterContext;
import com.jidesoft.converter.ObjectConverter;
import com.jidesoft.converter.ObjectConverterManager;

/**
 * ObjectConverter for the compare-to value of a running summary.
 */
public class CompareToConverter implements ObjectConverter {
    PivotTablePane pivotTablePane;
    IPivotDataModel pivotDataModel;

    static final ConverterContext compareToContext = new ConverterContext("CompareTo"); //$NON-NLS-1$

    public CompareToConverter(PivotTablePane pivotTablePane) {
        this.pivotTablePane = pivotTablePane;
        // Captured once, so a data model set on the pane later is not seen by this converter.
        pivotDataModel = pivotTablePane.getPivotDataModel();
    }

    @Override
    public String toString(Object object, ConverterContext context) {
        // The direction constants are matched by identity.
        if (object == PivotConstants.COMPARE_TO_PREVIOUS) {
            return pivotTablePane.getResourceString("CompareDirection.Previous"); //$NON-NLS-1$
        }
        if (object == PivotConstants.COMPARE_TO_NEXT) {
            return pivotTablePane.getResourceString("CompareDirection.Next"); //$NON-NLS-1$
        }
        // Any other object, including null, becomes empty text.
        if (!(object instanceof RunningSummary.ValuesAndAxis)) {
            return ""; //$NON-NLS-1$
        }

        Values values = ((RunningSummary.ValuesAndAxis) object).getValues();
        if (values == null) {
            return ""; //$NON-NLS-1$
        }

        PivotField[] fields;
        if (((RunningSummary.ValuesAndAxis) object).isColumnField()) {
            fields = pivotDataModel.getColumnFields();
        } else {
            fields = pivotDataModel.getRowFields();
        }
        StringBuffer buf = new StringBuffer();
        // Position i uses fields[i], so the values must line up with the axis's field order. A
        // null value leaves an empty slot. For example, ("East", "Q1") gives "East; Q1", and
        // (null, "Q1") gives "; Q1".
        for (int i = 0; i < values.getCount(); i++) {
            Value value = values.getValueAt(i);
            if (value != null) {
                buf.append(ObjectConverterManager.toString(value.getValue(), fields[i].getType(), fields[i].getConverterContext()));
            }
            if (i != values.getCount() - 1) {
                buf.append("; "); //$NON-NLS-1$
            }
        }

        return buf.toString();
    }

    @Override
    public boolean supportToString(Object object, ConverterContext context) {
        // Every object is accepted; unknown objects format as empty text.
        return true;
    }

    @Override
    public Object fromString(String string, ConverterContext context) {
        if (string == null) {
            return null;
        }
        if (string.equals(pivotTablePane.getResourceString("CompareDirection.Previous"))) { //$NON-NLS-1$
            return PivotConstants.COMPARE_TO_PREVIOUS;
        }
        if (string.equals(pivotTablePane.getResourceString("CompareDirection.Next"))) { //$NON-NLS-1$
            return PivotConstants.COMPARE_TO_NEXT;
        }
        // Accepts bracketed text such as "[East; Q1]".
        if (string.startsWith("[") //$NON-NLS-1$
                && string.endsWith("]")) { //$NON-NLS-1$
            string = string.substring(1, string.length() - 1);
        }

        // Each part is trimmed, so the "; " that toString writes parses back.
        String[] fromStrings = string.split(";", -1); //$NON-NLS-1$

        // The text does not tell its axis: the column header is tried first, then the row header.
        for (int axis = 0; axis < 2; axis++) {
            boolean column = axis == 0;
            PivotField[] fields = column ? pivotDataModel.getColumnFields() : pivotDataModel.getRowFields();
            // More parts than fields cannot be matched on this axis.
            if (fromStrings.length > fields.length) {
                continue;
            }
            Object[] values = new Object[fromStrings.length];
            for (int i = 0; i < fromStrings.length; i++) {
                // Each part is converted with the type and context of the field at its position.
                values[i] = ObjectConverterManager.fromString(fromStrings[i].trim(), fields[i].getType(), fields[i].getConverterContext());
            }
            // The header table model of the axis being tried resolves the converted values to an
            // existing header entry.
            Object found = (column ? pivotDataModel.getColumnHeaderTableModel() : pivotDataModel.getRowHeaderTableModel()).findValues(values);
            if (found instanceof Values) {
                return new RunningSummary.ValuesAndAxis((Values) found, column);
            }
        }
        // Neither axis produced a matching header entry.
        return null;
    }

    @Override
    public boolean supportFromString(String string, ConverterContext context) {
        return true;
    }
}
