/*
 * Checks CSV export of the sales pivot from SalesPivot.create(). One call uses the defaults and
 * compares the whole output. The same pane is then exported with a config that sets the separator,
 * charset and cell converter, with an unknown charset, and to a file with a tab separator.
 */
package com.jidesoft.grid;

import com.jidesoft.pivot.PivotTablePane;
import com.jidesoft.pivot.SalesPivot;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class CsvPivotTableUtilsTest {
    @Test
    void exportsTitlesHeadersRowsAndData(@TempDir Path dir) throws Exception {
        PivotTablePane pane = SalesPivot.create();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(CsvPivotTableUtils.export(pane, out));
        assertEquals(String.join("\r\n", "Sales,,Quarter,", "Region,Product,Q1,Q2,Grand Total,",
                "East,Gadget,20,,20,", ",Widget,10,30,40,", "East Total,,30,30,60,",
                "West,Gadget,,40,40,", ",Widget,5,,5,", "West Total,,5,40,45,", "Grand Total,,35,70,105,", ""), out.toString());

        // a zero-width column is left out; the converter reaches the data cells; separator and charset as given
        pane.getDataTable().getColumnModel().getColumn(1).setMinWidth(0);
        // Data column 1 is Q2. Its minimum width is lowered first because TableColumn.setWidth
        // clamps to the minimum, and only a true zero width drops the column.
        pane.getDataTable().getColumnModel().getColumn(1).setWidth(0);
        CsvPivotTableUtils.CsvPivotTableExportConfig config = new CsvPivotTableUtils.CsvPivotTableExportConfig();
        config.setSeparator(';');
        config.setCharsetName("UTF-16");
        config.setCellValueConverter((ValueConverter<Object, Object>) (table, value, row, column) -> value instanceof Number ? "$" + value : value);
        out.reset();
        CsvPivotTableUtils.export(pane, out, config);
        // The output is decoded with the charset set in the config. Index 1 is the column header
        // line.
        String[] lines = out.toString(StandardCharsets.UTF_16).split("\r\n");
        assertEquals("Region;Product;Q1;Grand Total;", lines[1]);
        assertEquals("East;Gadget;$20;$20;", lines[2]);
        // an unknown charset fails the export
        config.setCharsetName("no-such-charset");
        assertThrows(IOException.class, () -> CsvPivotTableUtils.export(pane, out, config));

        Path file = dir.resolve("pivot.csv");
        // This overload takes a null converter and a tab. The file is read in the platform default
        // charset, and the zero-width Q2 column from above is still left out, so only four cells
        // remain.
        CsvPivotTableUtils.export(pane, file.toString(), null, '\t');
        assertEquals("East\tGadget\t20\t20\t", Files.readAllLines(file, Charset.defaultCharset()).get(2));
    }
}
