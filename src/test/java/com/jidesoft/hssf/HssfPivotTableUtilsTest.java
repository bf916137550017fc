/*
 * Tests the spreadsheet-package exporters on the sales pivot: a deprecated CSV export, an .xls
 * export with an HssfTableFormat followed by an appended sheet, and an Excel 2007 export followed
 * by a streamed appended sheet. Workbooks are reopened with POI's WorkbookFactory and read through
 * text(), which gives a cell's string form. The format is passed per call, while the output format
 * and streaming are set as client properties on the pane.
 */
package com.jidesoft.hssf;

import com.jidesoft.pivot.PivotTablePane;
import com.jidesoft.pivot.SalesPivot;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import javax.swing.JTable;

import static org.junit.jupiter.api.Assertions.*;

class HssfPivotTableUtilsTest {
    /**
     * POI's getRow returns null for a missing row, so this helper only suits cells the export
     * writes.
     */
    private static String text(Sheet sheet, int row, int column) {
        return sheet.getRow(row).getCell(column).toString();
    }

    @SuppressWarnings("deprecation")
    @Test
    void deprecatedCsvExportUsesCellValueConverter() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // This CsvPivotTableUtils is the one in this package. The converter prefixes "$" to
        // numbers, including subtotal and grand total cells.
        CsvPivotTableUtils.export(SalesPivot.create(), out, new HssfTableUtils.DefaultCellValueConverter() {
            public Object convert(JTable table, Object value, int row, int column) {
                return value instanceof Number ? "$" + value : value;
            }
        }, ';');
        // Unlike the default grid export, the second line leaves the row field name cells empty
        // (";;Q1").
        assertEquals(String.join("\r\n", "Sales;;Quarter;", ";;Q1;Q2;Grand Total;",
                "East;Gadget;$20;;$20;", ";Widget;$10;$30;$40;", "East Total;;$30;$30;$60;",
                "West;Gadget;;$40;$40;", ";Widget;$5;;$5;", "West Total;;$5;$40;$45;", "Grand Total;;$35;$70;$105;", ""), out.toString());
    }

    @Test
    void xlsWithFormatThenAppendedSheet(@TempDir Path dir) throws Exception {
        PivotTablePane pane = SalesPivot.create();
        HssfTableFormat format = new HssfTableFormat();
        // Offsets all output by one row and one column. Title "Sales" lands at (1,1) here, while
        // the unformatted "Again" sheet has "Region" at (1,0).
        format.setStartRow(1);
        format.setStartColumn(1);
        format.setFreezePanes(true);
        format.setPrintLandscape(true);
        format.setPrintFitToPage(true);
        format.setIncludePageNumbers(true);
        format.setHeader("Sales report");
        format.setGroupExpandable(true);
        String file = dir.resolve("pivot.xls").toString();
        // With append false a new file is written. The second call, with append true, adds the
        // sheet "Again" without any format.
        assertTrue(HssfPivotTableUtils.export(pane, file, "Pivot", false, format));
        assertTrue(HssfPivotTableUtils.export(pane, file, "Again", true));
        try (Workbook workbook = WorkbookFactory.create(new File(file))) {
            assertEquals(2, workbook.getNumberOfSheets());
            Sheet sheet = workbook.getSheet("Pivot");
            assertEquals("Sales", text(sheet, 1, 1));
            assertEquals("Quarter", text(sheet, 1, 3));
            assertEquals("Region", text(sheet, 2, 1));
            assertEquals("Q2", text(sheet, 2, 4));
            assertEquals("Grand Total", text(sheet, 2, 5));
            assertEquals("East", text(sheet, 3, 1));
            assertEquals("Gadget", text(sheet, 3, 2));
            // Data is stored as numeric cells. East/Gadget/Q1 is 20 at row 3, column 3, one cell
            // below and right of its unshifted place.
            assertEquals(20.0, sheet.getRow(3).getCell(3).getNumericCellValue());
            assertEquals("East Total", text(sheet, 5, 1));
            assertEquals("Grand Total", text(sheet, 9, 1));
            assertEquals(105.0, sheet.getRow(9).getCell(5).getNumericCellValue());
            // Both splits are 3: one offset row plus two title/header rows, and one offset column
            // plus two row header columns.
            assertEquals(3, sheet.getPaneInformation().getVerticalSplitPosition());
            assertEquals(3, sheet.getPaneInformation().getHorizontalSplitPosition());
            assertTrue(sheet.getPrintSetup().getLandscape());
            // Fit-to-page gives a fit width of one page.
            assertEquals(1, sheet.getPrintSetup().getFitWidth());
            assertTrue(sheet.getFooter().getRight().startsWith("Page "));
            assertEquals("Sales report", sheet.getHeader().getCenter());
            // grand total grouping holds every row but the last; East's rows below its own first row are nested
            assertEquals(1, sheet.getRow(3).getOutlineLevel());
            assertEquals(2, sheet.getRow(4).getOutlineLevel());
            assertEquals(0, sheet.getRow(9).getOutlineLevel());
            assertEquals("Region", text(workbook.getSheet("Again"), 1, 0));
        }
    }

    @Test
    void excel2007ThenStreamedSheetAppended(@TempDir Path dir) throws Exception {
        PivotTablePane pane = SalesPivot.create();
        // The value "2007" of this property produces a workbook that reopens as an XSSFWorkbook.
        pane.putClientProperty("ExcelOutputFormat:", "2007");
        String file = dir.resolve("pivot.xlsx").toString();
        assertTrue(HssfPivotTableUtils.export(pane, new FileOutputStream(file), "Pivot"));
        pane.putClientProperty("UseSXSSFWorkbook", Boolean.TRUE);
        // Switches the appended export to the streaming workbook with a flush count of 1. The
        // assertions below check that this yields the same cells and print area as the plain path.
        pane.putClientProperty("FlushRows", 1);
        assertTrue(HssfPivotTableUtils.export(pane, file, "Streamed", true));
        try (Workbook workbook = WorkbookFactory.create(new File(file))) {
            assertInstanceOf(XSSFWorkbook.class, workbook);
            // Without a format, output starts at (0,0). Row 3 is East/Widget and column 4 its
            // grand total, 10 + 30 = 40.
            assertEquals(40.0, workbook.getSheet("Pivot").getRow(3).getCell(4).getNumericCellValue());
            Sheet sheet = workbook.getSheet("Streamed");
            assertEquals("West Total", text(sheet, 7, 0));
            assertEquals(105.0, sheet.getRow(8).getCell(4).getNumericCellValue());
            // the same titles and print area as without streaming
            assertEquals("Region", text(sheet, 1, 0));
            // The two print areas differ only in the sheet name.
            assertEquals(workbook.getPrintArea(0).replace("Pivot", "Streamed"), workbook.getPrintArea(1));
        }
    }
}
