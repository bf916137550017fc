/*
 * Builds a small sales table and shows it in one window as a pivot tab and an aggregate tab. main
 * defers show to the Swing event thread, and show builds the table once with createSalesTable and
 * hands it to both views. The aggregate pane's two header tables share one popup customizer, so
 * right-clicking either header opens the column menu.
 */
import com.jidesoft.pivot.AggregateTable;
import com.jidesoft.pivot.AggregateTablePane;
import com.jidesoft.pivot.AggregateTablePopupMenuCustomizer;
import com.jidesoft.pivot.PivotConstants;
import com.jidesoft.pivot.PivotDataModel;
import com.jidesoft.pivot.PivotTablePane;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * The library's example: a pivot pane over a small sales table, with Region in the rows, Quarter
 * in the columns, Sales as data and Product as a filter field, and an aggregate table pane over
 * the same table, aggregated by Region and Product.
 */
public class PivotExample {
    public static void main(String[] args) {
        SwingUtilities.invokeLater(PivotExample::show);
    }

    static DefaultTableModel createSalesTable() {
        String[] columns = {"Region", "Product", "Quarter", "Sales", "Units"};
        DefaultTableModel model = new DefaultTableModel(columns, 0) {
            @Override
            public Class<?> getColumnClass(int column) {
                // Sales and Units report Integer, so aggregate() puts them in the data area; the
                // text columns are only aggregated when chosen.
                return column >= 3 ? Integer.class : String.class;
            }
        };
        String[] regions = {"East", "West", "North"};
        String[] products = {"Apples", "Pears", "Plums"};
        String[] quarters = {"Q1", "Q2", "Q3", "Q4"};
        int n = 0;
        for (String region : regions) {
            for (String product : products) {
                for (String quarter : quarters) {
                    // Trace: n=0 gives 10 units and 30 sales, n=1 gives 47 units and 188 sales,
                    // n=2 gives 34 units and 170 sales. Units stay within 10..59 over all 36 rows.
                    int units = 10 + (n * 37) % 50;
                    model.addRow(new Object[]{region, product, quarter, units * (3 + n % 4), units});
                    n++;
                }
            }
        }
        return model;
    }

    static void show() {
        DefaultTableModel sales = createSalesTable();
        PivotDataModel pivotDataModel = new PivotDataModel(sales);
        pivotDataModel.getField("Region").setAreaType(PivotConstants.AREA_ROW);
        pivotDataModel.getField("Quarter").setAreaType(PivotConstants.AREA_COLUMN);
        pivotDataModel.getField("Sales").setAreaType(PivotConstants.AREA_DATA);
        pivotDataModel.getField("Product").setAreaType(PivotConstants.AREA_FILTER);

        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab("Pivot", new PivotTablePane(pivotDataModel));

        // the same table aggregated by Region and Product; right-click a column header for its menu
        AggregateTable aggregateTable = new AggregateTable(sales);
        // Indices 0 and 1 are Region and Product. setAggregatedColumns only stores them; the
        // aggregate() call on the next line applies them.
        aggregateTable.getAggregateTableModel().setAggregatedColumns(new int[]{0, 1});
        aggregateTable.aggregate();
        AggregateTablePane aggregatePane = new AggregateTablePane(aggregateTable);
        AggregateTablePopupMenuCustomizer customizer = new AggregateTablePopupMenuCustomizer();
        // Aggregated columns sit in the row-header table, so its header needs the listener too.
        aggregatePane.getMainTable().getTableHeader().addMouseListener(customizer);
        aggregatePane.getRowHeaderTable().getTableHeader().addMouseListener(customizer);
        tabs.addTab("Aggregate", aggregatePane);

        JFrame frame = new JFrame("Pivot Example");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.getContentPane().add(tabs);
        // Packed first so that centering uses the final frame size.
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }
}
