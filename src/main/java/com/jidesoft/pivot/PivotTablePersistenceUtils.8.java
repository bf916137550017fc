package com.jidesoft.pivot;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A utils class to store and load pivot table states as XML documents.
 */
public class PivotTablePersistenceUtils {

    /**
     * Check if the layout XML document is valid for the pivot table.
     *
     * @param table    the pivot table.
     * @param document the layout document.
     * @throws java.lang.IllegalArgumentException if the layout is invalid.
     */
    public static void isLayoutValid(PivotTablePane table, Document document) throws IllegalArgumentException {
        // Only the first "component" element anywhere in the document is checked; any later ones
        // are ignored.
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
        // Only the presence of a version attribute is required; its value is not compared here.
        if (version == null) {
            throw new IllegalArgumentException("There is no version information in the layout.");
        }

        NodeList childNodes = componentNode.getChildNodes();
        // Only direct children named "field" are validated; whitespace text nodes and other
        // elements are skipped, and nested fields are never visited.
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
                // A field element without a name attribute leaves name null, and that null is
                // passed to getField unchanged.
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
    private static Exception passThrough(Exception e) {
        return e;
    }

    private static String dataFieldIndex;
    private static List<String> attributeNames;
}
