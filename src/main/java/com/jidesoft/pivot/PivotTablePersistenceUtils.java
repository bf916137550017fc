package com.jidesoft.pivot;

import com.jidesoft.converter.ObjectConverterManager;
import com.jidesoft.grid.QuickFilterField;
import com.jidesoft.swing.PersistenceUtils;
import com.jidesoft.utils.Lm;
import com.jidesoft.utils.PersistenceUtilsCallback;
import com.jidesoft.utils.ProductVerifier;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

// Persists the settings of a PivotTablePane as an XML document.
public class PivotTablePersistenceUtils {
    private static PivotField pivotField;
    private static String firstString;
    private static String secondString;
    private static String thirdString;
    private static String fourthString;
    private static String fifthString;
    private static List<Object> objectList;
    private static List<String> firstStringList;
    private static List<String> secondStringList;

    static {
        // Verify the license manager class and the product license before use.
        try {
            // Exits the JVM unless Lm declares exactly 29 or 31 methods, printing the count it
            // found.
            if (Lm.class.getDeclaredMethods().length != 29 && Lm.class.getDeclaredMethods().length != 31) {
                System.err.println("The Lm class is invalid, exiting ... "
                        + Lm.class.getDeclaredMethods().length);
                System.exit(-1);
            }
        } catch (Exception e) {
            // Any exception while reflecting on Lm also ends the process.
            System.exit(-1);
        }
        // An unlicensed product only shows a message; class loading still carries on.
        if (!ProductVerifier.isProductLicensed(32)) {
            Lm.showInvalidProductMessage(PivotTablePersistenceUtils.class.getName(), 32);
        }
        firstString = null;
        secondString = null;
        thirdString = null;
        fourthString = null;
        fifthString = null;
        objectList = null;
        firstStringList = null;
        secondStringList = null;
    }

    /**
     * Saves to a file with no callback and the default XML encoding.
     */
    public static void save(PivotTablePane pivotTablePane, String str) throws ParserConfigurationException, IOException {
        save(pivotTablePane, str, null);
    }

    public static void save(PivotTablePane pivotTablePane, OutputStream outputStream) throws ParserConfigurationException, IOException {
        save(pivotTablePane, outputStream, null);
    }

    /**
     * Builds the document in memory without writing it anywhere.
     */
    public static Document save(PivotTablePane pivotTablePane) throws ParserConfigurationException {
        return save(pivotTablePane, (PersistenceUtilsCallback.Save) null);
    }

    public static void save(PivotTablePane pivotTablePane, String str, PersistenceUtilsCallback.Save save) throws ParserConfigurationException, IOException {
        save(pivotTablePane, str, save, PersistenceUtils.getDefaultXmlEncoding());
    }

    public static void save(PivotTablePane pivotTablePane, String str, PersistenceUtilsCallback.Save save, String str2) throws ParserConfigurationException, IOException {
        PersistenceUtils.saveXMLDocumentToFile(save(pivotTablePane, save), str, str2);
    }

    public static void save(PivotTablePane pivotTablePane, OutputStream outputStream, PersistenceUtilsCallback.Save save) throws ParserConfigurationException, IOException {
        save(pivotTablePane, outputStream, save, PersistenceUtils.getDefaultXmlEncoding());
    }

    public static void save(PivotTablePane pivotTablePane, OutputStream outputStream, PersistenceUtilsCallback.Save save, String str) throws ParserConfigurationException, IOException {
        PersistenceUtils.saveXMLDocumentToStream(save(pivotTablePane, save), outputStream, str);
    }

    public static Document save(PivotTablePane pivotTablePane, PersistenceUtilsCallback.Save save) throws ParserConfigurationException {
        // The document gets a root "component" element with a single "pivotTable" child that holds
        // all the settings.
        Document newDocument = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element createElement = newDocument.createElement("component");
        // The "version" attribute is left out when the pane has no version.
        if (pivotTablePane.getVersion() != null) {
            createElement.setAttribute("version", pivotTablePane.getVersion());
        }
        newDocument.appendChild(createElement);
        Element createElement2 = newDocument.createElement("pivotTable");
        createElement.appendChild(createElement2);
        writePivotTableElement(pivotTablePane, newDocument, createElement2, save);
        return newDocument;
    }

    public static void writePivotTableElement(PivotTablePane pivotTablePane, Document document, Element element, PersistenceUtilsCallback.Save save) {
        // Boolean settings are stored as "1" or "0", so a reader must compare against those
        // strings.
        element.setAttribute("grandTotalForColumn", pivotTablePane.getPivotDataModel().isShowGrandTotalForColumn() ? "1" : "0");
        element.setAttribute("grandTotalForRow", pivotTablePane.getPivotDataModel().isShowGrandTotalForRow() ? "1" : "0");
        element.setAttribute("displayGrandTotalFirstForRow", pivotTablePane.getPivotDataModel().isDisplayGrandTotalFirstForRow() ? "1" : "0");
        element.setAttribute("displayGrandTotalFirstForColumn", pivotTablePane.getPivotDataModel().isDisplayGrandTotalFirstForColumn() ? "1" : "0");
        element.setAttribute("showDataFieldsInDataArea", pivotTablePane.getPivotDataModel().isAlwaysRowDataFields() ? "1" : "0");
        element.setAttribute("layoutDataFieldFirst", pivotTablePane.getPivotDataModel().isLayoutDataFieldsFirst() ? "1" : "0");
        element.setAttribute("showFilterButtonOnMouseOver", pivotTablePane.isShowFilterButtonsOnMouseOver() ? "1" : "0");
        element.setAttribute("showFieldList", pivotTablePane.isFieldChooserVisible() ? "1" : "0");
        element.setAttribute("fieldChooserFilterFieldVisible", pivotTablePane.isFieldChooserFilterFieldVisible() ? "1" : "0");
        // Collapsed nodes are written twice, once with true and once with false.
        saveCollapsedNodes(pivotTablePane, element, true);
        saveCollapsedNodes(pivotTablePane, element, false);
        PivotField[] hiddenRowFields = pivotTablePane.getHiddenRowFields();
        // The attribute is written only when there is at least one hidden row field. Names are
        // joined with tabs and the trailing tab is cut, so "Region" and "Product" give
        // "Region\tProduct".
        if (hiddenRowFields.length > 0) {
            String str = "";
            for (PivotField pivotField : hiddenRowFields) {
                str = str + pivotField.getName() + "\t";
            }
            if (str.length() > 0) {
                str = str.substring(0, str.length() - 1);
            }
            element.setAttribute("hiddenColumns", str);
        }
        if (pivotTablePane.getFieldChooserFilterField() != null) {
            // Six tab-separated parts, in a fixed order: the search text, then the case-sensitive,
            // from-start, from-end, regex and wildcard flags. The text is empty when the filter is
            // not a FieldFilter. For example, "sal\t0\t1\t0\t0\t0".
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append(pivotTablePane.getFieldChooserFilterField().getFilter() instanceof QuickFilterField.FieldFilter ? ((QuickFilterField.FieldFilter) pivotTablePane.getFieldChooserFilterField().getFilter()).getSearchingText() : "");
            stringBuffer.append("\t").append(pivotTablePane.getFieldChooserFilterField().isCaseSensitive() ? "1" : "0");
            stringBuffer.append("\t").append(pivotTablePane.getFieldChooserFilterField().isFromStart() ? "1" : "0");
            stringBuffer.append("\t").append(pivotTablePane.getFieldChooserFilterField().isFromEnd() ? "1" : "0");
            stringBuffer.append("\t").append(pivotTablePane.getFieldChooserFilterField().isRegexEnabled() ? "1" : "0");
            stringBuffer.append("\t").append(pivotTablePane.getFieldChooserFilterField().isWildcardEnabled() ? "1" : "0");
            element.setAttribute("fieldChooserFilter", stringBuffer.toString());
        }
        // Each field gets its own "field" element in getFields() order. The element is attached
        // before saveField fills it.
        for (PivotField pivotField2 : pivotTablePane.getPivotDataModel().getFields()) {
            Element createElement = document.createElement("field");
            element.appendChild(createElement);
            saveField(document, pivotTablePane, pivotField2, createElement, save);
        }
        Object[][] hiddenColumns = pivotTablePane.getPivotDataModel().getHiddenColumns();
        if (hiddenColumns != null && hiddenColumns.length > 0) {
            for (Object[] objArr : hiddenColumns) {
                Element createElement2 = document.createElement("hiddenColumnInDataTable");
                element.appendChild(createElement2);
                saveHiddenItem(pivotTablePane, document, objArr, createElement2, save);
            }
        }
        // Hidden row and column values are written only for a PivotDataModel. Each entry is
        // encoded against the row or column fields on its own axis.
        if (pivotTablePane.getPivotDataModel() instanceof PivotDataModel) {
            Values[] hiddenRowValues = ((PivotDataModel) pivotTablePane.getPivotDataModel()).getHiddenRowValues();
            if (hiddenRowValues != null && hiddenRowValues.length > 0) {
                PivotField[] rowFields = pivotTablePane.getPivotDataModel().getRowFields();
                for (Values values : hiddenRowValues) {
                    String valueToString = valueToString(values, rowFields);
                    Element createElement3 = document.createElement("hiddenRowValues");
                    element.appendChild(createElement3);
                    createElement3.setAttribute("hiddenValue", valueToString);
                }
            }
            Values[] hiddenColumnValues = ((PivotDataModel) pivotTablePane.getPivotDataModel()).getHiddenColumnValues();
            if (hiddenColumnValues != null && hiddenColumnValues.length > 0) {
                PivotField[] columnFields = pivotTablePane.getPivotDataModel().getColumnFields();
                for (Values values2 : hiddenColumnValues) {
                    String valueToString2 = valueToString(values2, columnFields);
                    Element createElement4 = document.createElement("hiddenColumnValues");
                    element.appendChild(createElement4);
                    createElement4.setAttribute("hiddenValue", valueToString2);
                }
            }
        }
        // The callback runs last, so it sees every element written above and can add its own.
        if (save != null) {
            save.save(document, element, pivotTablePane);
        }
    }

    /**
     * Encodes a Values as its type name, then the type-specific summary or running type if there
     * is one, then each value converted with the matching field's type and converter context, all
     * separated by tabs. For example, DefaultValues holding "East" and "Q1" gives
     * "DefaultValues\tEast\tQ1".
     */
    private static String valueToString(Values values, PivotField[] pivotFieldArr) {
        // Types not handled below fall back to their own toString().
        String simpleName = values.toString();
        if (values instanceof GrandTotalValues) {
            // A grand total is written as a bare name and carries no values.
            return "GrandTotalValues";
        }
        if (values instanceof SummaryValues) {
            simpleName = "SummaryValues\t" + ((SummaryValues) values).getSummaryType() + "\t";
            int count = values.getCount();
            // The loop stops at the shorter of the value count and the field count. The separator
            // is dropped only after index count-1, so with fewer fields than values the string
            // ends in a tab. With zero values only the prefix and its trailing tab remain.
            for (int i = 0; i < count && i < pivotFieldArr.length; i++) {
                Object value = values.getValueAt(i).getValue();
                simpleName = (simpleName + ObjectConverterManager.toString(value, pivotFieldArr[i].getType(), pivotFieldArr[i].getConverterContext())) + (i == count - 1 ? "" : "\t");
            }
        } else if (values instanceof RunningSummaryValues) {
            simpleName = "RunningSummaryValues\t" + ((RunningSummaryValues) values).getRunningType() + "\t";
            int count2 = values.getCount();
            for (int i2 = 0; i2 < count2 && i2 < pivotFieldArr.length; i2++) {
                Object value2 = values.getValueAt(i2).getValue();
                simpleName = (simpleName + ObjectConverterManager.toString(value2, pivotFieldArr[i2].getType(), pivotFieldArr[i2].getConverterContext())) + (i2 == count2 - 1 ? "" : "\t");
            }
        } else if (values instanceof DefaultValues) {
            simpleName = "DefaultValues\t";
            int count3 = values.getCount();
            for (int i3 = 0; i3 < count3 && i3 < pivotFieldArr.length; i3++) {
                Object value3 = values.getValueAt(i3).getValue();
                simpleName = (simpleName + ObjectConverterManager.toString(value3, pivotFieldArr[i3].getType(), pivotFieldArr[i3].getConverterContext())) + (i3 == count3 - 1 ? "" : "\t");
            }
        }
        return simpleName;
    }

}
