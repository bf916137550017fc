/*
 * Writes a pivot table pane into one Excel sheet as four blocks: field titles, the column header
 * table, the row header table and the data table, each placed relative to the start row and column
 * of the given format. The export overloads choose an HSSF, XSSF or streaming SXSSF workbook from
 * the pane's client properties, optionally reading an existing file to append to, then call
 * exportToWorkbook and write the workbook out. exportToWorkbook clones the caller's format into
 * one format per block with shifted start positions, and routes header cell values through
 * getCellValue so summary and total headers come out as text. After the cells it sets up printing,
 * the footer, the header, freeze panes and optional row grouping.
 */
package com.jidesoft.hssf;

import com.jidesoft.grid.Expandable;
import com.jidesoft.grid.TableModelWrapperUtils;
import com.jidesoft.pivot.DummyValues;
import com.jidesoft.pivot.GrandTotalValues;
import com.jidesoft.pivot.HeaderTable;
import com.jidesoft.pivot.HeaderTableModel;
import com.jidesoft.pivot.PivotField;
import com.jidesoft.pivot.PivotTablePane;
import com.jidesoft.pivot.RunningSummaryValues;
import com.jidesoft.pivot.SummaryValues;
import com.jidesoft.pivot.Value;
import com.jidesoft.pivot.Values;
import com.jidesoft.utils.SystemInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.swing.JTable;
import javax.swing.table.TableModel;

import org.apache.poi.hssf.usermodel.HSSFFooter;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Footer;
import org.apache.poi.ss.usermodel.Header;
import org.apache.poi.ss.usermodel.PrintSetup;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * HssfPivotTableUtils is a utility class that let you export the content of a PivotTablePane to Excel.
 * <p/>
 * The Excel 2007 format is used when the client property "ExcelOutputFormat:" of the pivot table pane is "2007".
 * The following sample code shows how to export a pivot table pane to Excel spreadsheet.
 * <pre><code>
 * try {
 *    HssfPivotTableUtils.export(pivotTablePane, "test.xls", "Sheet1", false);
 * 	  // open the exported Excel file.
 *    Desktop.getDesktop().open(new File("test.xls"));
 * }
 * catch (IOException e) {
 *    e.printStackTrace();
 * }
 * </code></pre>
 *
 * @see HssfTableFormat
 */
public class HssfPivotTableUtils extends HssfTableUtils {
    /**
     * Holds whatever setLicenseKey last stored; the static block below fills it only while it is
     * still null.
     */
    private static String _licenseKey;

    static {
        // Runs once when the class loads, so a key already set at that point is kept.
        if (getLicenseKey() == null) {
            setLicenseKey("O5Vr7");
        }
    }


    /**
     * @see #export(PivotTablePane pivotTablePane, String outputFilename, String sheetName, boolean append,
     * HssfTableFormat tableFormat)
     */
    public static boolean export(PivotTablePane pivotTablePane, String outputFilename, String sheetName, boolean append) throws IOException {
        // Uses a fresh default format, so no cell value converter is applied.
        return export(pivotTablePane, outputFilename, sheetName, append, new HssfTableFormat());
    }

    /**
     * @see #exportToWorkbook(org.apache.poi.ss.usermodel.Workbook workbook, String sheetName, PivotTablePane pivotTablePane, HssfTableFormat tableFormat)
     */
    public static boolean export(PivotTablePane pivotTablePane, String outputFilename, String sheetName, boolean append, CellValueConverter cellValueConverter) throws IOException {
        HssfTableFormat tableFormat = new HssfTableFormat();
        tableFormat.setCellValueConverter(cellValueConverter);
        // This overload always freezes panes, whereas the one taking includeTableHeader lets the
        // caller decide.
        tableFormat.setFreezePanes(true);
        return export(pivotTablePane, outputFilename, sheetName, append, tableFormat);
    }

    /**
     * @see #export(PivotTablePane pivotTablePane, String outputFilename, String sheetName, boolean append,
     * HssfTableFormat tableFormat)
     */
    public static boolean export(PivotTablePane pivotTablePane, String outputFilename, String sheetName, boolean append, CellValueConverter cellValueConverter, boolean includeTableHeader) throws IOException {
        HssfTableFormat tableFormat = new HssfTableFormat();
        tableFormat.setCellValueConverter(cellValueConverter);
        // Here includeTableHeader only decides whether panes are frozen.
        tableFormat.setFreezePanes(includeTableHeader);
        return export(pivotTablePane, outputFilename, sheetName, append, tableFormat);
    }

    /**
     * Exports the PivotTablePane to Excel.
     *
     * @param pivotTablePane    the PivotTablePane
     * @param outputFilename    the file name of the output Excel file
     * @param sheetName         the sheet name
     * @param append            true to add the sheet to the output file if that file already exists.
     * @param tableFormat       HssfTableFormat
     */
    public static boolean export(PivotTablePane pivotTablePane, String outputFilename, String sheetName, boolean append, HssfTableFormat tableFormat) throws IOException {
        // Returns false without creating or touching the file when HssfUtils reports the library
        // missing.
        if (!HssfUtils.isHssfInstalled()) {
            return false;
        }
        // Appending to a file that does not exist would fail on read, so that case falls back to a
        // new workbook.
        if (!new File(outputFilename).exists()) {
            append = false;
        }
        // Any other value of this property, including none, selects the older .xls HSSF format.
        boolean excel2007 = "2007".equals(pivotTablePane.getClientProperty("ExcelOutputFormat:"));

        Workbook workbook;
        if (excel2007) {
            if (append) {
                workbook = new XSSFWorkbook(new FileInputStream(outputFilename));
            }
            else {
                workbook = new XSSFWorkbook();
            }
            Object clientProperty = pivotTablePane.getClientProperty("UseSXSSFWorkbook");
            // Only a Boolean true turns on streaming; a string or any other type is ignored.
            boolean sxssf = clientProperty instanceof Boolean;
            if (sxssf) {
                sxssf = (Boolean) clientProperty;
            }
            if (sxssf) {
                clientProperty = pivotTablePane.getClientProperty("FlushRows");
                // Number of rows SXSSF keeps in memory before flushing older ones; a Number in
                // FlushRows overrides the default of 100.
                int rows = 100;
                if (clientProperty instanceof Number) {
                    rows = ((Number) clientProperty).intValue();
                }
                // When appending, the streaming workbook wraps the one read from the file.
                workbook = new SXSSFWorkbook(append ? (XSSFWorkbook) workbook : null, rows);
            }
        }
        else {
            if (append) {
                workbook = new HSSFWorkbook(new FileInputStream(outputFilename));
            }
            else {
                workbook = new HSSFWorkbook();
            }
        }
        exportToWorkbook(workbook, sheetName, pivotTablePane, tableFormat);
        // The output file is opened only after the sheet is filled, so an appended file has been
        // fully read before it is truncated.
        FileOutputStream out = new FileOutputStream(outputFilename);
        try {
            workbook.write(out);
        }
        finally {
            // Closes the file even when the write throws.
            out.close();
        }
        return true;
    }

    /**
     * @see #export(PivotTablePane pivotTablePane, OutputStream outputStream, String sheetName, CellValueConverter
     * cellValueConverter, boolean includeTableHeader)
     */
    public static boolean export(PivotTablePane pivotTablePane, OutputStream outputStream, String sheetName) throws IOException {
        // A null converter exports raw table values, apart from the summary headers that
        // getCellValue turns into text.
        return export(pivotTablePane, outputStream, sheetName, null);
    }

    /**
     * @see #exportToWorkbook(org.apache.poi.ss.usermodel.Workbook workbook, String sheetName, PivotTablePane pivotTablePane, HssfTableFormat tableFormat)
     */
    public static boolean export(PivotTablePane pivotTablePane, OutputStream outputStream, String sheetName, CellValueConverter cellValueConverter) throws IOException {
        return export(pivotTablePane, outputStream, sheetName, cellValueConverter, true);
    }

    /**
     * Exports the pivot table pane to Excel
     *
     * @param pivotTablePane    the pivot table pane
     * @param outputStream      the OutputStream
     * @param sheetName         the sheet name
     * @param cellValueConverter the value converter
     * @param includeTableHeader whether to freeze the panes of the header rows and columns
     */
    public static boolean export(PivotTablePane pivotTablePane, OutputStream outputStream, String sheetName, CellValueConverter cellValueConverter, boolean includeTableHeader) throws IOException {
        if (!HssfUtils.isHssfInstalled()) {
            return false;
        }
        // Unlike the file variant, this always starts a new workbook; there is no append.
        boolean excel2007 = "2007".equals(pivotTablePane.getClientProperty("ExcelOutputFormat:"));
        Workbook workbook;
        if (excel2007) {
            workbook = new XSSFWorkbook();
            Object clientProperty = pivotTablePane.getClientProperty("UseSXSSFWorkbook");
            boolean sxssf = clientProperty instanceof Boolean;
            if (sxssf) {
                sxssf = (Boolean) clientProperty;
            }
            if (sxssf) {
                clientProperty = pivotTablePane.getClientProperty("FlushRows");
                int rows = 100;
                if (clientProperty instanceof Number) {
                    rows = ((Number) clientProperty).intValue();
                }
                workbook = new SXSSFWorkbook(rows);
            }
        }
        else {
            workbook = new HSSFWorkbook();
        }
        HssfTableFormat format = new HssfTableFormat();
        format.setCellValueConverter(cellValueConverter);
        format.setFreezePanes(includeTableHeader);
        exportToWorkbook(workbook, sheetName, pivotTablePane, format);
        // The caller's stream is closed after the write, so nothing more can be written to it
        // afterwards.
        workbook.write(outputStream);
        outputStream.close();
        return true;
    }

    /**
     * Exports the pivot table pane to Excel workbook with an <code>HssfTableFormat</code> object.
     *
     * @param workbook         the Excel workbook
     * @param sheetName        sheet name
     * @param pivotTablePane   the pivot pane
     * @param tableFormat      the format.
     */
    public static void exportToWorkbook(Workbook workbook, String sheetName, PivotTablePane pivotTablePane, HssfTableFormat tableFormat) {
        // An existing sheet with this name is reused, so cells already there at the same positions
        // are overwritten.
        Sheet sheet = workbook.getSheet(sheetName) != null ? workbook.getSheet(sheetName) : workbook.createSheet(sheetName);

        final HssfTableFormat format = tableFormat;
        // Converter for the header tables: values go through getCellValue with the caller's
        // converter, and the data format is -1 when the caller gave no converter.
        CellValueConverter cellValueConverter = new DefaultCellValueConverter() {
            @Override
            public Object convert(JTable table, Object value, int rowIndex, int column) {
                return HssfPivotTableUtils.getCellValue(table, format.getCellValueConverter(), rowIndex, column);
            }

            @Override
            public int getDataFormat(JTable table, Object value, int rowIndex, int column) {
                return format.getCellValueConverter() == null ? -1 : format.getCellValueConverter().getDataFormat(table, value, rowIndex, column);
            }
        };
        PivotField[] columnFields = pivotTablePane.getPivotDataModel().getColumnFields();
        // Column field titles start just right of the visible row header columns, on the start row.
        int col = pivotTablePane.getRowHeaderTable().getColumnCount() - pivotTablePane.getHiddenRowFields().length;
        for (int i = 0; i < columnFields.length; i++) {
            PivotField pivotField = columnFields[i];
            exportToCell(sheet, tableFormat.getStartRow(), i + col + tableFormat.getStartColumn(), pivotField.getTitle());
        }

        PivotField[] dataFields = pivotTablePane.getPivotDataModel().getDataFields();
        // When the row header table is hidden, the column headers and data begin at the format's
        // start column.
        col = pivotTablePane.getRowHeaderTable().isVisible() ? pivotTablePane.getRowHeaderTable().getColumnCount() - pivotTablePane.getHiddenRowFields().length : 0;


        for (int i = 0; i < dataFields.length; i++) {
            PivotField pivotField = dataFields[i];
            // A data field title is written only when there is exactly one data field, and then
            // into the start cell itself, since i is 0.
            if (dataFields.length == 1)
                exportToCell(sheet, tableFormat.getStartRow(), i + tableFormat.getStartColumn(), pivotField.getTitle());
        }


        HssfTableFormat rhTableHeaderformat;
        HssfTableFormat chTableHeaderformat;
        HssfTableFormat dataFormat;
        try {
            // Each block gets its own clone so the caller's format keeps its start row and column.
            rhTableHeaderformat = (HssfTableFormat) tableFormat.clone();
            // Rows below the column header rows and the title row; e.g. start row 0 and 2 column
            // header rows put titles on row 0, column headers on rows 1 and 2, and row headers
            // from row 3.
            rhTableHeaderformat.setStartRow(pivotTablePane.getColumnHeaderTable().getRowCount() + 1 + tableFormat.getStartRow());
            rhTableHeaderformat.setStartColumn(tableFormat.getStartColumn());
            rhTableHeaderformat.setIncludeTableHeader(false);
            rhTableHeaderformat.setCellValueConverter(cellValueConverter);

            chTableHeaderformat = (HssfTableFormat) tableFormat.clone();
            chTableHeaderformat.setStartRow(1 + tableFormat.getStartRow());
            chTableHeaderformat.setStartColumn(col + tableFormat.getStartColumn());
            chTableHeaderformat.setIncludeTableHeader(false);
            chTableHeaderformat.setCellValueConverter(cellValueConverter);

            // The data block keeps the caller's own converter instead of the header wrapper.
            dataFormat = (HssfTableFormat) tableFormat.clone();
            dataFormat.setStartRow(tableFormat.getStartRow() + pivotTablePane.getColumnHeaderTable().getRowCount() + 1);
            dataFormat.setStartColumn(col + tableFormat.getStartColumn());
            dataFormat.setIncludeTableHeader(false);
        }
        catch (CloneNotSupportedException e) {
            // The constructor taking a cause is used only on Java 5 or later.
            if (SystemInfo.isJdk15Above()) {
                throw new IllegalStateException("Failed to clone format", e);
            }
            else {
                throw new IllegalStateException("Failed to clone format");
            }
        }

        JTable columnHeaderTable = pivotTablePane.getColumnHeaderTable();
        if (columnHeaderTable.isVisible()) {
            exportToSheet(pivotTablePane.getColumnHeaderTable(), workbook, sheet, chTableHeaderformat);
        }

        // column headers: the row field titles go on the last column header row, written after
        // the rows above it since a streaming sheet cannot go back to a flushed row
        PivotField[] rowFields = pivotTablePane.getPivotDataModel().getRowFields();
        int titleColumn = -1;
        for (int i = 0; i < rowFields.length; i++) {
            PivotField pivotField = rowFields[i];
            // row fields with hidden columns are skipped
            if (pivotTablePane.getRowHeaderTable().getColumnModel().getColumn(i).getWidth() != 0) {
                titleColumn++;
                exportToCell(sheet, pivotTablePane.getColumnHeaderTable().getRowCount() + tableFormat.getStartRow(), titleColumn + tableFormat.getStartColumn(), pivotField.getTitle());
            }
        }

        JTable dataTable = pivotTablePane.getDataTable();
        // A streaming workbook is recognized by its class name.
        boolean isSXSSFWorkbook = workbook.getClass().getName().contains("SXSSF");
        if (!isSXSSFWorkbook) {
            if (pivotTablePane.getRowHeaderTable().isVisible()) {
                exportToSheet(pivotTablePane.getRowHeaderTable(), workbook, sheet, rhTableHeaderformat);
            }

            exportToSheet(dataTable, workbook, sheet, dataFormat);
        }
        else { // SXSSF workbooks are written one row at a time
            // Each table row is written as a one-row slice, header first and then data, so sheet
            // rows are created in ascending order.
            int startRow = rhTableHeaderformat.getStartRow();
            JTable header = pivotTablePane.getRowHeaderTable();
            for (int row = 0; row < dataTable.getRowCount(); row++) {
                if (pivotTablePane.getRowHeaderTable().isVisible()) {
                    rhTableHeaderformat.setStartRow(startRow + row);
                    // firstRow picks the table row to export and numberOfRows limits the slice to
                    // that row.
                    rhTableHeaderformat.setFirstRow(row);
                    rhTableHeaderformat.setNumberOfRows(1);
                    exportToSheet(header, workbook, sheet, rhTableHeaderformat);
                }
                dataFormat.setStartRow(startRow + row);
                dataFormat.setFirstRow(row);
                dataFormat.setNumberOfRows(1);
                exportToSheet(dataTable, workbook, sheet, dataFormat);
            }
            // the print area below starts from the data's first row
            dataFormat.setStartRow(startRow);
        }

        PrintSetup printSetup = sheet.getPrintSetup();
        // Lets Excel place page breaks automatically.
        sheet.setAutobreaks(true);

        printSetup.setLandscape(tableFormat.isPrintLandscape());

        if (tableFormat.isPrintFitToPage()) {
            // A fit of 1 by 1 shrinks the whole print area onto a single page.
            printSetup.setFitHeight((short) 1);
            printSetup.setFitWidth((short) 1);
        }

        // The print area runs from cell 0,0 to the end of the data block, so it covers the titles
        // and headers as well.
        workbook.setPrintArea(workbook.getSheetIndex(sheet), 0, dataFormat.getStartColumn() + dataTable.getColumnCount(), 0, dataFormat.getStartRow() + dataTable.getRowCount());

        if (tableFormat.isIncludePageNumbers()) {
            Footer footer = sheet.getFooter();
            // page() and numPages() are field codes that Excel fills in when printing.
            footer.setRight("Page " + HSSFFooter.page() + " of " + HSSFFooter.numPages());
        }

        Header header = sheet.getHeader();
        header.setCenter(tableFormat.getHeader());

        if (tableFormat.isFreezePanes()) {
            // col is 0 when the row header table is hidden, so nothing is frozen then; otherwise
            // the row header columns and every header row above the data stay in view.
            if (col > 0) {
                sheet.createFreezePane(col + tableFormat.getStartColumn(), pivotTablePane.getColumnHeaderTable().getRowCount() + 1 + tableFormat.getStartRow());
            }
        }

        boolean shouldGroup = tableFormat.isGroupExpandable();
        if (shouldGroup) {
            if (workbook.getClass().getName().contains("SXSSF")) {
                // rows are not grouped in an SXSSFWorkbook.
                return;
            }
            // Sheet row of the first row header row, used as the base for every grouped range.
            int row = rhTableHeaderformat.getStartRow();
            TableModel model = TableModelWrapperUtils.getActualTableModel(pivotTablePane.getRowHeaderTable().getModel(), HeaderTableModel.class);
            boolean isHeaderTableModel = model instanceof HeaderTableModel;
            if (isHeaderTableModel) {
                int colCount = model.getColumnCount();
                int rowCount = model.getRowCount();
                // Scans header columns from the second-to-last leftwards; for each expanded value
                // with children spanning more than two visible rows, the rows after its first one
                // are grouped except the last.
                for (int c = colCount - 2; c >= 0; c--) {
                    for (int r = 0; r < rowCount; ) {
                        Value value = ((HeaderTableModel) model).getValuesAt(r).getValueAt(c);
                        if (value instanceof Expandable && ((Expandable) value).isExpanded() && ((Expandable) value).hasChildren() && ((Expandable) value).getNumberOfVisibleExpandable() > 2) {
                            // E.g. row 3 and a value at r 0 spanning 4 rows: rows 4 to 6 are
                            // grouped and r jumps to 4, past the span.
                            int firstRow = row + r + 1;
                            sheet.groupRow(firstRow, firstRow + ((Expandable) value).getNumberOfVisibleExpandable() - 2);
                            // Skipping the whole span stops rows inside an already grouped value
                            // in this column from being checked again.
                            r += ((Expandable) value).getNumberOfVisibleExpandable();
                        }
                        else {
                            r++;
                        }
                    }
                }
                // With a row grand total shown, all rows except the last one are grouped; e.g. row
                // 3 and 10 rows group sheet rows 3 to 11.
                if (((HeaderTableModel) model).getPivotDataModel().isShowGrandTotalForRow() && rowCount >= 2) {
                    sheet.groupRow(row, row + rowCount - 2);
                }
            }
        }
    }

    /**
     * For a header table backed by a HeaderTableModel, picks the Values by row for a row header
     * and by column for a column header; summary, grand total, running summary and dummy cells
     * return the header's own text, and all other cells go through the converter or are returned
     * raw when it is null.
     */
    private static Object getCellValue(JTable table, CellValueConverter cellValueConverter, int rowIndex, int column) {
        TableModel model = table.getModel();
        if (table instanceof HeaderTable && model instanceof HeaderTableModel) {
            Values values = ((HeaderTableModel) model).isRowHeader() ? ((HeaderTableModel) model).getValuesAt(rowIndex) : ((HeaderTableModel) model).getValuesAt(column);
            if (values instanceof SummaryValues || values instanceof GrandTotalValues || values instanceof RunningSummaryValues || values instanceof DummyValues) {
                return ((HeaderTable) table).getValueAtInString(rowIndex, column, cellValueConverter);
            }
        }

        if (cellValueConverter == null) {
            return table.getValueAt(rowIndex, column);
        }
        return cellValueConverter.convert(table, table.getValueAt(rowIndex, column), rowIndex, column);
    }

    /**
     * Sets the license key.
     *
     * @param licenseKey the new license key.
     */
    public static void setLicenseKey(String licenseKey) {
        HssfPivotTableUtils._licenseKey = licenseKey;
    }

    /**
     * Gets the license key.
     *
     * @return the current license key.
     */
    public static String getLicenseKey() {
        return _licenseKey;
    }
}
