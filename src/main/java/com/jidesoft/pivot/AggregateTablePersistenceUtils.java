package com.jidesoft.pivot;

import com.jidesoft.grid.ISortableTableModel;
import com.jidesoft.grid.TableModelWrapperUtils;
import com.jidesoft.grid.TableUtils;
import com.jidesoft.swing.PersistenceUtils;
import com.jidesoft.utils.Lm;
import com.jidesoft.utils.PersistenceUtilsCallback;
import com.jidesoft.utils.ProductLicense;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.TableColumn;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class AggregateTablePersistenceUtils {
    static {
        // verifies the license manager class and the product license
        try {
            // This runs once, when the class is first loaded. A count other than the two accepted
            // values ends the JVM with status -1, and so does any exception thrown during the
            // check.
            if (Lm.class.getDeclaredMethods().length != 29 && Lm.class.getDeclaredMethods().length != 31) {
                System.err.println("The Lm class is invalid, exiting ... " + Lm.class.getDeclaredMethods().length);
                System.exit(-1);
            }
        }
        catch (Exception e) {
            System.exit(-1);
        }
        // An invalid product license only shows a message. The class still finishes loading and
        // can still be used.
        if (!ProductLicense.isValid(32)) {
            Lm.showInvalidProductMessage(AggregateTablePersistenceUtils.class.getName(), 32);
        }
    }

    /**
	 * Saves the layout of the AggregateTable to a file.
	 * 
	 * @param table
	 *            the AggregateTable instance.
	 * @param fileName
	 *            the file name.
	 * @throws ParserConfigurationException
	 *             if there is any serious configuration error
	 * @throws IOException
	 *             if I/O problem occurs
	 */
    public static void save(AggregateTable table, String fileName) throws ParserConfigurationException, IOException {
        save(table, fileName, null);
    }

    /**
     * Saves the layout of the AggregateTable to a stream object.
	 * 
	 * @param table
	 *            the AggregateTable instance.
	 * @param out
	 *            the OutputStream object.
	 * @throws ParserConfigurationException
	 *             if there is any serious configuration error
	 * @throws IOException
	 *             if I/O problem occurs
     */
    public static void save(AggregateTable table, OutputStream out) throws ParserConfigurationException, IOException {
        save(table, out, null);
    }

    /**
     * Saves the layout of the AggregateTable to an XML Document object.
     * 
     * @param table
     *            the AggregateTable instance.
     * @return the XML Document object
     * @throws ParserConfigurationException
     *             if there is any serious configuration error
     */
    public static Document save(AggregateTable table) throws ParserConfigurationException {
        // A null callback means only the built-in attributes are written.
        return save(table, (PersistenceUtilsCallback.Save) null);
    }

    /**
     * Saves the layout of the AggregateTable to a file.
     * 
     * @param table
     *            the AggregateTable instance.
     * @param fileName
     *            the file name.
     * @param callback
     *            the Save callback
     * @throws ParserConfigurationException
     *             if there is any serious configuration error
     * @throws IOException
     *             if I/O problem occurs
     */
    public static void save(AggregateTable table, String fileName, PersistenceUtilsCallback.Save callback) throws ParserConfigurationException, IOException {
        // The file is written in the default XML encoding from PersistenceUtils.
        save(table, fileName, callback, PersistenceUtils.getDefaultXmlEncoding());
    }

    /**
     * Saves the layout of the AggregateTable to a file.
     * 
     * @param table
     *            the AggregateTable instance.
     * @param fileName
     *            the file name.
     * @param callback
     *            the Save callback
     * @param encoding
     *            the encoding
     * @throws ParserConfigurationException
     *             if there is any serious configuration error
     * @throws IOException
     *             if I/O problem occurs
     */
    public static void save(AggregateTable table, String fileName, PersistenceUtilsCallback.Save callback, String encoding) throws ParserConfigurationException, IOException {
        PersistenceUtils.saveXMLDocumentToFile(save(table, callback), fileName, encoding);
    }

    /**
     * Saves the layout of the AggregateTable to a stream object.
     * 
     * @param table
     *            the AggregateTable instance.
     * @param rawOut
     *            the OutputStream object.
     * @param callback
     *            the Save callback
     * @throws ParserConfigurationException
     *             if there is any serious configuration error
     * @throws IOException
     *             if I/O problem occurs
     */
    public static void save(AggregateTable table, OutputStream rawOut, PersistenceUtilsCallback.Save callback) throws ParserConfigurationException, IOException {
        // The stream is written in the default XML encoding from PersistenceUtils.
        save(table, rawOut, callback, PersistenceUtils.getDefaultXmlEncoding());
    }

    /**
     * Saves the layout of the AggregateTable to a stream object.
     * 
     * @param table
     *            the AggregateTable instance.
     * @param rawOut
     *            the OutputStream object.
     * @param callback
     *            the Save callback
     * @param encoding
     *            the encoding
     * @throws ParserConfigurationException
     *             if there is any serious configuration error
     * @throws IOException
     *             if I/O problem occurs
     */
    public static void save(AggregateTable table, OutputStream rawOut, PersistenceUtilsCallback.Save callback, String encoding) throws ParserConfigurationException, IOException {
        PersistenceUtils.saveXMLDocumentToStream(save(table, callback), rawOut, encoding);
    }

    /**
     * Saves the layout of the AggregateTable to an XML Document object.
     * 
     * @param table
     *            the AggregateTable instance.
     * @param callback
     *            the Save callback
     * @return the XML Document object
     * @throws ParserConfigurationException
     *             if there is any serious configuration error
     */
    public static Document save(AggregateTable table, PersistenceUtilsCallback.Save callback) throws ParserConfigurationException {
        // A new document is built on every call. The root is "component", and it holds a single
        // table element.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = factory.newDocumentBuilder();
        Document doc = docBuilder.newDocument();
        Element rootElement = doc.createElement("component");
        // The version attribute is left out when the table has none. load then leaves the table's
        // version as it is.
        if (table.getVersion() != null) {
            rootElement.setAttribute("version", table.getVersion());
        }
        doc.appendChild(rootElement);
        Element tableElement;
        // The element name records whether the table lived in a pane. load restores only into the
        // same kind of setup.
        if (AggregateTableUtils.getAggregateTablePane(table) == null) {
            tableElement = doc.createElement("aggregateTable");
        } else {
            tableElement = doc.createElement("aggregateTablePane");
        }
        rootElement.appendChild(tableElement);
        writeAggregateTable(table, doc, tableElement, callback);
        return doc;
    }

    private static void writeAggregateTable(AggregateTable table, Document doc, Element tableElement, PersistenceUtilsCallback.Save callback) {
        AggregateTableModel model = table.getAggregateTableModel();
        // Booleans are stored as "1" or "0". On load, any value other than "1" is read as false.
        tableElement.setAttribute("grandTotal", model.getPivotDataModel().isShowGrandTotalForRow() ? "1" : "0");
        tableElement.setAttribute("displayGrandTotalFirstForRow", model.getPivotDataModel().isDisplayGrandTotalFirstForRow() ? "1" : "0");
        tableElement.setAttribute("displayGrandTotalFirstForColumn", model.getPivotDataModel().isDisplayGrandTotalFirstForColumn() ? "1" : "0");
        int[] aggregatedColumnsInPivotFields = model.getAggregatedColumnsInPivotFields();
        PivotField[] fields = model.getPivotDataModel().getFields();
        // The leading "name" token tells readTableSettings that the following entries are field
        // names and not indices.
        StringBuffer sb = new StringBuffer("name");
        for (int column : aggregatedColumnsInPivotFields) {
            sb.append(", ").append(fields[column].getName());
        }
        tableElement.setAttribute("aggregateColumns", sb.toString());

        // write column info
        {
            // One column element is written for every model column, including columns not
            // currently visible.
            for (int i = 0; i < model.getColumnCount(); i++) {
                Element columnElement = doc.createElement("column");
                tableElement.appendChild(columnElement);
                writeColumn(doc, table, i, columnElement, callback);
            }
        }

        // write sorting info
        {
            ISortableTableModel sortableTableModel = (ISortableTableModel) TableModelWrapperUtils.getActualTableModel(table.getModel(),
                    ISortableTableModel.class);
            if (sortableTableModel != null) {
                List sortItems = sortableTableModel.getSortingColumns();
                if (sortItems != null) {
                    if (sortItems.size() > 0) {
                        for (Object sortItem : sortItems) {
                            ISortableTableModel.SortItem item = (ISortableTableModel.SortItem) sortItem;
                            Element sortingElement = doc.createElement("sorting");
                            tableElement.appendChild(sortingElement);
                            writeSortItem(doc, item, sortingElement, callback);
                        }
                    }
                }
            }
        }
        // The callback runs last, after all column and sorting elements exist, so it can read them
        // or add to the table element.
        if (callback == null) {
            return;
        }
        callback.save(doc, tableElement, table);
    }

    private static void writeSortItem(Document doc, ISortableTableModel.SortItem item, Element sortingElement, PersistenceUtilsCallback.Save callback) {
        // This stores the model column index held by the SortItem, not a view index.
        sortingElement.setAttribute("sortingColumnIndex", "" + item.getColumn());
        sortingElement.setAttribute("ascending", item.isAscending() ? "1" : "0");
        if (callback != null) {
            callback.save(doc, sortingElement, item);
        }
    }

    private static void writeColumn(Document doc, AggregateTable table, int column, Element columnElement, PersistenceUtilsCallback.Save callback) {
        // The table column index is mapped to the index of its PivotField in the pivot data model.
        int i = table.getAggregateTableModel().getActualModelColumnIndex(column);
        PivotField field = table.getAggregateTableModel().getPivotDataModel().getFields()[i];
        // This stays -1 when the column is not in any view. The width attributes below are then
        // written as -1 as well.
        int viewIndex = -1;
        TableColumn tableColumn = null;

        AggregateTablePane pane = AggregateTableUtils.getAggregateTablePane(table);
        if (pane != null) {
            // Fields in the row area are shown in the row header table. All other fields are
            // looked up in the main table.
            if (field.getAreaType() == PivotConstants.AREA_ROW) {
                viewIndex = pane.getRowHeaderTable().convertColumnIndexToView(column);
                if (viewIndex >= 0) {
                    tableColumn = pane.getRowHeaderTable().getColumnModel().getColumn(viewIndex);
                }
            } else {
                // columns of the main table are counted after the row header columns
                viewIndex = pane.getMainTable().convertColumnIndexToView(column);
                if (viewIndex >= 0) {
                    tableColumn = pane.getMainTable().getColumnModel().getColumn(viewIndex);
                    // The saved index counts across both tables, with the row header columns
                    // first. For example, with 2 row header columns, main-table view index 1 is
                    // saved as 3.
                    viewIndex += pane.getRowHeaderTable().getColumnModel().getColumnCount();
                }
            }
        } else {
            viewIndex = table.convertColumnIndexToView(column);
            if (viewIndex >= 0) {
                tableColumn = table.getColumnModel().getColumn(viewIndex);
            }
        }
        columnElement.setAttribute("name", field.getName());
        columnElement.setAttribute("title", field.getTitle());
        columnElement.setAttribute("columnIndex", "" + viewIndex);
        columnElement.setAttribute("summaryType", "" + field.getSummaryType());
        columnElement.setAttribute("grandTotalSummaryType", "" + field.getGrandTotalSummaryType());
        columnElement.setAttribute("width", "" + (tableColumn != null ? tableColumn.getWidth() : -1));
        columnElement.setAttribute("minWidth", "" + (tableColumn != null ? tableColumn.getMinWidth() : -1));
        columnElement.setAttribute("maxWidth", "" + (tableColumn != null ? tableColumn.getMaxWidth() : -1));
        columnElement.setAttribute("preferredWidth", "" + (tableColumn != null ? tableColumn.getPreferredWidth() : -1));
        columnElement.setAttribute("customSubtotal", PersistenceUtils.intArrayToString(field.getCustomSubtotals()));
        columnElement.setAttribute("subtotalType", "" + field.getSubtotalType());

        if (callback != null) {
            callback.save(doc, columnElement, table);
        }
    }

    /**
     * Loads the layout information from a file and applies to the AggregateTable.
     * 
     * @param table
     *            the AggregateTable instance
     * @param fileName
     *            the file name
     * @throws ParserConfigurationException
     *             if there is any serious configuration error
     * @throws SAXException
     *             if there is any parsing error
     * @throws IOException
     *             if there is any I/O problem
     */
    public static void load(AggregateTable table, String fileName) throws ParserConfigurationException, SAXException, IOException {
        load(table, PersistenceUtils.getDocument(fileName));
    }

    /**
     * Loads the layout information from a stream and applies to the AggregateTable.
     * 
     * @param table
     *            the AggregateTable instance
     * @param in
     *            the InputStream object
     * @throws ParserConfigurationException
     *             if there is any serious configuration error
     * @throws SAXException
     *             if there is any parsing error
     * @throws IOException
     *             if there is any I/O problem
     */
    public static void load(AggregateTable table, InputStream in) throws ParserConfigurationException, SAXException, IOException {
        load(table, PersistenceUtils.getDocument(in));
    }

    /**
     * Loads the layout information from a XML Document object and applies to the AggregateTable.
     * 
     * @param table
     *            the AggregateTable instance
     * @param document
     *            the XML Document object
     */
    public static void load(AggregateTable table, Document document) {
        // A null callback means only the built-in attributes are read.
        load(table, document, null);
    }

    /**
     * Loads the layout information from a file and applies to the AggregateTable.
     * 
     * @param table
     *            the AggregateTable instance
     * @param fileName
     *            the file name
     * @param callback
     *            the Load callback
     * @throws ParserConfigurationException
     *             if there is any serious configuration error
     * @throws SAXException
     *             if there is any parsing error
     * @throws IOException
     *             if there is any I/O problem
     */
    public static void load(AggregateTable table, String fileName, PersistenceUtilsCallback.Load callback) throws ParserConfigurationException, SAXException, IOException {
        load(table, PersistenceUtils.getDocument(fileName), callback);
    }

    /**
     * Loads the layout information from a stream and applies to the AggregateTable.
     * 
     * @param table
     *            the AggregateTable instance
     * @param in
     *            the InputStream object
     * @param callback
     *            the Load callback
     * @throws ParserConfigurationException
     *             if there is any serious configuration error
     * @throws SAXException
     *             if there is any parsing error
     * @throws IOException
     *             if there is any I/O problem
     */
    public static void load(AggregateTable table, InputStream in, PersistenceUtilsCallback.Load callback) throws ParserConfigurationException, SAXException, IOException {
        load(table, PersistenceUtils.getDocument(in), callback);
    }

    /**
     * Loads the layout information from a XML Document object and applies to the AggregateTable.
     * 
     * @param table
     *            the AggregateTable instance
     * @param document
     *            the XML Document object
     * @param callback
     *            the Load callback
     */
    public static void load(AggregateTable table, Document document, PersistenceUtilsCallback.Load callback) {
        NodeList componentNodeList = document.getElementsByTagName("component");
        // Only the first "component" element in the document is used. A document without one is
        // rejected with the localized invalid-layout message.
        Node componentNode = componentNodeList.item(0);
        if (componentNode == null) {
            throw new IllegalArgumentException(PivotResources.getResourceBundle(table.getLocale()).getString("PivotTablePane.invalidLayoutFile"));
        }
        // The column model listener is detached while columns are moved and resized, so the
        // restore does not trigger it. It is re-attached at the end, whether or not a matching
        // element was restored.
        if (table.getColumnModelListener() != null) {
            table.getColumnModel().removeColumnModelListener(table.getColumnModelListener());
        }
        NamedNodeMap namedNodeMap = componentNode.getAttributes();
        String version = null;
        for (int j = 0; j < namedNodeMap.getLength(); j++) {
            Node attribute = namedNodeMap.item(j);
            if ("version".equals(attribute.getNodeName())) {
                version = attribute.getNodeValue();
                break;
            }
        }
        // When the file has no version, the table keeps its current version.
        if (version != null) {
            table.setVersion(version);
        }

        Map<String, Integer> columnIndexMap = new HashMap<String, Integer>();
        List<Integer> aggregateColumns = new ArrayList<Integer>();
        // This is a one-element array so that readColumn can append to the shared width string in
        // place.
        String[] resizingColumns = { "" };
        AggregateTablePane pane = AggregateTableUtils.getAggregateTablePane(table);
        boolean restored = false;
        NodeList aggregateTableNodeList = componentNode.getChildNodes();
        // find the element matching the kind of component the table lives in
        for (int k = 0; k < aggregateTableNodeList.getLength(); k++) {
            Node childNode = aggregateTableNodeList.item(k);
            // A file saved from a table inside a pane has an "aggregateTablePane" element, and a
            // bare table has "aggregateTable". Only the element that matches the current setup is
            // used. Only the first match is read. If nothing matches, restored stays false and
            // none of the column, width or sorting settings are applied.
            if (childNode instanceof Element && "aggregateTable".equals(childNode.getNodeName()) && pane == null) {
                readTableSettings(table, document, (Element) childNode, aggregateColumns, callback);
                componentNode = childNode;
                restored = true;
                break;
            }
            if (childNode instanceof Element && "aggregateTablePane".equals(childNode.getNodeName()) && pane != null) {
                readTableSettings(table, document, (Element) childNode, aggregateColumns, callback);
                componentNode = childNode;
                restored = true;
                break;
            }
        }

        if (restored) {
            int[] aggCols = new int[aggregateColumns.size()];
            for (int i = 0; i < aggregateColumns.size(); i++) {
                aggCols[i] = aggregateColumns.get(i);
            }
            // The aggregated columns are set before the columns are read, so that the outer model
            // indices of the columns are those of the rebuilt model. Widths and sorting are
            // applied after aggregation, against the rebuilt columns.
            table.getAggregateTableModel().setAggregatedColumns(aggCols);
            NodeList aggregateTableChildNodes = componentNode.getChildNodes();
            for (int i = 0; i < aggregateTableChildNodes.getLength(); i++) {
                Node columnNode = aggregateTableChildNodes.item(i);
                if (columnNode instanceof Element) {
                    if ("column".equals(columnNode.getNodeName())) {
                        readColumn(table, document, (Element) columnNode, columnIndexMap, resizingColumns, callback);
                    }
                }
            }
            // This builds the header for the width string. The format is the number of mapped
            // column names, then the table width, then the per-column entries collected by
            // readColumn, all separated by tabs. For example, two restored columns in an 800-pixel
            // table give "2\t800\tRegion\t0\t...\tYear\t1\t...".
            resizingColumns[0] = "" + columnIndexMap.size() + '\t' + table.getWidth() + '\t' + resizingColumns[0];

            // With a pane, only the model is re-aggregated. Without a pane, the table's own
            // aggregate() is called.
            if (pane != null) {
                table.getAggregateTableModel().aggregate();
            } else {
                table.aggregate();
            }
            // The tab-separated string is split back into the tokens that
            // adjustColumnOrderAndWidth consumes.
            String[] widthString = resizingColumns[0].split("\t");
            if (pane != null) {
                // The column count given here is the number of columns that had a columnIndex,
                // matching the count at the head of the width string.
                TableUtils.adjustColumnOrderAndWidth(pane, columnIndexMap, null, widthString, columnIndexMap.size(), true, false);
                pane.resizeRowHeaderTableToFit();
                TableUtils.clearColumnOrdersMemory(pane);
            } else {
                TableUtils.adjustColumnOrderAndWidth(table, columnIndexMap, null, widthString, columnIndexMap.size(), true, false);
            }

            List<ISortableTableModel.SortItem> sortItems = new ArrayList<ISortableTableModel.SortItem>();
            // Sorting elements are read only after aggregation and the column layout are done.
            // This way the saved column indices refer to the restored model.
            for (int i = 0; i < aggregateTableChildNodes.getLength(); i++) {
                Node sortingNode = aggregateTableChildNodes.item(i);
                if (sortingNode instanceof Element && "sorting".equals(sortingNode.getNodeName())) {
                    readSortItem(table, document, (Element) sortingNode, sortItems, callback);
                }
            }

            ISortableTableModel sortableTableModel = (ISortableTableModel) TableModelWrapperUtils.getActualTableModel(table.getModel(),
                    ISortableTableModel.class);
            if (sortableTableModel != null) {
                // The sortable model is refreshed against the aggregate model before the sort keys
                // are set. If the file has no sorting elements, an empty list is passed.
                table.updateSortableModel(table.getAggregateTableModel());
                sortableTableModel.setSortingColumns(sortItems);
            }
        }
        if (table.getColumnModelListener() != null) {
            table.getColumnModel().addColumnModelListener(table.getColumnModelListener());
        }
    }

    private static void readSortItem(AggregateTable table, Document document, Element childNode, List<ISortableTableModel.SortItem> sortItems, PersistenceUtilsCallback.Load callback) {
        ISortableTableModel sortableTableModel = (ISortableTableModel) TableModelWrapperUtils.getActualTableModel(table.getModel(),
                ISortableTableModel.class);
        if (sortableTableModel != null) {
            NamedNodeMap attributes = childNode.getAttributes();
            String columnIndex = null;
            String ascending = null;
            for (int i = 0; i < attributes.getLength(); i++) {
                Node node = attributes.item(i);
                if ("sortingColumnIndex".equals(node.getNodeName())) {
                    columnIndex = node.getNodeValue();
                } else {
                    if ("ascending".equals(node.getNodeName())) {
                        ascending = node.getNodeValue();
                    }
                }
            }
            if (columnIndex != null) {
                if (ascending != null) {
                    // An item is added only when both attributes are present. "1" means ascending,
                    // and any other value means descending.
                    sortItems.add(new ISortableTableModel.SortItem(Integer.parseInt(columnIndex), "1".equals(ascending)));
                }
            }
            if (callback != null) {
                // The callback receives the whole list built so far, even if this element added
                // nothing.
                callback.load(document, childNode, sortItems);
            }
        }
    }

    private static void readTableSettings(AggregateTable table, Document document, Element childNode, List<Integer> aggregateColumns, PersistenceUtilsCallback.Load callback) {
        NamedNodeMap namedNodeMap = childNode.getAttributes();
        String grandTotalForRow = null;
        String displayGrandTotalFirst = null;
        String displayGrandTotalFirstForRow = null;
        String displayGrandTotalFirstForColumn = null;
        String aggregateColumnsStr = null;
        for (int i = 0; i < namedNodeMap.getLength(); i++) {
            Node n = namedNodeMap.item(i);
            if ("grandTotal".equals(n.getNodeName())) {
                grandTotalForRow = n.getNodeValue();
            } else if ("displayGrandTotalFirst".equals(n.getNodeName())) {
                displayGrandTotalFirst = n.getNodeValue();
            } else if ("displayGrandTotalFirstForRow".equals(n.getNodeName())) {
                displayGrandTotalFirstForRow = n.getNodeValue();
            } else if ("displayGrandTotalFirstForColumn".equals(n.getNodeName())) {
                displayGrandTotalFirstForColumn = n.getNodeValue();
            } else if ("aggregateColumns".equals(n.getNodeName())) {
                aggregateColumnsStr = n.getNodeValue();
            }
        }

        IPivotDataModel pivotDataModel = table.getAggregateTableModel().getPivotDataModel();
        if (aggregateColumnsStr != null) {
            // When save writes the aggregate columns, it puts "name" as the first token, so the
            // rest are field names. Without that token, the value is read as a list of field
            // indices.
            if (aggregateColumnsStr.contains("name")) {
                // field name
                PivotField[] fields = pivotDataModel.getFields();
                // For example, "name, Region, Year" splits into ["name", "Region", "Year"]. The
                // loop starts at 1 to skip the marker. A name that matches no current field is
                // silently dropped.
                String[] columnNames = aggregateColumnsStr.split(", ");
                for (int j = 1; j < columnNames.length; j++) {
                    int i;
                    for (i = 0; i < fields.length; i++) {
                        PivotField field = fields[i];
                        if (columnNames[j].equals(field.getName())) {
                            break;
                        }
                    }
                    // If the inner loop ran to the end, no field has that name and nothing is
                    // added.
                    if (i < fields.length) {
                        aggregateColumns.add(i);
                    }
                }
            } else {
                // field index
                int[] columnIndices = PersistenceUtils.stringToIntArray(aggregateColumnsStr);
                // Indices from the older format are used as-is, without checking them against the
                // current field count.
                for (int columnIndex : columnIndices) {
                    aggregateColumns.add(columnIndex);
                }
            }
        }
        if (pivotDataModel != null) {
            // A missing grandTotal attribute turns the row grand total off. The three display
            // flags below are left unchanged when their attribute is absent.
            pivotDataModel.setShowGrandTotalForRow("1".equals(grandTotalForRow));
            // save never writes displayGrandTotalFirst. This setting is applied only when a file
            // contains it.
            if (displayGrandTotalFirst != null) {
                pivotDataModel.setDisplayGrandTotalFirst("1".equals(displayGrandTotalFirst));
            }
            if (displayGrandTotalFirstForRow != null) {
                pivotDataModel.setDisplayGrandTotalFirstForRow("1".equals(displayGrandTotalFirstForRow));
            }
            if (displayGrandTotalFirstForColumn != null) {
                pivotDataModel.setDisplayGrandTotalFirstForColumn("1".equals(displayGrandTotalFirstForColumn));
            }
        }
        if (callback != null) {
            callback.load(document, childNode, table);
        }
    }

    private static void readColumn(AggregateTable table, Document document, Element columnElement, Map<String, Integer> map, String[] resizingColumns, PersistenceUtilsCallback.Load callback) {
        NamedNodeMap namedNodeMap = columnElement.getAttributes();
        String name = null;
        String title = null;
        String columnIndex = null;
        String summaryType = null;
        String grandTotalSummaryType = null;
        String width = null;
        String minWidth = null;
        String maxWidth = null;
        String preferredWidth = null;
        String customSubtotal = null;
        String subtotalType = null;
        for (int j = 0; j < namedNodeMap.getLength(); j++) {
            Node n = namedNodeMap.item(j);
            if ("name".equals(n.getNodeName())) {
                name = n.getNodeValue();
            }
            if ("title".equals(n.getNodeName())) {
                title = n.getNodeValue();
            } else if ("columnIndex".equals(n.getNodeName())) {
                columnIndex = n.getNodeValue();
            } else if ("summaryType".equals(n.getNodeName())) {
                summaryType = n.getNodeValue();
            } else if ("grandTotalSummaryType".equals(n.getNodeName())) {
                grandTotalSummaryType = n.getNodeValue();
            } else if ("width".equals(n.getNodeName())) {
                width = n.getNodeValue();
            } else if ("minWidth".equals(n.getNodeName())) {
                minWidth = n.getNodeValue();
            } else if ("maxWidth".equals(n.getNodeName())) {
                maxWidth = n.getNodeValue();
            } else if ("preferredWidth".equals(n.getNodeName())) {
                preferredWidth = n.getNodeValue();
            } else if ("customSubtotal".equals(n.getNodeName())) {
                customSubtotal = n.getNodeValue();
            } else if ("subtotalType".equals(n.getNodeName())) {
                subtotalType = n.getNodeValue();
            }
        }

        // A column element without a name, or with a name that matches no current field, is
        // skipped. The callback is not invoked for it.
        if (name == null) {
            return;
        }
        PivotField[] fields = table.getAggregateTableModel().getPivotDataModel().getFields();
        int i = 0;
        while (i < fields.length) {
            if (name.equals(fields[i].getName())) {
                break;
            }
            i++;
        }
        if (i >= fields.length) {
            return;
        }
        PivotField field = fields[i];
        // This converts the pivot field index into the table's outer model index, which is written
        // into the width string.
        int modelIndex = AggregateTableUtils.getOuterModelIndex(table, i);
        if (field != null) {
            // The title is replaced even when the attribute is absent, in which case it is set to
            // null.
            field.setTitle(title);
            if (columnIndex != null) {
                // Only columns with a columnIndex enter the order map. Integer.parseInt throws
                // NumberFormatException for a value that is not a number, here and in the parses
                // below.
                map.put(name, Integer.parseInt(columnIndex));
            }
            if (summaryType != null) {
                field.setSummaryType(Integer.parseInt(summaryType));
            }
            if (grandTotalSummaryType != null) {
                field.setGrandTotalSummaryType(Integer.parseInt(grandTotalSummaryType));
            }
            if (customSubtotal != null) {
                field.setCustomSubtotals(PersistenceUtils.stringToIntArray(customSubtotal));
            }
            if (subtotalType != null) {
                field.setSubtotalType(Integer.parseInt(subtotalType));
            }
            // Each restored column appends six tab-terminated fields: name, outer model index,
            // maxWidth, minWidth, preferredWidth and width. A width attribute that is missing from
            // the file is appended as the text "null".
            resizingColumns[0] += name + '\t' + modelIndex + '\t' + maxWidth + '\t' + minWidth + '\t' + preferredWidth + '\t' + width + '\t';
        }
        if (callback == null) {
            return;
        }
        callback.load(document, columnElement, field);
    }

    /**
     * Gets the version of the saved layout. The input is from a file.
     * 
     * @param fileName
     *            the name of the file
     * @return the version
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws IOException
     */
    public static String getVersion(String fileName) throws ParserConfigurationException, SAXException, IOException {
        return getVersion(PersistenceUtils.getDocument(fileName));
    }

    /**
     * Gets the version of the saved layout. The input is from a stream.
     * 
     * @param in
     *            the input stream
     * @return the version
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws IOException
     */
    public static String getVersion(InputStream in) throws ParserConfigurationException, SAXException, IOException {
        return getVersion(PersistenceUtils.getDocument(in));
    }

    /**
     * Gets the version of the saved layout. The input is from a XML document which contains layout information.
     * 
     * @param document
     *            the XML Document object
     * @return the version
     */
    public static String getVersion(Document document) {
        return PersistenceUtils.getVersion(document);
    }

    /**
     * Checks if the new layout is valid or not. The input is from a file.
     * 
     * @param table
     *            the table instance to check against
     * @param fileName
     *            the file name.
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws IOException
     * @throws IllegalArgumentException
     *             if the layout is invalid
     */
    public static void isLayoutValid(AggregateTable table, String fileName) throws ParserConfigurationException, SAXException, IOException, IllegalArgumentException {
        isLayoutValid(table, PersistenceUtils.getDocument(fileName));
    }

    /**
     * Checks if the new layout is valid or not. The input is from a stream.
     * 
     * @param table
     *            the table instance to check against
     * @param in
     *            the input stream.
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws IOException
     * @throws IllegalArgumentException
     *             if the layout is invalid
     */
    public static void isLayoutValid(AggregateTable table, InputStream in) throws ParserConfigurationException, SAXException, IOException, IllegalArgumentException {
        isLayoutValid(table, PersistenceUtils.getDocument(in));
    }

    /**
     * Checks if the new layout is valid or not. The input is from a XML document which contains layout information.
     * 
     * @param table
     *            the table instance to check against
     * @param document
     *            the XML Document object
     * @throws IllegalArgumentException
     *             if the layout is invalid
     */
    public static void isLayoutValid(AggregateTable table, Document document) throws IllegalArgumentException {
        NodeList componentNodeList = document.getElementsByTagName("component");
        Node componentNode = componentNodeList.item(0);
        if (componentNode == null) {
            throw new IllegalArgumentException(PivotResources.getResourceBundle(table.getLocale()).getString("PivotTablePane.invalidLayoutFile"));
        }
        NamedNodeMap namedNodeMap = componentNode.getAttributes();
        String version = null;
        for (int j = 0; j < namedNodeMap.getLength(); j++) {
            Node attribute = namedNodeMap.item(j);
            if ("version".equals(attribute.getNodeName())) {
                version = attribute.getNodeValue();
                break;
            }
        }
        // isLayoutValid rejects a layout without a version, but load accepts one.
        if (version == null) {
            throw new IllegalArgumentException("There is no version information in the layout.");
        }

        NodeList columnNodeList = ((Element) componentNode).getElementsByTagName("column");
        for (int i = 0; i < columnNodeList.getLength(); i++) {
            Node childNode = columnNodeList.item(i);
            if ("column".equals(childNode.getNodeName())) {
                NamedNodeMap attributes = childNode.getAttributes();
                String name = null;
                for (int p = 0; p < attributes.getLength(); p++) {
                    Node n = attributes.item(p);
                    if ("name".equals(n.getNodeName())) {
                        name = n.getNodeValue();
                    }
                }

                PivotField field = table.getAggregateTableModel().getPivotDataModel().getField(name);
                // A column name that the pivot data model no longer has makes the whole layout
                // invalid.
                if (field == null) {
                    throw new IllegalArgumentException("The layout has a field \"" + name + "\" which is no longer in the AggregateTable.");
                }
            }
        }
    }
}
