package com.jidesoft.pivot;

import com.jidesoft.utils.PersistenceUtilsCallback;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Persistence utilities for pivot tables.
 */
public class PivotTablePersistenceUtils {

    /**
     * These strings are the attribute and element names in the saved XML. Renaming one stops
     * existing documents from restoring that setting, even where a constant name differs from its
     * string.
     */
    private static final String XML_ATTR_GRANDTOTAL_FOR_ROW = "grandTotalForRow";
    private static final String XML_ATTR_GRANDTOTAL_FOR_COLUMN = "grandTotalForColumn";
    private static final String XML_ATTR_DISPLAY_GRANDTOTAL_FIRST = "displayGrandTotalFirst";
    private static final String XML_ATTR_DISPLAY_GRANDTOTAL_FIRST_FOR_ROW = "displayGrandTotalFirstForRow";
    private static final String XML_ATTR_DISPLAY_GRANDTOTAL_FIRST_FOR_COLUMN = "displayGrandTotalFirstForColumn";
    private static final String XML_ATTR_ALWAYS_ROW_DATA_FIELDS = "showDataFieldsInDataArea";
    private static final String XML_ATTR_LAYOUT_DATA_FIELD_FIRST = "layoutDataFieldFirst";
    private static final String XML_ATTR_SHOW_FIELDLIST = "showFieldList";
    private static final String XML_ATTR_SHOW_FILTER_BUTTON_ON_MOUSE_OVER = "showFilterButtonOnMouseOver";
    private static final String XML_ATTR_SHOW_FIELD_CHOOSER_FILTER = "fieldChooserFilter";
    private static final String XML_ATTR_FIELD_CHOOSER_FILTER_TEXT = "fieldChooserFilterFieldVisible";

    private static final String XML_ELEMENT_HIDDEN_COLUMN_IN_DATA_TABLE = "hiddenColumnInDataTable";

    private static final String XML_ELEMENT_HIDDEN_COLUMN_VALUES = "hiddenColumnValues";

    private static final String XML_ELEMENT_HIDDEN_ROW_VALUES = "hiddenRowValues";

    private static final String XML_ATTR_HIDDEN_COLUMN = "hiddenColumns";

    private static String storedText;
    private static String storedName;
    private static String storedValue;

    // entries read from the hiddenColumnInDataTable elements
    private static List<Object> hiddenColumns;
    // values read from the hiddenRowValues elements
    private static List<String> hiddenColumnValues;
    // values read from the hiddenColumnValues elements
    private static List<String> attributeNames;

    /**
     * Restores pane and data model settings from a saved pivot table element.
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
            // Most attributes are only collected here and applied after the loop, so their order
            // in the XML does not matter. The three pane visibility flags are set at once, as soon
            // as they are met.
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
                        // Only the exact value "1" means true; any other value means false.
                        pane.setShowFilterButtonsOnMouseOver(item.getNodeValue().equals("1"));
                    }
                    else if (XML_ATTR_SHOW_FIELDLIST.equals(item.getNodeName())) {
                        pane.setFieldChooserVisible(item.getNodeValue().equals("1"));
                    }
                    else if (XML_ATTR_FIELD_CHOOSER_FILTER_TEXT.equals(item.getNodeName())) {
                        pane.setFieldChooserFilterFieldVisible(item.getNodeValue().equals("1"));
                    }
                    else if (XML_ATTR_SHOW_FIELD_CHOOSER_FILTER.equals(item.getNodeName())) {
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

            // With no data model, none of the settings below are applied.
            IPivotDataModel model = pane.getPivotDataModel();
            try {
                if (model != null) {
                    // Grand totals are always set: a missing attribute gives false, because
                    // "1".equals(null) is false. The other model flags below keep their current
                    // value when their attribute is absent.
                    model.setShowGrandTotalForColumn("1".equals(grandTotalForColumn));
                    model.setShowGrandTotalForRow("1".equals(grandTotalForRow));
                    // The general displayGrandTotalFirst flag is applied before the per-row and
                    // per-column flags, so either specific attribute overrides it. For example,
                    // displayGrandTotalFirst="1" with displayGrandTotalFirstForRow="0" ends with
                    // column true and row false.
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

            // Fields are loaded after the model flags are set. Only element children named "field"
            // are passed on, and other nodes are skipped.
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
                if (fieldChooserFilter != null && pane.getFieldChooserFilterField() != null) {
                    // The text is split on tabs and applied only when it has at least six parts.
                    // Shorter text leaves the filter field unchanged, and parts past the sixth are
                    // ignored. For example, "abc\t1\t0\t0\t1\t0" sets the text "abc" with case
                    // sensitivity and regex on. A tab inside the searching text would shift every
                    // flag after it.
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
                // The hiddenColumns attribute holds tab-separated field names, and each is looked
                // up in the model and added as a hidden row field.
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
            // These static lists are replaced on every call, so after a call they hold only the
            // entries of the last element read, shared by all callers.
            hiddenColumns = new ArrayList<Object>();
            hiddenColumnValues = new ArrayList<String>();
            attributeNames = new ArrayList<String>();
            // The same child list is scanned a second time, and non-element nodes such as
            // whitespace text are skipped.
            for (int i = 0; i < hiddenColumnNodes.getLength(); i++) {
                try {
                    Node item = hiddenColumnNodes.item(i);
                    if (!(item instanceof Element)) {
                        continue;
                    }
                    if (XML_ELEMENT_HIDDEN_COLUMN_IN_DATA_TABLE.equals(item.getNodeName())) {
                        Object[] k = parseHiddenValueEntry(pane, doc, (Element) item, cb);
                        hiddenColumns.add(k);
                    }
                    else if (XML_ELEMENT_HIDDEN_ROW_VALUES.equals(item.getNodeName())) {
                        String nodeValue = parseHiddenValue(pane, doc, (Element) item, cb);
                        hiddenColumnValues.add(nodeValue);
                    }
                    else if (XML_ELEMENT_HIDDEN_COLUMN_VALUES.equals(item.getNodeName())) {
                        String nodeValue = parseHiddenValue(pane, doc, (Element) item, cb);
                        attributeNames.add(nodeValue);
                    }
                }
                catch (IllegalArgumentException e) {
                    throw passException(e);
                }
            }

            try {
                // With no callback, loading ends here. Otherwise the callback runs last, after
                // fields, filter and hidden values are restored.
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
}
