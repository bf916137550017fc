package com.jidesoft.pivot;
import com.jidesoft.filter.Filter;
import com.jidesoft.filter.FilterUtils;
import com.jidesoft.filter.NotFilter;
import com.jidesoft.grid.MultipleValuesFilter;
import com.jidesoft.swing.PersistenceUtils;
import com.jidesoft.utils.PersistenceUtilsCallback;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PivotTablePersistenceUtils {
    private static PivotField cachedField;
    private static String cachedVersion;
    private static String columnSortIndex;
    private static String lastDataFieldName;
    private static String dataFieldIndex;
    private static String filterField;
    private static List<String> attributeNames;
    private static void loadField(PivotTablePane pane, Document document, Element element, PersistenceUtilsCallback.Load loader) {
        NamedNodeMap attr = element.getAttributes();
        // This defaults to "false" rather than null, so setSeparateSubtotalSettings is called even
        // when the attribute is absent.
        String name, title, areaIndex, areaType, modelIndex, duplicated, subtotalType, subtotalSummaryType, subtotalTypeForRow, subtotalTypeForColumn,
        subtotal, subtotalForRow, subtotalForColumn, separateSubtotalSettings = "false", summaryType, grandTotalSummaryType,
        preferredWidth, ascending, hideOriginal, filter, sortByColumnKeys, sortByRowKeys,
        valueFilters, filterField, filterBaseValues;
        title = name = areaIndex = areaType = modelIndex = duplicated = subtotalType = subtotalSummaryType = subtotalTypeForRow = subtotalTypeForColumn =
                subtotal = subtotalForRow = subtotalForColumn = summaryType = grandTotalSummaryType = preferredWidth = ascending = hideOriginal =
                        filter = sortByColumnKeys = sortByRowKeys = valueFilters = filterField = filterBaseValues = null;

        for (int j = 0; j < attr.getLength(); j++) {
            Node n = attr.item(j);
            if ("name".equals(n.getNodeName())) {
                name = n.getNodeValue();
            } else if ("title".equals(n.getNodeName())) {
                title = n.getNodeValue();
            } else if ("areaIndex".equals(n.getNodeName())) {
                areaIndex = n.getNodeValue();
            } else if ("areaType".equals(n.getNodeName())) {
                areaType = n.getNodeValue();
            } else if ("modelIndex".equals(n.getNodeName())) {
                modelIndex = n.getNodeValue();
            } else if ("duplicated".equals(n.getNodeName())) {
                duplicated = n.getNodeValue();
            } else if ("subtotalType".equals(n.getNodeName())) {
                subtotalType = n.getNodeValue();
            } else if ("subtotalSummaryType".equals(n.getNodeName())) {
                subtotalSummaryType = n.getNodeValue();
            } else if ("subtotalTypeForRow".equals(n.getNodeName())) {
                subtotalTypeForRow = n.getNodeValue();
            } else if ("subtotalTypeForColumn".equals(n.getNodeName())) {
                subtotalTypeForColumn = n.getNodeValue();
            } else if ("separateSubtotalSettings".equals(n.getNodeName())) {
                separateSubtotalSettings = n.getNodeValue();
            } else if ("subtotal".equals(n.getNodeName())) {
                subtotal = n.getNodeValue();
            } else if ("subtotalForRow".equals(n.getNodeName())) {
                subtotalForRow = n.getNodeValue();
            } else if ("subtotalForColumn".equals(n.getNodeName())) {
                subtotalForColumn = n.getNodeValue();
            } else if ("summaryType".equals(n.getNodeName())) {
                summaryType = n.getNodeValue();
            } else if ("grandTotalSummaryType".equals(n.getNodeName())) {
                grandTotalSummaryType = n.getNodeValue();
            } else if ("preferredWidth".equals(n.getNodeName())) {
                preferredWidth = n.getNodeValue();
            } else if ("ascending".equals(n.getNodeName())) {
                ascending = n.getNodeValue();
            } else if ("hideOriginal".equals(n.getNodeName())) {
                hideOriginal = n.getNodeValue();
            } else if ("filter".equals(n.getNodeName())) {
                filter = n.getNodeValue();
            } else if ("sortByColumnKeys".equals(n.getNodeName())) {
                // These sort attributes go into static fields rather than locals. Each loaded
                // field overwrites what an earlier field stored in them.
                columnSortIndex = n.getNodeValue();
                sortByColumnKeys = columnSortIndex;
            } else if ("sortByRowKeys".equals(n.getNodeName())) {
                lastDataFieldName = n.getNodeValue();
                sortByRowKeys = lastDataFieldName;
            } else if ("sortByDataFieldIndex".equals(n.getNodeName())) {
                dataFieldIndex = n.getNodeValue();
            } else if ("sortByAscending".equals(n.getNodeName())) {
                cachedVersion = n.getNodeValue();
            } else if ("sortBySummaryType".equals(n.getNodeName())) {
                // The local variable filterField hides the static field of the same name, so the
                // class name is needed to write the static one.
                PivotTablePersistenceUtils.filterField = n.getNodeValue();
            } else if ("filterField".equals(n.getNodeName())) {
                filterField = n.getNodeValue();
            } else if ("filterBaseValues".equals(n.getNodeName())) {
                filterBaseValues = n.getNodeValue();
            } else if ("valueFilters".equals(n.getNodeName())) {
                valueFilters = n.getNodeValue();
            }
        }

        PivotField field = null;
        if (name != null) {
            field = pane.getPivotDataModel().getField(name);
            if (field == null) {
                // A duplicated field is saved under a suffixed name. For "Sales:2" the lookup
                // falls back to "Sales", the text before the last colon. pos > 0 skips names that
                // start with the colon.
                boolean duplicatedBoolean = "1".equals(duplicated);
                if (duplicatedBoolean && name.contains(":")) {
                    int pos = name.lastIndexOf(':');
                    if (pos > 0 && pos < name.length()) {
                        String originalFieldName = name.substring(0, pos);
                        field = pane.getPivotDataModel().getField(originalFieldName);
                    }
                }
            }
            if (field == null) {
                // This is the last fallback. If the index is malformed or matches nothing, field
                // stays null, none of the settings below apply, and the loader is still called.
                if (modelIndex != null) {
                    try {
                        field = pane.getPivotDataModel().getField(Integer.parseInt(modelIndex));
                    }
                    catch (NumberFormatException e) {
                        // a malformed model index leaves the field unresolved
                    }
                }
            }
        }

        if (field != null) {
            if (sortByColumnKeys != null || sortByRowKeys != null) {
                // This is recorded before any duplication, so it holds the model's own field and
                // never the copy.
                cachedField = field;
            }

            // A value of "1" makes the settings below go onto a new copy of the field, not onto
            // the model's own field. The loader also receives that copy.
            if (duplicated != null && duplicated.equals("1") && pane.getPivotDataModel() instanceof PivotDataModel) {
                field = ((PivotDataModel) pane.getPivotDataModel()).duplicateField(field);
            }

            // Remove the property change listeners while the values are changed.
            PropertyChangeListener[] listeners = field.getPropertyChangeListeners();
            for (PropertyChangeListener l : listeners) {
                field.removePropertyChangeListener(l);
            }

            // The finally block puts the listeners back even when a parseInt below throws. Only an
            // invalid area type is swallowed. Any other malformed number skips the remaining
            // settings and propagates to the caller.
            try {
                field.setTitle(title);
                if (areaIndex != null) {
                    field.setAreaIndex(Integer.parseInt(areaIndex));
                }
                // NumberFormatException is a subclass of IllegalArgumentException, so a
                // non-numeric area type is ignored here too.
                try {
                    if (areaType != null) {
                        field.setAreaType(Integer.parseInt(areaType));
                    }
                } catch (IllegalArgumentException e) {
                    // an invalid area type is ignored
                }
                if (subtotalType != null) {
                    field.setSubtotalType(Integer.parseInt(subtotalType));
                }
                if (subtotalSummaryType != null) {
                    field.setSubtotalSummaryType(Integer.parseInt(subtotalSummaryType));
                }
                if (subtotalTypeForRow != null) {
                    field.setSubtotalTypeForRow(Integer.parseInt(subtotalTypeForRow));
                }
                if (subtotalTypeForColumn != null) {
                    field.setSubtotalTypeForColumn(Integer.parseInt(subtotalTypeForColumn));
                }
                if (subtotal != null) {
                    field.setCustomSubtotals(PersistenceUtils.stringToIntArray(subtotal));
                }
                if (subtotalForRow != null) {
                    field.setCustomSubtotalsForRow(PersistenceUtils.stringToIntArray(subtotalForRow));
                }
                if (subtotalForColumn != null) {
                    field.setCustomSubtotalsForColumn(PersistenceUtils.stringToIntArray(subtotalForColumn));
                }
                if (separateSubtotalSettings != null) {
                    field.setSeparateSubtotalSettings(parseBooleanFlag(separateSubtotalSettings));
                }
                if (summaryType != null) {
                    field.setSummaryType(Integer.parseInt(summaryType));
                }
                if (grandTotalSummaryType != null) {
                    field.setGrandTotalSummaryType(Integer.parseInt(grandTotalSummaryType));
                }
                if (preferredWidth != null) {
                    field.setPreferredWidth(Integer.parseInt(preferredWidth));
                }
                if (ascending != null) {
                    field.setAscending(parseBooleanFlag(ascending));
                }
                if (hideOriginal != null) {
                    field.setHideOriginalData(parseBooleanFlag(hideOriginal));
                }
                if (filter != null) {
                    // A multiple-values filter becomes the selected values. The same filter
                    // wrapped in a NotFilter becomes the filtered-out values. Any other filter is
                    // set as is.
                    Filter f = FilterUtils.setFilterPreference(filter, field.getType(), field.getConverterContext());
                    if (f instanceof MultipleValuesFilter) {
                        field.setPreferSelectedPossibleValues(true);
                        field.setSelectedPossibleValues(((MultipleValuesFilter) f).getValues());
                    } else if (f instanceof NotFilter && ((NotFilter) f).getFilter() instanceof MultipleValuesFilter) {
                        field.setPreferSelectedPossibleValues(false);
                        field.setFilteredPossibleValues(((MultipleValuesFilter) ((NotFilter) f).getFilter()).getValues());
                    } else {
                        field.setFilter(f);
                    }
                } else {
                    // Without a filter attribute, all three filter forms are cleared, so no
                    // earlier filter survives the load.
                    field.setFilter(null);
                    field.setFilteredPossibleValues(null);
                    field.setSelectedPossibleValues(null);
                }
                if (valueFilters != null) {
                    Filter valueFilter = FilterUtils.setFilterPreference(valueFilters, field.getType(), field.getConverterContext());
                    // Only one value filter is stored, and it replaces the whole array.
                    field.setValueFilters(new Filter[]{valueFilter});
                }
                if (filterField != null) {
                    field.setFilterField(pane.getPivotDataModel().getField(filterField));
                }
                if (filterBaseValues != null) {
                    // Base values are parsed against the axis opposite the filter field. If the
                    // filter field is not a column field, or is null, the column fields are used.
                    PivotField filterPivotField = field.getFilterField();
                    boolean rowField = true;
                    for (PivotField f : pane.getPivotDataModel().getColumnFields()) {
                        if (f == filterPivotField) {
                            rowField = false;
                            break;
                        }
                    }
                    PivotField[] fields = rowField ? pane.getPivotDataModel().getColumnFields() : pane.getPivotDataModel().getRowFields();
                    Values values = parseValues(filterBaseValues, fields);
                    field.setFilterBaseValues(values);
                }

                // Only direct child elements named runningSummary are read. Entries that parse to
                // null are dropped.
                NodeList children = element.getChildNodes();
                List<RunningSummary> runningSummaries = new ArrayList();
                for (int childIndex = 0; childIndex < children.getLength(); childIndex++) {
                    Node child = children.item(childIndex);
                    if (child instanceof Element && "runningSummary".equals(child.getNodeName())) {
                        RunningSummary runningSummary = parseRunningSummary(pane, document, (Element) child, loader);
                        if (runningSummary != null)
                            runningSummaries.add(runningSummary);
                    }
                }
                // An empty list is still set when there are no runningSummary children, which
                // replaces any running summaries the field had before.
                field.setRunningSummaryList(runningSummaries);
            }
            finally {
                // Restore the property change listeners.
                for (PropertyChangeListener l : listeners) {
                    field.addPropertyChangeListener(l);
                }
            }
        }

        // The loader gets the duplicated copy when one was made, and null when no field was
        // resolved.
        if (loader != null) {
            loader.load(document, element, field);
        }
    }
}
