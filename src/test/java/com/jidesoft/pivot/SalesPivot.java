package com.jidesoft.pivot;

import javax.swing.table.DefaultTableModel;

/**
 * The export and persistence tests' pane: Region and Product in the rows, Quarter in the
 * columns, Sales as data.
 */
public class SalesPivot {
    public static PivotTablePane create() {
        PivotDataModel model = new PivotDataModel(new DefaultTableModel(new Object[][]{
                {"East", "Widget", "Q1", 10}, {"East", "Gadget", "Q1", 20}, {"East", "Widget", "Q2", 30},
                {"West", "Widget", "Q1", 5}, {"West", "Gadget", "Q2", 15}, {"West", "Gadget", "Q2", 25}},
                new Object[]{"Region", "Product", "Quarter", "Sales"}));
        model.getField("Region").setAreaType(PivotConstants.AREA_ROW);
        model.getField("Product").setAreaType(PivotConstants.AREA_ROW);
        model.getField("Product").setAreaIndex(1);
        model.getField("Quarter").setAreaType(PivotConstants.AREA_COLUMN);
        model.getField("Sales").setAreaType(PivotConstants.AREA_DATA);
        return new PivotTablePane(model);
    }
}
