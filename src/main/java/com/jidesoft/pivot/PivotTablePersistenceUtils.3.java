package com.jidesoft.pivot;
import com.jidesoft.utils.PersistenceUtilsCallback;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Utilities class containing methods to save/load PivotTablePane's layout.
 */
public class PivotTablePersistenceUtils {
    /**
     * Scratch state for one load call: reset at its start, then read once the pivotTable and field
     * elements have been processed.
     */
    private static PivotField cachedField;
    private static String cachedVersion;
    private static String columnSortIndex;
    private static String lastDataFieldName;
    private static String dataFieldIndex;
    private static String filterField;
    private static List<Object> hiddenColumns;

    private static List<String> hiddenColumnValues;

    private static List<String> attributeNames;

    /**
     * Load the saved layout from XML document.
     *
     * @param table    the PivotTablePane to be loaded.
     * @param doc      the XML document.
     * @param listener a callback listener you can implement to control the loading.
     */
    public static void load(PivotTablePane table, Document doc, PersistenceUtilsCallback.Load listener) {
        // Reset so that values from an earlier load never carry into this one.
        cachedField = null;
        cachedVersion = null;
        columnSortIndex = null;
        lastDataFieldName = null;
        dataFieldIndex = null;
        filterField = null;
        hiddenColumns = null;
        hiddenColumnValues = null;
        attributeNames = null;

        IPivotDataModel model = table.getPivotDataModel();

        if (model instanceof PivotDataModel) {
            PivotField[] allFields = model.getFields();
            List<PivotField> dataFields = new ArrayList<>();
            for (PivotField allField : allFields) {
                // Duplicated fields are removed in a second pass, so the model starts without any
                // of them before the layout is read.
                if (allField != null && allField.isDuplicated()) {
                    dataFields.add(allField); // need to remove the ones that are cloned
                }
            }
            for (PivotField dataField : dataFields) {
                ((PivotDataModel) model).removeDuplicatedField(dataField);
            }
        }

        NodeList list = doc.getElementsByTagName("component");
        Node component = list.item(0);

        // Only the first component element is used, and a document without one is rejected.
        if (component == null) {
            throw new IllegalArgumentException(table.getResourceString("PivotTablePane.invalidLayoutFile"));
        }

        NamedNodeMap attributes = component.getAttributes();
        String fileVersion = null;

        // Only the first version attribute counts, and without one the table keeps its current
        // version.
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
        NodeList childNodes = component.getChildNodes();
        // Every pivotTable child is read before any field child, whatever their order in the file.
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node node = childNodes.item(i);
            if (node instanceof Element && "pivotTable".equals(node.getNodeName())) {
                readPivotTableElement(table, doc, (Element) node, listener);
            }
        }

        childNodes = component.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node node = childNodes.item(i);
            if (node instanceof Element) {
                if ("field".equals(node.getNodeName())) {
                    loadField(table, doc, (Element) node, listener);
                }
            }
        }

        // The model is calculated first, because the saved sort index is looked up in the header
        // keys it produces. An index outside those keys leaves the sort keys unset.
        if (columnSortIndex != null && cachedField != null) {
            Integer sortIndex = Integer.valueOf(columnSortIndex);
            if (sortIndex != null) {
                model.calculate();
                if (dataFieldIndex != null) {
                    cachedField.setSortByDataFieldModelIndex(Integer.valueOf(dataFieldIndex));
                }
                if (cachedVersion != null) {
                    // Only "1" means ascending, and any other stored value sorts descending.
                    cachedField.setSortByAscending("1".equals(cachedVersion));
                }
                if (filterField != null) {
                    cachedField.setSortBySummaryType(Integer.valueOf(filterField));
                }

                List v = model.getColumnHeaderTableModel().getHeaderKeys();
                if (sortIndex >= 0 && sortIndex < v.size()) {
                    Object columnKeys = v.get(sortIndex);
                    if (columnKeys instanceof Values) {
                        cachedField.setSortByColumnKeys((Values) columnKeys);
                    }
                }
            }
        }

        // The same steps as the column sort, but the saved index picks a row header key.
        if (lastDataFieldName != null && cachedField != null) {
            Integer sortIndex = Integer.valueOf(lastDataFieldName);
            if (sortIndex != null) {
                model.calculate();
                if (dataFieldIndex != null) {
                    cachedField.setSortByDataFieldModelIndex(Integer.valueOf(dataFieldIndex));
                }
                if (cachedVersion != null) {
                    cachedField.setSortByAscending("1".equals(cachedVersion));
                }
                if (filterField != null) {
                    cachedField.setSortBySummaryType(Integer.valueOf(filterField));
                }

                List v = model.getRowHeaderTableModel().getHeaderKeys();
                if (sortIndex >= 0 && sortIndex < v.size()) {
                    Object rowKeys = v.get(sortIndex);
                    if (rowKeys instanceof Values) {
                        cachedField.setSortByRowKeys((Values) rowKeys);
                    }
                }
            }
        }
        table.fieldsUpdated();

        // Collapsed nodes are restored only after fieldsUpdated, in both the true and the false
        // pass for each pivotTable element.
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node node = childNodes.item(i);
            if (node instanceof Element) {
                if ("pivotTable".equals(node.getNodeName())) {
                    loadCollapsedNodes(table, (Element) node, true);
                    loadCollapsedNodes(table, (Element) node, false);
                }
            }
        }

        if (hiddenColumns != null) {
            TableColumnModel dataColumnModel = table.getDataTable().getColumnModel();
            TableColumnModel columnHeaderColumnModel = table.getColumnHeaderTable().getColumnModel();
            PivotField[] dataFields = model.getDataFields();
            List v = model.getColumnHeaderTableModel().getHeaderKeys();
            for (Object hiddenColumn : hiddenColumns) {
                if (!(hiddenColumn instanceof Object[])) {
                    continue;
                }
                Object[] columnInfo = (Object[]) hiddenColumn;
                // Entries must be {index string, PivotField, String}, and any other shape is
                // skipped.
                if (columnInfo.length < 3 || !(columnInfo[0] instanceof String)) {
                    continue;
                }
                Integer columnIndex = Integer.valueOf((String) columnInfo[0]);
                // the saved column index is replaced by the column keys at that index
                if (columnIndex >= 0 && columnIndex < v.size()) {
                    columnInfo[0] = v.get(columnIndex);
                }
                // If the index was out of range, slot 0 is still a String, so the entry is skipped
                // here.
                if (columnInfo.length >= 3 && columnInfo[0] instanceof Values
                        && columnInfo[1] instanceof PivotField && columnInfo[2] instanceof String) {
                    // Each column key spans one column per data field, so the index is the key
                    // index times the field count plus the field's position. For example, with 3
                    // data fields, key 2 and the second field give 2*3+1 = 7. With no data fields
                    // the index is the key index.
                    int dataIndex = columnIndex * Math.max(1, dataFields.length);
                    for (int j = 0; j < dataFields.length; j++, dataIndex++) {
                        if (columnInfo[1] == dataFields[j]) {
                            break;
                        }
                    }

                    model.addHiddenColumn((Values) columnInfo[0], (PivotField) columnInfo[1], (String) columnInfo[2]);
                    // The data table and the column header table are indexed alike, so both hide
                    // the same column.
                    TableColumn c = dataColumnModel.getColumn(dataIndex);
                    // The width is saved before zeroing so it can be restored, and the minimum
                    // goes to 0 first because Swing clamps the preferred width and width to it.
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

        boolean valuesChanged = false;
        if (hiddenColumnValues != null) {
            for (String hiddenColumnValue : hiddenColumnValues) {
                if (!(hiddenColumnValue instanceof String)) {
                    continue;
                }
                // Hidden row values are parsed against the row fields, and entries that do not
                // parse are skipped.
                Values v = parseValues(hiddenColumnValue, model.getRowFields());
                if (v != null) {
                    model.addHiddenValues(v);
                    valuesChanged = true;
                }
            }
        }

        if (attributeNames != null) {
            for (String attributeName : attributeNames) {
                if (!(attributeName instanceof String)) {
                    continue;
                }
                // These entries are parsed against the column fields instead.
                Values v = parseValues(attributeName, model.getColumnFields());
                if (v != null) {
                    model.addHiddenValues(v);
                    valuesChanged = true;
                }
            }
        }

        // Headers are rebuilt only when some hidden values were added.
        if (valuesChanged) {
            table.bothHeadersUpdated();
            table.hideRowHeaderTableColumns();
        }
        cachedField = null;
        hiddenColumns = null;
        hiddenColumnValues = null;
        attributeNames = null;
    }
}
