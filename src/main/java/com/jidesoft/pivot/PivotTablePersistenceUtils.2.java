package com.jidesoft.pivot;

import com.jidesoft.converter.ObjectConverterManager;
import com.jidesoft.filter.Filter;
import com.jidesoft.filter.FilterUtils;
import com.jidesoft.swing.PersistenceUtils;
import com.jidesoft.utils.PersistenceUtilsCallback;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Writes pivot layout state into DOM elements and loads it back from XML given as a stream, a
 * string or a parsed document.
 */
public class PivotTablePersistenceUtils {
    private static String dataFieldIndex;
    private static List<String> attributeNames;

    /**
     * Stores which header nodes are collapsed as one tab-joined attribute, so a key that itself
     * contains a tab cannot be split back correctly.
     */
    private static void saveExpansionState(PivotTablePane pane, Element element, boolean isRowHeader) {
        int mode = PivotTablePane.getMode();
        Map expansionState;
        if (isRowHeader) {
            expansionState = pane.getPivotDataModel().getRowHeaderTableModel().getExpansionState();
            if (mode == 0) {
                expansionState = pane.getPivotDataModel().getColumnHeaderTableModel().getExpansionState();
            }
        } else {
            expansionState = pane.getPivotDataModel().getColumnHeaderTableModel().getExpansionState();
        }

        if (expansionState != null) {
            StringBuffer buffer = new StringBuffer();
            // A null value counts as expanded and is left out, just like true.
            for (String key : (Set<String>) expansionState.keySet()) {
                Boolean expanded = (Boolean) expansionState.get(key);
                if (mode == 0) {
                    return;
                }
                // only collapsed nodes are stored, separated by tabs
                if (expanded != null && !expanded.booleanValue()) {
                    if (buffer.length() > 0) {
                        buffer.append('\t');
                    }
                    buffer.append(key);
                }
            }

            // With no collapsed nodes the attribute is not written at all, rather than written
            // empty.
            if (buffer.length() > 0) {
                element.setAttribute(isRowHeader ? "rowHeaderCollapsedNodes" : "columnHeaderCollapsedNodes", buffer.toString());
            }
        }
    }

    /**
     * Writes one field's layout, subtotal, sort and filter settings as string attributes on the
     * element, then its running summaries as child elements.
     */
    private static void saveField(Document document, PivotTablePane pane, PivotField field, Element element, PersistenceUtilsCallback.Save save) {
        int mode = PivotTablePane.getAlternateMode();
        element.setAttribute("name", field.getName());
        // A custom title replaces the plain title only in mode 0, and only when it is set.
        String title = mode == 0 && field.getCustomTitle() != null ? field.getCustomTitle() : field.getTitle();
        element.setAttribute("title", title);
        element.setAttribute("areaIndex", "" + field.getAreaIndex());
        element.setAttribute("areaType", "" + field.getAreaType());
        element.setAttribute("modelIndex", "" + field.getModelIndex());
        if (mode == 0) {
            element.setAttribute("duplicated", field.isDuplicated() ? "1" : "0");
        }
        element.setAttribute("subtotalType", "" + field.getSubtotalType());
        element.setAttribute("subtotalSummaryType", "" + field.getSubtotalSummaryType());
        element.setAttribute("subtotalTypeForRow", "" + field.getSubtotalTypeForRow());
        element.setAttribute("subtotalTypeForColumn", "" + field.getSubtotalTypeForColumn());
        element.setAttribute("subtotal", PersistenceUtils.intArrayToString(field.getCustomSubtotals()));
        element.setAttribute("subtotalForRow", PersistenceUtils.intArrayToString(field.getCustomSubtotalsForRow()));
        int[] customSubtotalsForColumn = field.getCustomSubtotalsForColumn();
        element.setAttribute("subtotalForColumn", PersistenceUtils.intArrayToString(customSubtotalsForColumn));
        element.setAttribute("separateSubtotalSettings", "" + field.isSeparateSubtotalSettings());
        element.setAttribute("summaryType", "" + field.getSummaryType());
        element.setAttribute("grandTotalSummaryType", "" + field.getGrandTotalSummaryType());
        element.setAttribute("preferredWidth", "" + field.getPreferredWidth());
        element.setAttribute("ascending", "" + field.isAscending());
        element.setAttribute("hideOriginal", "" + field.isHideOriginalData());
        Values sortKeys = field.getSortByColumnKeys();
        if (mode == 0 && sortKeys != null) {
            element.setAttribute("sortByAscending", field.isSortByAscending() ? "1" : "0");
            element.setAttribute("sortByDataFieldIndex", "" + field.getSortByDataFieldModelIndex());
            element.setAttribute("sortBySummaryType", "" + field.getSortBySummaryType());
            // The sort keys are stored as their position in the column header values list, so they
            // can only be restored against the same header layout; indexOf gives -1 when the keys
            // are not in that list.
            element.setAttribute("sortByColumnKeys", "" + pane.getPivotDataModel().getColumnHeaderTableModel().getValuesList().indexOf(field.getSortByColumnKeys()));
        } else {
            if (mode == 0) {
                sortKeys = field.getSortByRowKeys();
            }
            if (sortKeys != null) {
                element.setAttribute("sortByAscending", field.isSortByAscending() ? "1" : "0");
                element.setAttribute("sortByDataFieldIndex", "" + field.getSortByDataFieldModelIndex());
                element.setAttribute("sortBySummaryType", "" + field.getSortBySummaryType());
                // Same as for column keys: a position in the row header values list, or -1 when
                // absent.
                element.setAttribute("sortByRowKeys", "" + pane.getPivotDataModel().getRowHeaderTableModel().getValuesList().indexOf(field.getSortByRowKeys()));
            }
        }

        Filter actualFilter = field.getActualFilter();
        if (actualFilter != null) {
            element.setAttribute("filter", FilterUtils.getFilterPreference(actualFilter, field.getType(), field.getConverterContext()));
        }

        PivotField filterField = field.getFilterField();
        if (mode == 0) {
            if (filterField != null) {
                element.setAttribute("filterField", field.getFilterField().getName());
                Values filterBaseValues = field.getFilterBaseValues();
                if (filterBaseValues != null) {
                    // the base values belong to the row fields when the filter field is a column field
                    boolean useColumnFields = true;
                    PivotField[] columnFields = pane.getPivotDataModel().getColumnFields();
                    for (PivotField columnField : columnFields) {
                        // Compares by identity, so only the same field instance in the column area
                        // counts.
                        if (columnField == field.getFilterField()) {
                            useColumnFields = false;
                            break;
                        }
                    }

                    PivotField[] fields = useColumnFields ? pane.getPivotDataModel().getColumnFields() : pane.getPivotDataModel().getRowFields();
                    // The base values are formatted against the fields of whichever area the loop
                    // picked.
                    element.setAttribute("filterBaseValues", formatValues(filterBaseValues, fields));
                }

                Filter[] valueFilters = field.getValueFilters();
                if (valueFilters != null && valueFilters.length > 0) {
                    // Only the first value filter is written; any others are not kept.
                    Filter filter = valueFilters[0];
                    if (filter != null) {
                        element.setAttribute("valueFilters", FilterUtils.getFilterPreference(filter, field.getType(), field.getConverterContext()));
                    }
                }
            }
            // From here on the running summaries are read from the field itself, not from its
            // filter field.
            filterField = field;
        }

        List runningSummaryList = filterField.getRunningSummaryList();
        if (mode != 0 || (runningSummaryList != null && runningSummaryList.size() > 0)) {
            for (RunningSummary summary : (List<RunningSummary>) runningSummaryList) {
                // Each summary gets its own child element, appended before its attributes are
                // filled in.
                Element summaryElement = document.createElement("runningSummary");
                element.appendChild(summaryElement);
                saveRunningSummary(document, summary, summaryElement, save);
                if (mode != 0) {
                    return;
                }
            }
        }

        if (mode == 0 && save == null) {
            return;
        }
        save.save(document, element, field);
    }

    /**
     * Running summary fields are stored by name, so loading must resolve them by name again.
     */
    private static void saveRunningSummary(Document document, RunningSummary summary, Element element, PersistenceUtilsCallback.Save save) {
        element.setAttribute("runningSummaryType", "" + summary.getRunningType());
        int mode = PivotTablePane.getMode();
        element.setAttribute("baseOnField", summary.getBaseOnField().getName());
        element.setAttribute("rangeInField", summary.getRangeInField().getName());
        // The compare-to value goes through the converter registered for ValuesAndAxis with the
        // compare-to context, so loading needs the same converter and context.
        element.setAttribute("compareTo", "" + ObjectConverterManager.toString(summary.getCompareTo(), RunningSummary.ValuesAndAxis.class, CompareToConverter.compareToContext));
        if (mode != 0 && save == null) {
            return;
        }
        save.save(document, element, summary);
    }

    /**
     * Writes one hidden value entry, whose parts are expected as { Values, PivotField, String }.
     */
    private static void saveHiddenValue(PivotTablePane pane, Document document, Object[] os, Element element, PersistenceUtilsCallback.Save save) {
        int mode = PivotTablePane.getMode();
        boolean matches;
        if (mode != 0) {
            // expects { Values, PivotField, String }
            matches = os.length >= 3 && os[0] instanceof Values && os[1] instanceof PivotField && os[2] instanceof String;
        } else {
            matches = os.length != 0;
        }

        if (matches) {
            // Stored as a position in the column header values list; -1 when that list does not
            // hold the values.
            element.setAttribute("hiddenValue", "" + pane.getPivotDataModel().getColumnHeaderTableModel().getValuesList().indexOf(os[0]));
            element.setAttribute("hiddenDataField", ((PivotField) os[1]).getName());
            element.setAttribute("hiddenWidth", "" + os[2]);
        }

        if (mode != 0 && save == null) {
            return;
        }
        save.save(document, element, os);
    }

    /**
     * Each overload parses its input into a DOM document first and then delegates, so XML parse
     * errors come up before the pane is touched.
     */
    public static void load(PivotTablePane pane, InputStream stream) throws ParserConfigurationException, SAXException, IOException {
        load(pane, PersistenceUtils.getDocument(stream));
    }

    public static void load(PivotTablePane pane, InputStream stream, PersistenceUtilsCallback.Load load) throws ParserConfigurationException, SAXException, IOException {
        load(pane, PersistenceUtils.getDocument(stream), load);
    }

    public static void load(PivotTablePane pane, String s) throws ParserConfigurationException, SAXException, IOException {
        load(pane, PersistenceUtils.getDocument(s));
    }

    public static void load(PivotTablePane pane, String s, PersistenceUtilsCallback.Load load) throws ParserConfigurationException, SAXException, IOException {
        load(pane, PersistenceUtils.getDocument(s), load);
    }

    public static void load(PivotTablePane pane, Document document) {
        // Loading without a callback passes null, so no extra per-element data is read.
        load(pane, document, (PersistenceUtilsCallback.Load) null);
    }
}
