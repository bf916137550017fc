package com.jidesoft.pivot;

import com.jidesoft.converter.ObjectConverterManager;
import com.jidesoft.swing.PersistenceUtils;
import com.jidesoft.utils.PersistenceUtilsCallback;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class PivotTablePersistenceUtils {

    private static String columnSortIndex;
    private static String dataFieldIndex;
    private static String lastDataFieldName;
    private static List<String> attributeNames;

    private static Values parseValues(String value, PivotField[] fields) {
        String[] values = value.split("\t");
        if (values.length == 0) {
            return null;
        }
        // The first tab-separated token names the kind of value; any unrecognized kind yields
        // null. An input of only tabs splits to no tokens, which also gives null.
        boolean grandTotalValues = values[0].equals("GrandTotalValues");
        if (grandTotalValues) {
            return new GrandTotalValues();
        }
        boolean summaryValues = values[0].equals("SummaryValues");
        if (summaryValues) {
            // Layout is "SummaryValues", summary type, then one token per field, so at least three
            // tokens are needed.
            if (values.length <= 2) {
                return null;
            }
            // A summary type that is not an integer falls back to 0 rather than failing the whole
            // entry.
            int summaryType = 0;
            try {
                summaryType = Integer.valueOf(values[1]);
            }
            catch (NumberFormatException e) {
                // ignore
            }
            // For "SummaryValues\t3\tA\tB" this is 2: A becomes a DefaultExpandableValue and B,
            // the last token, becomes SummaryValue(B, 3).
            int numOfValues = values.length - 2;
            List<Object> list = new ArrayList<Object>();
            // Tokens beyond the number of fields are dropped, and each token is converted with the
            // type and converter context of the field at the same position.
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
        // Running summary values are never restored from this form.
        if (runningSummaryValues) {
            return null;
        }
        boolean defaultValues = values[0].equals("DefaultValues");
        if (defaultValues) {
            // Layout is "DefaultValues" followed by one token per field; fewer than three tokens
            // in all gives null.
            if (values.length <= 2) {
                return null;
            }
            int numOfValues = values.length - 1;
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < numOfValues && i < fields.length; i++) {
                Object o = ObjectConverterManager.fromString(values[i + 1], fields[i].getType(), fields[i].getConverterContext());
                list.add(new DefaultExpandableValue(o));
            }
            return new DefaultValues(list);
        }
        return null;
    }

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

        // Attributes other than the four read above are ignored, and any that are absent stay
        // null.
        RunningSummary runningSummary = new RunningSummary();
        runningSummary.setRunningType(Integer.parseInt(runningSummaryType));
        // a running summary without a known base field cannot be restored
        if (table.getPivotDataModel().getField(baseOnField) == null) {
            return null;
        }
        runningSummary.setBaseOnField(table.getPivotDataModel().getField(baseOnField));
        // An unknown or absent range field falls back to the default range field.
        if (table.getPivotDataModel().getField(rangeInField) != null) {
            runningSummary.setRangeInField(table.getPivotDataModel().getField(rangeInField));
        }
        else {
            runningSummary.setRangeInField(RunningSummary.DefaultRangeField.INSTANCE);
        }
        RunningSummary.CompareToType compareToDirection = null;
        // The numeric forms "1" and "0" are checked before the converter, and any value neither
        // form nor the converter recognizes becomes FIRST.
        if ("1".equals(compareTo)) {
            compareToDirection = RunningSummary.CompareToType.SECOND;
        }
        else if ("0".equals(compareTo)) {
            compareToDirection = RunningSummary.CompareToType.FIRST;
        }
        if (compareToDirection == null) {
            Object compareToObject = ObjectConverterManager.fromString(compareTo, RunningSummary.CompareToType.class, CompareToConverter.CONTEXT);
            if (compareToObject instanceof RunningSummary.CompareToType) {
                compareToDirection = (RunningSummary.CompareToType) compareToObject;
            }
            else {
                compareToDirection = RunningSummary.CompareToType.FIRST;
            }
        }
        runningSummary.setCompareTo(compareToDirection);
        // The callback sees only summaries whose base field was found, and it can adjust the
        // object before it is returned.
        if (callback != null) {
            callback.load(doc, runningSummaryElement, runningSummary);
        }
        return runningSummary;
    }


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
        // Order is fixed: the hidden value string, the matching PivotField (null if the model has
        // no such field), and the width string as read.
        Object[] array = new Object[3];
        array[0] = value;
        array[1] = table.getPivotDataModel().getField(field);
        array[2] = width;
        // The callback receives this same array and may change its entries before it is returned.
        if (callback != null) {
            callback.load(doc, hiddenValueElement, array);
        }
        return array;
    }

    /**
     * Only the hiddenValue attribute is read; a missing attribute gives null.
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

    private static boolean parseBooleanFlag(String flag) {
        // Null and any text other than "true", in any letter case, count as false.
        return flag != null && flag.equalsIgnoreCase("true");
    }

    public static String getVersion(InputStream inputStream) throws ParserConfigurationException, SAXException, IOException {
        return getVersion(PersistenceUtils.getDocument(inputStream));
    }

    public static String getVersion(String fileName) throws ParserConfigurationException, SAXException, IOException {
        return getVersion(PersistenceUtils.getDocument(fileName));
    }

    public static String getVersion(Document doc) {
        return PersistenceUtils.getVersion(doc);
    }

    /**
     * Checks if the layout file can potentially be used for the PivotTablePane.
     *
     * @param pivot  the pivot table
     * @param inputStream the inputstream of the layout file that you saved.
     */
    public static void isLayoutValid(PivotTablePane pivot, InputStream inputStream) throws ParserConfigurationException, SAXException, IOException, IllegalArgumentException {
        Document doc = PersistenceUtils.getDocument(inputStream);
        isLayoutValid(pivot, doc);
    }

    public static void isLayoutValid(PivotTablePane pivot, String fileName) throws ParserConfigurationException, SAXException, IOException, IllegalArgumentException {
        Document doc = PersistenceUtils.getDocument(fileName);
        isLayoutValid(pivot, doc);
    }
}
