package com.jidesoft.pivot;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class PivotTablePersistenceUtils
{
    private static List<String> attributeNames;
    private static String dataFieldIndex;

    // Reads the tab-separated collapsed header nodes from the element's attributes and
    // collapses them in the row or column header model.
    private static void loadCollapsedNodes(PivotTablePane pivotTable, Element e, boolean row)
    {
        String nodes = null;
        for (int i = 0; i < e.getAttributes().getLength(); i++) {
            Node currentNode = e.getAttributes().item(i);
            // The row flag picks which attribute name to look for, and the first match wins.
            if (row ? "rowHeaderCollapsedNodes".equals(currentNode.getNodeName()) : "columnHeaderCollapsedNodes".equals(currentNode.getNodeName())) {
                nodes = currentNode.getNodeValue();
                break;
            }
        }
        // Without the attribute, the header model's expansion state is left unchanged.
        if (nodes == null) {
            return;
        }
        String[] splittedNodes = nodes.split("\t");
        Map map = new HashMap();
        for (String i : splittedNodes) {
            // Each listed node maps to false, marking it collapsed; duplicate names collapse to
            // one key.
            map.put(i, Boolean.valueOf(false));
        }
        if (row)
            pivotTable.getPivotDataModel().getRowHeaderTableModel().setExpansionState(map);
        else
            pivotTable.getPivotDataModel().getColumnHeaderTableModel().setExpansionState(map);
    }
}
