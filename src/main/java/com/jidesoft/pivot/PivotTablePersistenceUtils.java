/*
 * Saves a pivot table pane's layout into a DOM document and restores a pane from one. Saving
 * builds a "component" root, with a version attribute when the pane has one, and a "pivotTable"
 * child. That child holds the pane and model flags as "1"/"0" attributes, tab-joined lists, one
 * "field" element per field with nested "runningSummary" elements, and the hidden column and value
 * elements. Loading reads the elements back in a fixed order: fields, then deferred sort keys
 * after a recalculation, collapsed nodes, hidden values and hidden columns. The deferred settings
 * pass between the load methods through static fields that every call shares.
 */
package com.jidesoft.pivot;

import com.jidesoft.converter.ObjectConverterManager;
import com.jidesoft.filter.Filter;
import com.jidesoft.filter.FilterUtils;
import com.jidesoft.filter.NotFilter;
import com.jidesoft.grid.MultipleValuesFilter;
import com.jidesoft.grid.QuickFilterField;
import com.jidesoft.swing.PersistenceUtils;
import com.jidesoft.utils.Lm;
import com.jidesoft.utils.PersistenceUtilsCallback;
import com.jidesoft.utils.ProductVerifier;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

// Persists the settings of a PivotTablePane as an XML document.
public class PivotTablePersistenceUtils {
    /**
     * The field whose element carried a sortByColumnKeys or sortByRowKeys attribute. loadField
     * sets it, and load uses it after all fields are read and the model is recalculated, because
     * sort keys are stored as header indexes that only exist after calculation. When several field
     * elements carry sort keys, the last one wins.
     */
    private static PivotField sortField;
    /**
     * Raw attribute strings copied by loadField from any field element that has them. load turns
     * them into values only in its deferred sort phase. They are not per field: a later field
     * element overwrites an earlier one's value.
     */
    private static String sortAscending;
    private static String columnSortIndex;
    private static String rowSortIndex;
    private static String dataFieldIndex;
    private static String sortSummaryType;
    // entries read from the hiddenColumnInDataTable elements
    private static List<Object> hiddenColumns;
    // values read from the hiddenRowValues elements
    private static List<String> hiddenRowValues;
    // values read from the hiddenColumnValues elements
    private static List<String> hiddenColumnValues;

    static {
        // Verify the license manager class and the product license before use.
        try {
            // Exits the JVM with status -1 unless Lm declares exactly one of two fixed method
            // counts. Any exception thrown while checking also exits.
            if (Lm.class.getDeclaredMethods().length != 29 && Lm.class.getDeclaredMethods().length != 31) {
                System.err.println("The Lm class is invalid, exiting ... "
                        + Lm.class.getDeclaredMethods().length);
                System.exit(-1);
            }
        } catch (Exception e) {
            System.exit(-1);
        }
        // An unlicensed product only shows the invalid-product message; class initialization goes
        // on.
        if (!ProductVerifier.isProductLicensed(32)) {
            Lm.showInvalidProductMessage(PivotTablePersistenceUtils.class.getName(), 32);
        }
        // Puts the deferred load state into the same empty state that load sets at the start of
        // each call.
        sortAscending = null;
        columnSortIndex = null;
        rowSortIndex = null;
        dataFieldIndex = null;
        sortSummaryType = null;
        hiddenColumns = null;
        hiddenRowValues = null;
        hiddenColumnValues = null;
    }

    /**
     * Writes to the named file with no callback, using the default encoding through the longer
     * overloads.
     */
    public static void save(PivotTablePane pivotTablePane, String fileName) throws ParserConfigurationException, IOException {
        save(pivotTablePane, fileName, null);
    }

    /**
     * Writes to the stream with no callback, using the default encoding through the longer
     * overloads.
     */
    public static void save(PivotTablePane pivotTablePane, OutputStream outputStream) throws ParserConfigurationException, IOException {
        save(pivotTablePane, outputStream, null);
    }

    /**
     * Builds the document in memory only; nothing is written. The cast selects the Save-callback
     * overload.
     */
    public static Document save(PivotTablePane pivotTablePane) throws ParserConfigurationException {
        return save(pivotTablePane, (PersistenceUtilsCallback.Save) null);
    }

    /**
     * Uses PersistenceUtils' default XML encoding.
     */
    public static void save(PivotTablePane pivotTablePane, String fileName, PersistenceUtilsCallback.Save callback) throws ParserConfigurationException, IOException {
        save(pivotTablePane, fileName, callback, PersistenceUtils.getDefaultXmlEncoding());
    }

    /**
     * The whole document is built before PersistenceUtils writes it to the file, so a failure
     * while building writes nothing.
     */
    public static void save(PivotTablePane pivotTablePane, String fileName, PersistenceUtilsCallback.Save callback, String encoding) throws ParserConfigurationException, IOException {
        PersistenceUtils.saveXMLDocumentToFile(save(pivotTablePane, callback), fileName, encoding);
    }

    /**
     * Uses PersistenceUtils' default XML encoding for the stream.
     */
    public static void save(PivotTablePane pivotTablePane, OutputStream outputStream, PersistenceUtilsCallback.Save callback) throws ParserConfigurationException, IOException {
        save(pivotTablePane, outputStream, callback, PersistenceUtils.getDefaultXmlEncoding());
    }

    /**
     * As with the file variant, the document is complete before it reaches the stream.
     */
    public static void save(PivotTablePane pivotTablePane, OutputStream outputStream, PersistenceUtilsCallback.Save callback, String encoding) throws ParserConfigurationException, IOException {
        PersistenceUtils.saveXMLDocumentToStream(save(pivotTablePane, callback), outputStream, encoding);
    }

    /**
     * Creates an empty DOM document with the platform's DocumentBuilderFactory.
     * ParserConfigurationException comes from this step.
     */
    public static Document save(PivotTablePane pivotTablePane, PersistenceUtilsCallback.Save callback) throws ParserConfigurationException {
        Document newDocument = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element componentElement = newDocument.createElement("component");
        // The version attribute is written only when the pane has a version. isLayoutValid rejects
        // documents that lack it, so a layout saved from a pane without a version fails that
        // check.
        if (pivotTablePane.getVersion() != null) {
            componentElement.setAttribute("version", pivotTablePane.getVersion());
        }
        newDocument.appendChild(componentElement);
        Element pivotTableElement = newDocument.createElement("pivotTable");
        componentElement.appendChild(pivotTableElement);
        // All settings go into the "pivotTable" element, which load finds as a direct child of
        // "component".
        writePivotTableElement(pivotTablePane, newDocument, pivotTableElement, callback);
        return newDocument;
    }

    /**
     * Public, so a caller can embed a pivot table's settings in an element of another document.
     * Each boolean is written as "1" or "0", and readPivotTableElement treats only "1" as true.
     * The "showDataFieldsInDataArea" attribute carries the model's alwaysRowDataFields flag.
     */
    public static void writePivotTableElement(PivotTablePane pivotTablePane, Document document, Element element, PersistenceUtilsCallback.Save callback) {
        element.setAttribute("grandTotalForColumn", pivotTablePane.getPivotDataModel().isShowGrandTotalForColumn() ? "1" : "0");
        element.setAttribute("grandTotalForRow", pivotTablePane.getPivotDataModel().isShowGrandTotalForRow() ? "1" : "0");
        element.setAttribute("displayGrandTotalFirstForRow", pivotTablePane.getPivotDataModel().isDisplayGrandTotalFirstForRow() ? "1" : "0");
        element.setAttribute("displayGrandTotalFirstForColumn", pivotTablePane.getPivotDataModel().isDisplayGrandTotalFirstForColumn() ? "1" : "0");
        element.setAttribute("showDataFieldsInDataArea", pivotTablePane.getPivotDataModel().isAlwaysRowDataFields() ? "1" : "0");
        element.setAttribute("layoutDataFieldFirst", pivotTablePane.getPivotDataModel().isLayoutDataFieldsFirst() ? "1" : "0");
        element.setAttribute("showFilterButtonOnMouseOver", pivotTablePane.isShowFilterButtonsOnMouseOver() ? "1" : "0");
        element.setAttribute("showFieldList", pivotTablePane.isFieldChooserVisible() ? "1" : "0");
        element.setAttribute("fieldChooserFilterFieldVisible", pivotTablePane.isFieldChooserFilterFieldVisible() ? "1" : "0");
        // The row header's collapsed nodes go first, then the column header's. Each writes its own
        // attribute, and only when at least one node is collapsed.
        saveCollapsedNodes(pivotTablePane, element, true);
        saveCollapsedNodes(pivotTablePane, element, false);
        // Hidden row fields are stored by name in an attribute called "hiddenColumns". For
        // example, fields "Region" and "Year" give "Region\tYear". readPivotTableElement splits on
        // tabs and calls addHiddenRowField for each name.
        PivotField[] hiddenRowFields = pivotTablePane.getHiddenRowFields();
        if (hiddenRowFields.length > 0) {
            String hiddenFieldNames = "";
            for (PivotField pivotField : hiddenRowFields) {
                hiddenFieldNames = hiddenFieldNames + pivotField.getName() + "\t";
            }
            // Each name adds a trailing tab, so this strips the last one. With one or more fields
            // the string is never empty here.
            if (hiddenFieldNames.length() > 0) {
                hiddenFieldNames = hiddenFieldNames.substring(0, hiddenFieldNames.length() - 1);
            }
            element.setAttribute("hiddenColumns", hiddenFieldNames);
        }
        // Six tab-separated tokens: searching text, then case-sensitive, from-start, from-end,
        // regex and wildcard flags. For example, text "abc" with only from-start on gives
        // "abc\t0\t1\t0\t0\t0". The text is empty when the current filter is not a
        // QuickFilterField.FieldFilter. The reader needs at least six tokens.
        if (pivotTablePane.getFieldChooserFilterField() != null) {
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append(pivotTablePane.getFieldChooserFilterField().getFilter() instanceof QuickFilterField.FieldFilter ? ((QuickFilterField.FieldFilter) pivotTablePane.getFieldChooserFilterField().getFilter()).getSearchingText() : "");
            stringBuffer.append("\t").append(pivotTablePane.getFieldChooserFilterField().isCaseSensitive() ? "1" : "0");
            stringBuffer.append("\t").append(pivotTablePane.getFieldChooserFilterField().isFromStart() ? "1" : "0");
            stringBuffer.append("\t").append(pivotTablePane.getFieldChooserFilterField().isFromEnd() ? "1" : "0");
            stringBuffer.append("\t").append(pivotTablePane.getFieldChooserFilterField().isRegexEnabled() ? "1" : "0");
            stringBuffer.append("\t").append(pivotTablePane.getFieldChooserFilterField().isWildcardEnabled() ? "1" : "0");
            element.setAttribute("fieldChooserFilter", stringBuffer.toString());
        }
        // One "field" element per model field, in model order, duplicated fields included.
        // saveField fills in each element.
        for (PivotField field : pivotTablePane.getPivotDataModel().getFields()) {
            Element fieldElement = document.createElement("field");
            element.appendChild(fieldElement);
            saveField(document, pivotTablePane, field, fieldElement, callback);
        }
        // Each hidden data-table column is an Object[] entry. saveHiddenValue writes it to its own
        // element, and load later maps it back to a column index.
        Object[][] hiddenColumns = pivotTablePane.getPivotDataModel().getHiddenColumns();
        if (hiddenColumns != null && hiddenColumns.length > 0) {
            for (Object[] hiddenColumn : hiddenColumns) {
                Element hiddenColumnElement = document.createElement("hiddenColumnInDataTable");
                element.appendChild(hiddenColumnElement);
                saveHiddenValue(pivotTablePane, document, hiddenColumn, hiddenColumnElement, callback);
            }
        }
        // Hidden row and column values exist only on the concrete PivotDataModel. Each Values is
        // encoded by valueToString against the fields on its own axis, and load decodes it with
        // parseValues against the same axis.
        if (pivotTablePane.getPivotDataModel() instanceof PivotDataModel) {
            Values[] hiddenRowValues = ((PivotDataModel) pivotTablePane.getPivotDataModel()).getHiddenRowValues();
            if (hiddenRowValues != null && hiddenRowValues.length > 0) {
                PivotField[] rowFields = pivotTablePane.getPivotDataModel().getRowFields();
                for (Values values : hiddenRowValues) {
                    String hiddenValue = valueToString(values, rowFields);
                    Element hiddenValueElement = document.createElement("hiddenRowValues");
                    element.appendChild(hiddenValueElement);
                    hiddenValueElement.setAttribute("hiddenValue", hiddenValue);
                }
            }
            Values[] hiddenColumnValues = ((PivotDataModel) pivotTablePane.getPivotDataModel()).getHiddenColumnValues();
            if (hiddenColumnValues != null && hiddenColumnValues.length > 0) {
                PivotField[] columnFields = pivotTablePane.getPivotDataModel().getColumnFields();
                for (Values values : hiddenColumnValues) {
                    String hiddenValue = valueToString(values, columnFields);
                    Element hiddenValueElement = document.createElement("hiddenColumnValues");
                    element.appendChild(hiddenValueElement);
                    hiddenValueElement.setAttribute("hiddenValue", hiddenValue);
                }
            }
        }
        // The pane-level callback runs after all child elements exist, so it sees the complete
        // pivotTable element.
        if (callback != null) {
            callback.save(document, element, pivotTablePane);
        }
    }

    /**
     * Encodes Values as a type tag followed by tab-separated values, each converted with its
     * field's type and converter context. For example, DefaultValues over Region "East" and
     * Quarter "Q1" gives "DefaultValues\tEast\tQ1". A SummaryValues adds its summary type after
     * the tag. Types with no case here keep their toString text, which parseValues answers with
     * null.
     */
    private static String valueToString(Values values, PivotField[] fields) {
        String result = values.toString();
        // A grand total carries no field values, so the tag alone is enough.
        if (values instanceof GrandTotalValues) {
            return "GrandTotalValues";
        }
        if (values instanceof SummaryValues) {
            result = "SummaryValues\t" + ((SummaryValues) values).getSummaryType() + "\t";
            int count = values.getCount();
            // Bounded by both the value count and the field count, so values beyond the given
            // fields are left out.
            for (int i = 0; i < count && i < fields.length; i++) {
                Object value = values.getValueAt(i).getValue();
                result = (result + ObjectConverterManager.toString(value, fields[i].getType(), fields[i].getConverterContext())) + (i == count - 1 ? "" : "\t");
            }
        } else if (values instanceof RunningSummaryValues) {
            // RunningSummaryValues are written with their running type, but parseValues returns
            // null for this tag, so load skips such entries.
            result = "RunningSummaryValues\t" + ((RunningSummaryValues) values).getRunningType() + "\t";
            int count = values.getCount();
            for (int i = 0; i < count && i < fields.length; i++) {
                Object value = values.getValueAt(i).getValue();
                result = (result + ObjectConverterManager.toString(value, fields[i].getType(), fields[i].getConverterContext())) + (i == count - 1 ? "" : "\t");
            }
        } else if (values instanceof DefaultValues) {
            result = "DefaultValues\t";
            int count = values.getCount();
            for (int i = 0; i < count && i < fields.length; i++) {
                Object value = values.getValueAt(i).getValue();
                result = (result + ObjectConverterManager.toString(value, fields[i].getType(), fields[i].getConverterContext())) + (i == count - 1 ? "" : "\t");
            }
        }
        return result;
    }

    /**
     * Stores the keys whose expansion state is false as one tab-joined attribute. In mode 0, the
     * row-header call reads the column header model's state instead. In mode 0 the loop returns at
     * the first key, so no attribute is written when the map has any keys.
     */
    private static void saveCollapsedNodes(PivotTablePane pane, Element element, boolean isRowHeader) {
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
            // Keys are cast to String, and loadCollapsedNodes rebuilds the map with the same
            // string keys.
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

            if (buffer.length() > 0) {
                element.setAttribute(isRowHeader ? "rowHeaderCollapsedNodes" : "columnHeaderCollapsedNodes", buffer.toString());
            }
        }
    }

    /**
     * Writes one field's settings as string attributes. Numbers use decimal text. The
     * separateSubtotalSettings, ascending and hideOriginal flags use "true"/"false", which
     * loadField reads with parseBooleanFlag. The duplicated and sortByAscending flags use "1"/"0".
     * It reads getAlternateMode, not getMode as the other save helpers do.
     */
    private static void saveField(Document document, PivotTablePane pane, PivotField field, Element element, PersistenceUtilsCallback.Save callback) {
        int mode = PivotTablePane.getAlternateMode();
        element.setAttribute("name", field.getName());
        // In mode 0 a custom title, when set, is saved in place of the plain title. loadField
        // passes the title to setTitle either way.
        String title = mode == 0 && field.getCustomTitle() != null ? field.getCustomTitle() : field.getTitle();
        element.setAttribute("title", title);
        element.setAttribute("areaIndex", "" + field.getAreaIndex());
        element.setAttribute("areaType", "" + field.getAreaType());
        // loadField falls back to the model index when neither the name nor the duplicated-name
        // rule finds a field.
        element.setAttribute("modelIndex", "" + field.getModelIndex());
        if (mode == 0) {
            // Only mode 0 records duplication. Without this attribute, loadField does not recreate
            // a duplicated field and applies the settings to the field it resolves.
            element.setAttribute("duplicated", field.isDuplicated() ? "1" : "0");
        }
        element.setAttribute("subtotalType", "" + field.getSubtotalType());
        element.setAttribute("subtotalSummaryType", "" + field.getSubtotalSummaryType());
        element.setAttribute("subtotalTypeForRow", "" + field.getSubtotalTypeForRow());
        element.setAttribute("subtotalTypeForColumn", "" + field.getSubtotalTypeForColumn());
        // Custom subtotal arrays are converted by PersistenceUtils.intArrayToString; loadField
        // reads them back with stringToIntArray.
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
        // In mode 0, column sort keys take precedence and are saved as an index into the column
        // header's values list. indexOf gives -1 when the keys are absent, and load ignores
        // negative indexes.
        Values sortKeys = field.getSortByColumnKeys();
        if (mode == 0 && sortKeys != null) {
            element.setAttribute("sortByAscending", field.isSortByAscending() ? "1" : "0");
            element.setAttribute("sortByDataFieldIndex", "" + field.getSortByDataFieldModelIndex());
            element.setAttribute("sortBySummaryType", "" + field.getSortBySummaryType());
            element.setAttribute("sortByColumnKeys", "" + pane.getPivotDataModel().getColumnHeaderTableModel().getValuesList().indexOf(field.getSortByColumnKeys()));
        } else {
            if (mode == 0) {
                sortKeys = field.getSortByRowKeys();
            }
            if (sortKeys != null) {
                element.setAttribute("sortByAscending", field.isSortByAscending() ? "1" : "0");
                element.setAttribute("sortByDataFieldIndex", "" + field.getSortByDataFieldModelIndex());
                element.setAttribute("sortBySummaryType", "" + field.getSortBySummaryType());
                // Stored as a position, not as values. load resolves it against the row header's
                // keys after recalculating the model.
                element.setAttribute("sortByRowKeys", "" + pane.getPivotDataModel().getRowHeaderTableModel().getValuesList().indexOf(field.getSortByRowKeys()));
            }
        }

        // The field's actual filter is serialized by FilterUtils with the field's type and
        // converter context; loadField restores it with setFilterPreference.
        Filter actualFilter = field.getActualFilter();
        if (actualFilter != null) {
            element.setAttribute("filter", FilterUtils.getFilterPreference(actualFilter, field.getType(), field.getConverterContext()));
        }

        PivotField filterField = field.getFilterField();
        // Filter field, base values and value filter are written only in mode 0.
        if (mode == 0) {
            if (filterField != null) {
                element.setAttribute("filterField", field.getFilterField().getName());
                Values filterBaseValues = field.getFilterBaseValues();
                if (filterBaseValues != null) {
                    // the base values belong to the row fields when the filter field is a column field
                    boolean useColumnFields = true;
                    // useColumnFields starts true and turns false when the filter field is a
                    // column field. loadField repeats the same test so it decodes with the same
                    // axis.
                    PivotField[] columnFields = pane.getPivotDataModel().getColumnFields();
                    for (PivotField columnField : columnFields) {
                        if (columnField == field.getFilterField()) {
                            useColumnFields = false;
                            break;
                        }
                    }

                    PivotField[] fields = useColumnFields ? pane.getPivotDataModel().getColumnFields() : pane.getPivotDataModel().getRowFields();
                    element.setAttribute("filterBaseValues", valueToString(filterBaseValues, fields));
                }

                Filter[] valueFilters = field.getValueFilters();
                if (valueFilters != null && valueFilters.length > 0) {
                    // Only the first value filter is kept. loadField wraps the restored filter in
                    // a one-element array.
                    Filter filter = valueFilters[0];
                    if (filter != null) {
                        element.setAttribute("valueFilters", FilterUtils.getFilterPreference(filter, field.getType(), field.getConverterContext()));
                    }
                }
            }
            // From here on, in mode 0 the running summaries come from the field itself; in other
            // modes they come from its filter field.
            filterField = field;
        }

        List runningSummaryList = filterField.getRunningSummaryList();
        // Each RunningSummary gets its own "runningSummary" child. Outside mode 0 the method
        // returns after writing the first one, so the field callback is not reached.
        if (mode != 0 || (runningSummaryList != null && runningSummaryList.size() > 0)) {
            for (RunningSummary summary : (List<RunningSummary>) runningSummaryList) {
                Element summaryElement = document.createElement("runningSummary");
                element.appendChild(summaryElement);
                saveRunningSummary(document, summary, summaryElement, callback);
                if (mode != 0) {
                    return;
                }
            }
        }

        // In mode 0 a missing callback ends the method; otherwise the callback receives the field
        // element and the field.
        if (mode == 0 && callback == null) {
            return;
        }
        callback.save(document, element, field);
    }

    /**
     * Writes the running type, the base and range field names, and the compare-to setting
     * converted through CompareToConverter's context. parseRunningSummary accepts "1" and "0"
     * besides the converter text.
     */
    private static void saveRunningSummary(Document document, RunningSummary summary, Element element, PersistenceUtilsCallback.Save callback) {
        element.setAttribute("runningSummaryType", "" + summary.getRunningType());
        int mode = PivotTablePane.getMode();
        element.setAttribute("baseOnField", summary.getBaseOnField().getName());
        element.setAttribute("rangeInField", summary.getRangeInField().getName());
        element.setAttribute("compareTo", "" + ObjectConverterManager.toString(summary.getCompareTo(), RunningSummary.ValuesAndAxis.class, CompareToConverter.compareToContext));
        // Outside mode 0 a missing callback ends the method; otherwise the callback gets the
        // element and the summary.
        if (mode != 0 && callback == null) {
            return;
        }
        callback.save(document, element, summary);
    }

    /**
     * A hidden column entry is expected to be {column keys as Values, data field as PivotField,
     * width as String}. The keys become an index into the column header's values list and the
     * field becomes its name, which load maps back.
     */
    private static void saveHiddenValue(PivotTablePane pane, Document document, Object[] hiddenColumn, Element element, PersistenceUtilsCallback.Save callback) {
        int mode = PivotTablePane.getMode();
        boolean matches;
        // Outside mode 0 the entry's shape is checked before the casts below; in mode 0 any
        // non-empty array is accepted.
        if (mode != 0) {
            // expects { Values, PivotField, String }
            matches = hiddenColumn.length >= 3 && hiddenColumn[0] instanceof Values && hiddenColumn[1] instanceof PivotField && hiddenColumn[2] instanceof String;
        } else {
            matches = hiddenColumn.length != 0;
        }

        if (matches) {
            // indexOf yields -1 when the keys are not in the current values list. load skips such
            // an entry because no header key exists at a negative index.
            element.setAttribute("hiddenValue", "" + pane.getPivotDataModel().getColumnHeaderTableModel().getValuesList().indexOf(hiddenColumn[0]));
            element.setAttribute("hiddenDataField", ((PivotField) hiddenColumn[1]).getName());
            element.setAttribute("hiddenWidth", "" + hiddenColumn[2]);
        }

        // Outside mode 0 a missing callback ends the method; otherwise the callback gets the
        // element and the raw entry.
        if (mode != 0 && callback == null) {
            return;
        }
        callback.save(document, element, hiddenColumn);
    }

    /**
     * Parses the stream with PersistenceUtils and loads it without a callback.
     */
    public static void load(PivotTablePane pane, InputStream stream) throws ParserConfigurationException, SAXException, IOException {
        load(pane, PersistenceUtils.getDocument(stream));
    }

    /**
     * Parses the stream with PersistenceUtils and loads it with the given callback.
     */
    public static void load(PivotTablePane pane, InputStream stream, PersistenceUtilsCallback.Load callback) throws ParserConfigurationException, SAXException, IOException {
        load(pane, PersistenceUtils.getDocument(stream), callback);
    }

    /**
     * Parses the named file with PersistenceUtils and loads it without a callback.
     */
    public static void load(PivotTablePane pane, String fileName) throws ParserConfigurationException, SAXException, IOException {
        load(pane, PersistenceUtils.getDocument(fileName));
    }

    /**
     * Parses the named file with PersistenceUtils and loads it with the given callback.
     */
    public static void load(PivotTablePane pane, String fileName, PersistenceUtilsCallback.Load callback) throws ParserConfigurationException, SAXException, IOException {
        load(pane, PersistenceUtils.getDocument(fileName), callback);
    }

    /**
     * The cast picks the Load-callback overload for the null argument.
     */
    public static void load(PivotTablePane pane, Document document) {
        load(pane, document, (PersistenceUtilsCallback.Load) null);
    }

    /**
     * Load the saved layout from XML document.
     *
     * @param table    the PivotTablePane to be loaded.
     * @param doc      the XML document.
     * @param listener a callback listener you can implement to control the loading.
     */
    public static void load(PivotTablePane table, Document doc, PersistenceUtilsCallback.Load listener) {
        // Clears the state left by an earlier load. Otherwise sort keys or hidden entries from the
        // previous document would be applied to this one.
        sortField = null;
        sortAscending = null;
        columnSortIndex = null;
        rowSortIndex = null;
        dataFieldIndex = null;
        sortSummaryType = null;
        hiddenColumns = null;
        hiddenRowValues = null;
        hiddenColumnValues = null;

        IPivotDataModel model = table.getPivotDataModel();

        // Duplicated fields present before loading are removed. loadField recreates the ones the
        // document lists through duplicateField. They are collected first and removed afterwards,
        // so removal does not run while the field array is being walked.
        if (model instanceof PivotDataModel) {
            PivotField[] allFields = model.getFields();
            List<PivotField> dataFields = new ArrayList<>();
            for (PivotField allField : allFields) {
                if (allField != null && allField.isDuplicated()) {
                    dataFields.add(allField); // need to remove the ones that are cloned
                }
            }
            for (PivotField dataField : dataFields) {
                ((PivotDataModel) model).removeDuplicatedField(dataField);
            }
        }

        // Takes the first "component" element anywhere in the document. Without one, the pane's
        // localized invalid-layout message is thrown as an IllegalArgumentException.
        NodeList list = doc.getElementsByTagName("component");
        Node component = list.item(0);

        if (component == null) {
            throw new IllegalArgumentException(table.getResourceString("PivotTablePane.invalidLayoutFile"));
        }

        NamedNodeMap attributes = component.getAttributes();
        String fileVersion = null;

        // The file's version, when present, is copied to the pane; the pane's version is kept
        // otherwise.
        for (int i = 0; i < attributes.getLength(); i++) {
            Node node = attributes.item(i);
            if ("version".equals(node.getNodeName())) {
                fileVersion = node.getNodeValue();
                break;
            }
        }
        if (fileVersion != null) {
            table.setVersion(fileVersion);
        }
        // Each direct "pivotTable" child is read in full. That fills the pane flags and fields and
        // refills the static lists of hidden entries.
        NodeList childNodes = component.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node node = childNodes.item(i);
            if (node instanceof Element && "pivotTable".equals(node.getNodeName())) {
                readPivotTableElement(table, doc, (Element) node, listener);
            }
        }

        // "field" elements placed directly under "component" are loaded as well. save itself nests
        // them inside "pivotTable".
        childNodes = component.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node node = childNodes.item(i);
            if (node instanceof Element) {
                if ("field".equals(node.getNodeName())) {
                    loadField(table, doc, (Element) node, listener);
                }
            }
        }

        // Deferred column sort. The model is calculated first so header keys exist. For example,
        // "2" with five header keys picks headerKeys.get(2) as the sort column keys, while "7" or
        // "-1" leaves them unset. A non-numeric index makes Integer.valueOf throw
        // NumberFormatException.
        if (columnSortIndex != null && sortField != null) {
            Integer sortIndex = Integer.valueOf(columnSortIndex);
            if (sortIndex != null) {
                model.calculate();
                // The data field index, direction and summary type come from whichever field
                // elements last carried them.
                if (dataFieldIndex != null) {
                    sortField.setSortByDataFieldModelIndex(Integer.valueOf(dataFieldIndex));
                }
                if (sortAscending != null) {
                    sortField.setSortByAscending("1".equals(sortAscending));
                }
                if (sortSummaryType != null) {
                    sortField.setSortBySummaryType(Integer.valueOf(sortSummaryType));
                }

                List headerKeys = model.getColumnHeaderTableModel().getHeaderKeys();
                if (sortIndex >= 0 && sortIndex < headerKeys.size()) {
                    Object columnKeys = headerKeys.get(sortIndex);
                    if (columnKeys instanceof Values) {
                        sortField.setSortByColumnKeys((Values) columnKeys);
                    }
                }
            }
        }

        // Same as the column case, but for row sort keys. When both indexes are present the model
        // is calculated twice, and the options are applied twice to the same field.
        if (rowSortIndex != null && sortField != null) {
            Integer sortIndex = Integer.valueOf(rowSortIndex);
            if (sortIndex != null) {
                model.calculate();
                if (dataFieldIndex != null) {
                    sortField.setSortByDataFieldModelIndex(Integer.valueOf(dataFieldIndex));
                }
                if (sortAscending != null) {
                    sortField.setSortByAscending("1".equals(sortAscending));
                }
                if (sortSummaryType != null) {
                    sortField.setSortBySummaryType(Integer.valueOf(sortSummaryType));
                }

                List headerKeys = model.getRowHeaderTableModel().getHeaderKeys();
                if (sortIndex >= 0 && sortIndex < headerKeys.size()) {
                    Object rowKeys = headerKeys.get(sortIndex);
                    if (rowKeys instanceof Values) {
                        sortField.setSortByRowKeys((Values) rowKeys);
                    }
                }
            }
        }
        // Runs once, after all field settings and sort keys are in place. The collapsed nodes
        // below are applied only after it.
        table.fieldsUpdated();

        // Walks the same component children as the field pass to find the pivotTable element's
        // collapsed-node attributes.
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node node = childNodes.item(i);
            if (node instanceof Element) {
                if ("pivotTable".equals(node.getNodeName())) {
                    loadCollapsedNodes(table, (Element) node, true);
                    loadCollapsedNodes(table, (Element) node, false);
                }
            }
        }

        // Hidden values come first: the recalculation they need would drop the hidden columns.
        boolean valuesChanged = false;
        // Each saved string is decoded against the current row fields. null strings, from elements
        // missing the attribute, fail the instanceof test and are skipped. Strings that
        // parseValues cannot decode are skipped too.
        if (hiddenRowValues != null) {
            for (String hiddenRowValue : hiddenRowValues) {
                if (!(hiddenRowValue instanceof String)) {
                    continue;
                }
                Values v = parseValues(hiddenRowValue, model.getRowFields());
                if (v != null) {
                    model.addHiddenValues(v);
                    valuesChanged = true;
                }
            }
        }

        if (hiddenColumnValues != null) {
            for (String hiddenColumnValue : hiddenColumnValues) {
                if (!(hiddenColumnValue instanceof String)) {
                    continue;
                }
                // Column values are decoded against the column fields, matching how
                // writePivotTableElement encoded them.
                Values v = parseValues(hiddenColumnValue, model.getColumnFields());
                if (v != null) {
                    model.addHiddenValues(v);
                    valuesChanged = true;
                }
            }
        }

        // Headers are refreshed once, and only when at least one hidden value was added.
        if (valuesChanged) {
            table.bothHeadersUpdated();
            table.hideRowHeaderTableColumns();
        }

        // Restores hidden data-table columns in the models freshly rebuilt above.
        if (hiddenColumns != null) {
            TableColumnModel dataColumnModel = table.getDataTable().getColumnModel();
            TableColumnModel columnHeaderColumnModel = table.getColumnHeaderTable().getColumnModel();
            PivotField[] dataFields = model.getDataFields();
            List headerKeys = model.getColumnHeaderTableModel().getHeaderKeys();
            for (Object hiddenColumn : hiddenColumns) {
                if (!(hiddenColumn instanceof Object[])) {
                    continue;
                }
                Object[] columnInfo = (Object[]) hiddenColumn;
                // parseHiddenValueEntry always makes a three-slot array. An entry without a
                // hiddenValue attribute has null in the first slot and is skipped.
                if (columnInfo.length < 3 || !(columnInfo[0] instanceof String)) {
                    continue;
                }
                // A non-numeric saved index throws NumberFormatException here. An out-of-range
                // index leaves the String in place, and the next check skips the entry.
                Integer columnIndex = Integer.valueOf((String) columnInfo[0]);
                // the saved column index is replaced by the column keys at that index
                if (columnIndex >= 0 && columnIndex < headerKeys.size()) {
                    columnInfo[0] = headerKeys.get(columnIndex);
                }
                if (columnInfo.length >= 3 && columnInfo[0] instanceof Values
                        && columnInfo[1] instanceof PivotField && columnInfo[2] instanceof String) {
                    // The data column index is the column-key index times the number of data
                    // fields (at least 1), plus the position of the matching data field. For
                    // example, index 2 with three data fields and a match at dataFields[1] starts
                    // at 6 and stops at 7. With no match it ends at start plus the number of data
                    // fields.
                    int dataIndex = columnIndex * Math.max(1, dataFields.length);
                    for (int j = 0; j < dataFields.length; j++, dataIndex++) {
                        if (columnInfo[1] == dataFields[j]) {
                            break;
                        }
                    }

                    // The hidden column is registered in the model, then the data table and the
                    // column header table columns at the same index are shrunk to zero.
                    // saveColumnWidth runs before each change, and the minimum is lowered first
                    // because a TableColumn clamps its preferred width and width to its minimum.
                    model.addHiddenColumn((Values) columnInfo[0], (PivotField) columnInfo[1], (String) columnInfo[2]);
                    TableColumn c = dataColumnModel.getColumn(dataIndex);
                    table.saveColumnWidth(c);
                    c.setMinWidth(0);
                    c.setPreferredWidth(0);
                    c.setWidth(0);
                    c = columnHeaderColumnModel.getColumn(dataIndex);
                    table.saveColumnWidth(c);
                    c.setMinWidth(0);
                    c.setPreferredWidth(0);
                    c.setWidth(0);
                }
            }
        }
        // The deferred lists and sortField are dropped once used; the sort option strings are
        // reset at the start of the next load.
        sortField = null;
        hiddenColumns = null;
        hiddenRowValues = null;
        hiddenColumnValues = null;
    }

    // Reads the tab-separated collapsed header nodes from the element's attributes and
    // collapses them in the row or column header model.
    private static void loadCollapsedNodes(PivotTablePane pivotTable, Element e, boolean row)
    {
        // Takes the attribute that saveCollapsedNodes wrote for the requested header. When that
        // attribute is absent, nothing changes.
        String nodes = null;
        for (int i = 0; i < e.getAttributes().getLength(); i++) {
            Node currentNode = e.getAttributes().item(i);
            if (row ? "rowHeaderCollapsedNodes".equals(currentNode.getNodeName()) : "columnHeaderCollapsedNodes".equals(currentNode.getNodeName())) {
                nodes = currentNode.getNodeValue();
                break;
            }
        }
        if (nodes == null) {
            return;
        }
        // Each tab-separated key maps to false, meaning collapsed. For example, "b\tc" gives {b:
        // false, c: false}. Only collapsed keys are passed in; no expanded entries are rebuilt.
        String[] splittedNodes = nodes.split("\t");
        Map map = new HashMap();
        for (String key : splittedNodes) {
            map.put(key, Boolean.valueOf(false));
        }
        if (row)
            pivotTable.getPivotDataModel().getRowHeaderTableModel().setExpansionState(map);
        else
            pivotTable.getPivotDataModel().getColumnHeaderTableModel().setExpansionState(map);
    }

    /**
     * Attribute names matched by readPivotTableElement. writePivotTableElement writes the same
     * names as literals, so a rename must change both places.
     */
    private static final String XML_ATTR_GRANDTOTAL_FOR_ROW = "grandTotalForRow";
    private static final String XML_ATTR_GRANDTOTAL_FOR_COLUMN = "grandTotalForColumn";
    /**
     * A combined flag that readPivotTableElement applies to both directions. save never writes it;
     * it writes the two per-direction attributes instead.
     */
    private static final String XML_ATTR_DISPLAY_GRANDTOTAL_FIRST = "displayGrandTotalFirst";
    private static final String XML_ATTR_DISPLAY_GRANDTOTAL_FIRST_FOR_ROW = "displayGrandTotalFirstForRow";
    private static final String XML_ATTR_DISPLAY_GRANDTOTAL_FIRST_FOR_COLUMN = "displayGrandTotalFirstForColumn";
    private static final String XML_ATTR_ALWAYS_ROW_DATA_FIELDS = "showDataFieldsInDataArea";
    private static final String XML_ATTR_LAYOUT_DATA_FIELD_FIRST = "layoutDataFieldFirst";
    private static final String XML_ATTR_SHOW_FIELDLIST = "showFieldList";
    private static final String XML_ATTR_SHOW_FILTER_BUTTON_ON_MOUSE_OVER = "showFilterButtonOnMouseOver";
    private static final String XML_ATTR_FIELD_CHOOSER_FILTER_TEXT = "fieldChooserFilter";
    private static final String XML_ATTR_SHOW_FIELD_CHOOSER_FILTER = "fieldChooserFilterFieldVisible";

    /**
     * Element names for the hidden entries that writePivotTableElement writes with literal
     * strings.
     */
    private static final String XML_ELEMENT_HIDDEN_COLUMN_IN_DATA_TABLE = "hiddenColumnInDataTable";

    private static final String XML_ELEMENT_HIDDEN_COLUMN_VALUES = "hiddenColumnValues";

    private static final String XML_ELEMENT_HIDDEN_ROW_VALUES = "hiddenRowValues";

    /**
     * Despite its name, this attribute holds the tab-joined names of hidden row fields.
     */
    private static final String XML_ATTR_HIDDEN_COLUMN = "hiddenColumns";

    /**
     * Public counterpart of writePivotTableElement: reads pane flags, fields, field chooser
     * filter, hidden row fields and hidden entries from one pivotTable element. Each inner catch
     * rethrows the same IllegalArgumentException through passException. The outer catch passes
     * runtime exceptions and errors on unchanged and wraps any other throwable in a
     * RuntimeException.
     */
    public static void readPivotTableElement(PivotTablePane pane, Document doc, Element dataModelElement, PersistenceUtilsCallback.Load cb) {
        try {
            NamedNodeMap attributes = dataModelElement.getAttributes();
            String grandTotalForColumn = null;
            String grandTotalForRow = null;
            String displayGrandTotalFirst = null;
            String displayGrandTotalFirstForRow = null;
            String displayGrandTotalFirstForColumn = null;
            String alwaysRowDataFields = null;
            String layoutDataFieldFirst = null;
            String fieldChooserFilter = null;
            String hiddenColumnsValue = null;
            // Model flags are collected first and applied together below. The three pane flags are
            // applied as soon as they are seen.
            for (int i = 0; i < attributes.getLength(); i++) {
                try {
                    Node item = attributes.item(i);
                    if (XML_ATTR_GRANDTOTAL_FOR_COLUMN.equals(item.getNodeName())) {
                        grandTotalForColumn = item.getNodeValue();
                    }
                    else if (XML_ATTR_GRANDTOTAL_FOR_ROW.equals(item.getNodeName())) {
                        grandTotalForRow = item.getNodeValue();
                    }
                    else if (XML_ATTR_DISPLAY_GRANDTOTAL_FIRST.equals(item.getNodeName())) {
                        displayGrandTotalFirst = item.getNodeValue();
                    }
                    else if (XML_ATTR_DISPLAY_GRANDTOTAL_FIRST_FOR_ROW.equals(item.getNodeName())) {
                        displayGrandTotalFirstForRow = item.getNodeValue();
                    }
                    else if (XML_ATTR_DISPLAY_GRANDTOTAL_FIRST_FOR_COLUMN.equals(item.getNodeName())) {
                        displayGrandTotalFirstForColumn = item.getNodeValue();
                    }
                    else if (XML_ATTR_ALWAYS_ROW_DATA_FIELDS.equals(item.getNodeName())) {
                        alwaysRowDataFields = item.getNodeValue();
                    }
                    else if (XML_ATTR_LAYOUT_DATA_FIELD_FIRST.equals(item.getNodeName())) {
                        layoutDataFieldFirst = item.getNodeValue();
                    }
                    else if (XML_ATTR_SHOW_FILTER_BUTTON_ON_MOUSE_OVER.equals(item.getNodeName())) {
                        pane.setShowFilterButtonsOnMouseOver(item.getNodeValue().equals("1"));
                    }
                    else if (XML_ATTR_SHOW_FIELDLIST.equals(item.getNodeName())) {
                        pane.setFieldChooserVisible(item.getNodeValue().equals("1"));
                    }
                    else if (XML_ATTR_SHOW_FIELD_CHOOSER_FILTER.equals(item.getNodeName())) {
                        pane.setFieldChooserFilterFieldVisible(item.getNodeValue().equals("1"));
                    }
                    else if (XML_ATTR_FIELD_CHOOSER_FILTER_TEXT.equals(item.getNodeName())) {
                        fieldChooserFilter = item.getNodeValue();
                    }
                    else if (XML_ATTR_HIDDEN_COLUMN.equals(item.getNodeName())) {
                        hiddenColumnsValue = item.getNodeValue();
                    }
                }
                catch (IllegalArgumentException e) {
                    throw passException(e);
                }
            }

            IPivotDataModel model = pane.getPivotDataModel();
            try {
                if (model != null) {
                    // Grand totals are always set: a missing attribute gives false because
                    // "1".equals(null) is false. The other model flags change only when their
                    // attribute is present.
                    model.setShowGrandTotalForColumn("1".equals(grandTotalForColumn));
                    model.setShowGrandTotalForRow("1".equals(grandTotalForRow));
                    // The combined flag sets both directions. The per-direction attributes,
                    // applied after it, override it when present.
                    if (displayGrandTotalFirst != null) {
                        model.setDisplayGrandTotalFirstForColumn("1".equals(displayGrandTotalFirst));
                        model.setDisplayGrandTotalFirstForRow("1".equals(displayGrandTotalFirst));
                    }
                    if (displayGrandTotalFirstForRow != null) {
                        model.setDisplayGrandTotalFirstForRow("1".equals(displayGrandTotalFirstForRow));
                    }
                    if (displayGrandTotalFirstForColumn != null) {
                        model.setDisplayGrandTotalFirstForColumn("1".equals(displayGrandTotalFirstForColumn));
                    }
                    if (alwaysRowDataFields != null) {
                        model.setAlwaysRowDataFields("1".equals(alwaysRowDataFields));
                    }
                    if (layoutDataFieldFirst != null) {
                        model.setLayoutDataFieldsFirst("1".equals(layoutDataFieldFirst));
                    }
                }
            }
            catch (IllegalArgumentException e) {
                throw passException(e);
            }

            // Fields load before the hidden row field names are resolved below, so duplicates
            // recreated by loadField can be found by name.
            NodeList childNodes = dataModelElement.getChildNodes();
            for (int i = 0; i < childNodes.getLength(); i++) {
                try {
                    Node item = childNodes.item(i);
                    if (item instanceof Element && "field".equals(item.getNodeName())) {
                        loadField(pane, doc, (Element) item, cb);
                    }
                }
                catch (IllegalArgumentException e) {
                    throw passException(e);
                }
            }

            // the filter settings are stored tab separated: text, case sensitive, from start, from end, regex, wildcard
            try {
                // Fewer than six tab-separated tokens leaves the filter field unchanged. An empty
                // search text still yields six tokens, because split keeps a leading empty token.
                if (fieldChooserFilter != null && pane.getFieldChooserFilterField() != null) {
                    String[] filterValues = fieldChooserFilter.split("\t");
                    if (filterValues.length >= 6) {
                        pane.getFieldChooserFilterField().setSearchingText(filterValues[0]);
                        pane.getFieldChooserFilterField().setCaseSensitive("1".equals(filterValues[1]));
                        pane.getFieldChooserFilterField().setFromStart("1".equals(filterValues[2]));
                        pane.getFieldChooserFilterField().setFromEnd("1".equals(filterValues[3]));
                        pane.getFieldChooserFilterField().setRegexEnabled("1".equals(filterValues[4]));
                        pane.getFieldChooserFilterField().setWildcardEnabled("1".equals(filterValues[5]));
                    }
                }
            }
            catch (IllegalArgumentException e) {
                throw passException(e);
            }

            if (hiddenColumnsValue != null) {
                // Each name is resolved through the model's getField and passed to
                // addHiddenRowField as found.
                String[] fieldNames = hiddenColumnsValue.split("\t");
                for (String value : fieldNames) {
                    try {
                        pane.addHiddenRowField(pane.getPivotDataModel().getField(value));
                    }
                    catch (IllegalArgumentException e) {
                        throw passException(e);
                    }
                }
            }

            // load hidden values
            NodeList hiddenColumnNodes = dataModelElement.getChildNodes();
            // New lists on every call, so when more than one pivotTable element is read, only the
            // last one's hidden entries reach load's later phases.
            hiddenColumns = new ArrayList<Object>();
            hiddenRowValues = new ArrayList<String>();
            hiddenColumnValues = new ArrayList<String>();
            for (int i = 0; i < hiddenColumnNodes.getLength(); i++) {
                try {
                    Node item = hiddenColumnNodes.item(i);
                    if (!(item instanceof Element)) {
                        continue;
                    }
                    if (XML_ELEMENT_HIDDEN_COLUMN_IN_DATA_TABLE.equals(item.getNodeName())) {
                        // Each hiddenColumnInDataTable element becomes {index string, resolved
                        // PivotField, width string}. load turns the index into column keys once
                        // headers exist.
                        Object[] k = parseHiddenValueEntry(pane, doc, (Element) item, cb);
                        hiddenColumns.add(k);
                    }
                    else if (XML_ELEMENT_HIDDEN_ROW_VALUES.equals(item.getNodeName())) {
                        // The string may be null when the element lacks the attribute; load skips
                        // null entries.
                        String nodeValue = parseHiddenValue(pane, doc, (Element) item, cb);
                        hiddenRowValues.add(nodeValue);
                    }
                    else if (XML_ELEMENT_HIDDEN_COLUMN_VALUES.equals(item.getNodeName())) {
                        String nodeValue = parseHiddenValue(pane, doc, (Element) item, cb);
                        hiddenColumnValues.add(nodeValue);
                    }
                }
                catch (IllegalArgumentException e) {
                    throw passException(e);
                }
            }

            try {
                // The pane-level load callback runs last, after everything in this element has
                // been applied.
                if (cb == null) {
                    return;
                }
            }
            catch (IllegalArgumentException e) {
                throw passException(e);
            }
            cb.load(doc, dataModelElement, pane);
        }
        catch (Throwable undeclared) {
            throw rethrowUnchecked(undeclared);
        }
    }

    /**
     * Reads one field element. It first gathers every attribute as a string, then resolves the
     * field, recreates a duplicate if one is marked, applies the settings with property change
     * listeners detached, and finally calls the load callback. separateSubtotalSettings defaults
     * to "false", so a field saved without it is set to false.
     */
    private static void loadField(PivotTablePane pane, Document document, Element element, PersistenceUtilsCallback.Load loader) {
        NamedNodeMap attr = element.getAttributes();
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
                // Sort attributes also go into the shared static fields, because the keys can only
                // be resolved after the model is recalculated in load.
                columnSortIndex = n.getNodeValue();
                sortByColumnKeys = columnSortIndex;
            } else if ("sortByRowKeys".equals(n.getNodeName())) {
                rowSortIndex = n.getNodeValue();
                sortByRowKeys = rowSortIndex;
            } else if ("sortByDataFieldIndex".equals(n.getNodeName())) {
                dataFieldIndex = n.getNodeValue();
            } else if ("sortByAscending".equals(n.getNodeName())) {
                sortAscending = n.getNodeValue();
            } else if ("sortBySummaryType".equals(n.getNodeName())) {
                sortSummaryType = n.getNodeValue();
            } else if ("filterField".equals(n.getNodeName())) {
                filterField = n.getNodeValue();
            } else if ("filterBaseValues".equals(n.getNodeName())) {
                filterBaseValues = n.getNodeValue();
            } else if ("valueFilters".equals(n.getNodeName())) {
                valueFilters = n.getNodeValue();
            }
        }

        // Resolves the field by name first. For a duplicated name such as "Sales:2" it then tries
        // the part before the last colon, "Sales". Last, it tries the saved model index.
        PivotField field = null;
        if (name != null) {
            field = pane.getPivotDataModel().getField(name);
            if (field == null) {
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
                if (modelIndex != null) {
                    try {
                        // A malformed or missing model index leaves the field null.
                        field = pane.getPivotDataModel().getField(Integer.parseInt(modelIndex));
                    }
                    catch (NumberFormatException e) {
                        // a malformed model index leaves the field unresolved
                    }
                }
            }
        }

        // When no field is resolved, every setter is skipped but the callback still runs with a
        // null field.
        if (field != null) {
            // sortField refers to the resolved original, even when a duplicate is created on the
            // next step.
            if (sortByColumnKeys != null || sortByRowKeys != null) {
                sortField = field;
            }

            // For a duplicated field a new copy is made through duplicateField, and all settings
            // below apply to that copy.
            if (duplicated != null && duplicated.equals("1") && pane.getPivotDataModel() instanceof PivotDataModel) {
                field = ((PivotDataModel) pane.getPivotDataModel()).duplicateField(field);
            }

            // Remove the property change listeners while the values are changed.
            PropertyChangeListener[] listeners = field.getPropertyChangeListeners();
            for (PropertyChangeListener l : listeners) {
                field.removePropertyChangeListener(l);
            }

            try {
                // The title is set even when the attribute is absent, in which case it is null.
                field.setTitle(title);
                if (areaIndex != null) {
                    // Integer.parseInt throws NumberFormatException for non-numeric text. Here and
                    // for the numeric settings below, that exception propagates.
                    field.setAreaIndex(Integer.parseInt(areaIndex));
                }
                try {
                    if (areaType != null) {
                        // NumberFormatException extends IllegalArgumentException, so a non-numeric
                        // area type is skipped here along with a value the setter rejects.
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
                    // Only "true", in any case, counts as true; "1" or anything else gives false.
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
                    // The saved filter text is rebuilt into a Filter. A MultipleValuesFilter
                    // becomes selected possible values; a NotFilter wrapping one becomes filtered
                    // possible values; any other filter is set directly.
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
                    // With no saved filter, all three filter states are cleared, so a filter set
                    // before loading does not survive.
                    field.setFilter(null);
                    field.setFilteredPossibleValues(null);
                    field.setSelectedPossibleValues(null);
                }
                if (valueFilters != null) {
                    Filter valueFilter = FilterUtils.setFilterPreference(valueFilters, field.getType(), field.getConverterContext());
                    field.setValueFilters(new Filter[]{valueFilter});
                }
                if (filterField != null) {
                    // The filter field is resolved by name, and the base values below are decoded
                    // against the axis that this field decides.
                    field.setFilterField(pane.getPivotDataModel().getField(filterField));
                }
                if (filterBaseValues != null) {
                    PivotField filterPivotField = field.getFilterField();
                    // Mirrors saveField: column fields are used unless the filter field is itself
                    // a column field, in which case row fields are used.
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

                // The running summary list is rebuilt from the child elements, so a field with
                // none gets an empty list. Entries whose base field cannot be found are left out.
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
                field.setRunningSummaryList(runningSummaries);
            }
            finally {
                // Restore the property change listeners.
                for (PropertyChangeListener l : listeners) {
                    field.addPropertyChangeListener(l);
                }
            }
        }

        // The callback runs after the listeners are restored, and it receives the duplicate when
        // one was created.
        if (loader != null) {
            loader.load(document, element, field);
        }
    }

    /**
     * Inverse of valueToString: the first tab-separated token names the type, and the rest are
     * converted back with each field's type and converter context. It returns null for unknown
     * tags, RunningSummaryValues, and strings with too few tokens.
     */
    private static Values parseValues(String value, PivotField[] fields) {
        String[] values = value.split("\t");
        // split drops trailing empty tokens, so a string made only of tabs yields no tokens.
        if (values.length == 0) {
            return null;
        }
        boolean grandTotalValues = values[0].equals("GrandTotalValues");
        if (grandTotalValues) {
            return new GrandTotalValues();
        }
        boolean summaryValues = values[0].equals("SummaryValues");
        if (summaryValues) {
            // At least the tag, the summary type and one value are required.
            if (values.length <= 2) {
                return null;
            }
            int summaryType = 0;
            try {
                // A non-numeric summary type falls back to 0.
                summaryType = Integer.valueOf(values[1]);
            }
            catch (NumberFormatException e) {
                // ignore
            }
            int numOfValues = values.length - 2;
            List<Value> list = new ArrayList<Value>();
            // The last token becomes a SummaryValue with the summary type, and earlier ones become
            // DefaultExpandableValue. For example, "SummaryValues\t5\tEast\tQ1" over two fields
            // gives [East, Q1 as a summary value].
            for (int i = 0; i < numOfValues && i < fields.length; i++) {
                Object o = ObjectConverterManager.fromString(values[i + 2], fields[i].getType(), fields[i].getConverterContext());
                if (i == numOfValues - 1) {
                    list.add(new SummaryValue(o, summaryType));
                }
                else {
                    list.add(new DefaultExpandableValue(o));
                }
            }
            return new SummaryValues(list);
        }
        boolean runningSummaryValues = values[0].equals("RunningSummaryValues");
        if (runningSummaryValues) {
            return null;
        }
        boolean defaultValues = values[0].equals("DefaultValues");
        if (defaultValues) {
            // Layout is "DefaultValues" followed by one token per field; the class name alone
            // gives null.
            if (values.length < 2) {
                return null;
            }
            // For example, "DefaultValues\tEast\tQ1" over two fields gives two
            // DefaultExpandableValue entries. Tokens beyond the field count are ignored.
            int numOfValues = values.length - 1;
            List<Value> list = new ArrayList<Value>();
            for (int i = 0; i < numOfValues && i < fields.length; i++) {
                Object o = ObjectConverterManager.fromString(values[i + 1], fields[i].getType(), fields[i].getConverterContext());
                list.add(new DefaultExpandableValue(o));
            }
            return new DefaultValues(list);
        }
        return null;
    }

    /**
     * Rebuilds one running summary from its attributes. Field names resolve through the model, and
     * the callback sees the finished summary before it is returned.
     */
    private static RunningSummary parseRunningSummary(PivotTablePane table, Document doc, Element runningSummaryElement, PersistenceUtilsCallback.Load callback) {
        String runningSummaryType = null;
        String baseOnField = null;
        String rangeInField = null;
        String compareTo = null;

        NamedNodeMap attributes = runningSummaryElement.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            if ("runningSummaryType".equals(attribute.getNodeName())) {
                runningSummaryType = attribute.getNodeValue();
            }
            else if ("baseOnField".equals(attribute.getNodeName())) {
                baseOnField = attribute.getNodeValue();
            }
            else if ("rangeInField".equals(attribute.getNodeName())) {
                rangeInField = attribute.getNodeValue();
            }
            else if ("compareTo".equals(attribute.getNodeName())) {
                compareTo = attribute.getNodeValue();
            }
        }

        RunningSummary runningSummary = new RunningSummary();
        // A missing or non-numeric running type throws NumberFormatException here.
        runningSummary.setRunningType(Integer.parseInt(runningSummaryType));
        // a running summary without a known base field cannot be restored
        if (table.getPivotDataModel().getField(baseOnField) == null) {
            return null;
        }
        runningSummary.setBaseOnField(table.getPivotDataModel().getField(baseOnField));
        // An unknown or missing range field falls back to
        // RunningSummary.DefaultRangeField.INSTANCE instead of dropping the summary.
        if (table.getPivotDataModel().getField(rangeInField) != null) {
            runningSummary.setRangeInField(table.getPivotDataModel().getField(rangeInField));
        }
        else {
            runningSummary.setRangeInField(RunningSummary.DefaultRangeField.INSTANCE);
        }
        RunningSummary.CompareToType compareToDirection = null;
        // "1" and "0" map straight to SECOND and FIRST. Any other text goes through the converter,
        // and anything the converter cannot turn into a CompareToType becomes FIRST.
        if ("1".equals(compareTo)) {
            compareToDirection = RunningSummary.CompareToType.SECOND;
        }
        else if ("0".equals(compareTo)) {
            compareToDirection = RunningSummary.CompareToType.FIRST;
        }
        if (compareToDirection == null) {
            Object compareToObject = ObjectConverterManager.fromString(compareTo, RunningSummary.CompareToType.class, CompareToConverter.compareToContext);
            if (compareToObject instanceof RunningSummary.CompareToType) {
                compareToDirection = (RunningSummary.CompareToType) compareToObject;
            }
            else {
                compareToDirection = RunningSummary.CompareToType.FIRST;
            }
        }
        runningSummary.setCompareTo(compareToDirection);
        if (callback != null) {
            callback.load(doc, runningSummaryElement, runningSummary);
        }
        return runningSummary;
    }


    /**
     * Builds the {index string, PivotField, width string} entry that load resolves later. The
     * callback receives this same array before it is returned, so the callback can replace its
     * slots before load uses them.
     */
    private static Object[] parseHiddenValueEntry(PivotTablePane table, Document doc, Element hiddenValueElement, PersistenceUtilsCallback.Load callback) {
        String value = null;
        String field = null;
        String width = null;

        NamedNodeMap attributes = hiddenValueElement.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            if ("hiddenValue".equals(attribute.getNodeName())) {
                value = attribute.getNodeValue();
            }
            else if ("hiddenDataField".equals(attribute.getNodeName())) {
                field = attribute.getNodeValue();
            }
            else if ("hiddenWidth".equals(attribute.getNodeName())) {
                width = attribute.getNodeValue();
            }
        }
        // The field name resolves through getField now, while the index stays a string until
        // header keys exist.
        Object[] array = new Object[3];
        array[0] = value;
        array[1] = table.getPivotDataModel().getField(field);
        array[2] = width;
        if (callback != null) {
            callback.load(doc, hiddenValueElement, array);
        }
        return array;
    }

    /**
     * Returns the element's hiddenValue attribute, or null when absent, after showing it to the
     * callback.
     */
    static private String parseHiddenValue(PivotTablePane table, Document doc, Element hiddenValueElement, PersistenceUtilsCallback.Load callback) {
        String value = null;
        NamedNodeMap attributes = hiddenValueElement.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            if ("hiddenValue".equals(attribute.getNodeName())) {
                value = attribute.getNodeValue();
            }
        }
        if (callback != null) {
            callback.load(doc, hiddenValueElement, value);
        }
        return value;
    }

    /**
     * Reads flags that saveField writes with String concatenation of a boolean, so only "true", in
     * any case, is true.
     */
    private static boolean parseBooleanFlag(String flag) {
        return flag != null && flag.equalsIgnoreCase("true");
    }

    /**
     * Parses the stream with PersistenceUtils and reads the version from the resulting document.
     */
    public static String getVersion(InputStream inputStream) throws ParserConfigurationException, SAXException, IOException {
        return getVersion(PersistenceUtils.getDocument(inputStream));
    }

    /**
     * Parses the named file with PersistenceUtils and reads the version from the resulting
     * document.
     */
    public static String getVersion(String fileName) throws ParserConfigurationException, SAXException, IOException {
        return getVersion(PersistenceUtils.getDocument(fileName));
    }

    public static String getVersion(Document doc) {
        // The version is read through PersistenceUtils.getVersion.
        return PersistenceUtils.getVersion(doc);
    }

    /**
     * Checks if the layout file can potentially be used for the PivotTablePane.
     *
     * @param pivot  the pivot table
     * @param inputStream the inputstream of the layout file that you saved.
     */
    public static void isLayoutValid(PivotTablePane pivot, InputStream inputStream) throws ParserConfigurationException, SAXException, IOException, IllegalArgumentException {
        // Parses the stream and then validates it; the document is not applied to the pane.
        Document doc = PersistenceUtils.getDocument(inputStream);
        isLayoutValid(pivot, doc);
    }

    /**
     * Parses the named file and then validates it; the document is not applied to the pane.
     */
    public static void isLayoutValid(PivotTablePane pivot, String fileName) throws ParserConfigurationException, SAXException, IOException, IllegalArgumentException {
        Document doc = PersistenceUtils.getDocument(fileName);
        isLayoutValid(pivot, doc);
    }

    /**
     * Check if the layout XML document is valid for the pivot table.
     *
     * @param table    the pivot table.
     * @param document the layout document.
     * @throws java.lang.IllegalArgumentException if the layout is invalid.
     */
    public static void isLayoutValid(PivotTablePane table, Document document) throws IllegalArgumentException {
        // Uses the first "component" element, as load does, and throws the same localized message
        // when it is missing.
        Node componentNode = document.getElementsByTagName("component").item(0);
        if (componentNode == null) {
            throw new IllegalArgumentException(table.getResourceString("PivotTablePane.invalidLayoutFile"));
        }
        Node node = null;
        NamedNodeMap attributes = componentNode.getAttributes();
        String version = null;
        for (int i = 0; i < attributes.getLength(); i++) {
            node = attributes.item(i);
            if ("version".equals(node.getNodeName())) {
                version = attributes.item(i).getNodeValue();
                break;
            }
        }
        // A layout without a version attribute is rejected, even though load itself accepts one.
        if (version == null) {
            throw new IllegalArgumentException("There is no version information in the layout.");
        }

        // Every "field" element under the component is validated, such as those save writes
        // inside its "pivotTable" element.
        NodeList childNodes = ((Element) componentNode).getElementsByTagName("field");
        for (int i = 0; i < childNodes.getLength(); i++) {
            node = childNodes.item(i);
            if ("field".equals(node.getNodeName())) {
                attributes = node.getAttributes();
                String name = null;
                for (int j = 0; j < attributes.getLength(); j++) {
                    node = attributes.item(j);
                    if ("name".equals(node.getNodeName())) {
                        name = attributes.item(j).getNodeValue();
                    }
                }
                // Names are looked up exactly as written. The colon and model-index fallbacks that
                // loadField uses are not applied here, so a saved duplicated field name must match
                // a field in the model directly.
                PivotField field = table.getPivotDataModel().getField(name);
                if (field == null) {
                    throw new IllegalArgumentException("The layout has a field \"" + name + "\" which is no longer in the PivotTablePane.");
                }
            }
        }
    }

    /**
     * Returns the given exception unchanged.
     */
    private static Exception passException(Exception e) {
        // Callers throw the value they get back, so the original exception and its stack trace
        // propagate unchanged.
        return e;
    }

    /**
     * Returns the throwable as an unchecked exception: runtime exceptions and errors as they are,
     * anything else wrapped in a RuntimeException.
     */
    private static RuntimeException rethrowUnchecked(Throwable t) {
        // Errors are thrown from inside the method. The RuntimeException return type lets callers
        // write it in a throw statement, which the compiler accepts as the end of the catch block.
        if (t instanceof Error) {
            throw (Error) t;
        }
        return t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
    }
}
