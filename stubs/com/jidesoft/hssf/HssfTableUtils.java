// Stand-in for the outside component library: exports JTables into Apache POI sheets.
package com.jidesoft.hssf;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JTable;
import javax.swing.table.TableColumnModel;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import com.jidesoft.grid.ValueConverter;

public class HssfTableUtils {
    /**
     * Built-in Excel format "m/d/yy", used for dates when the converter gives no format.
     */
    private static final int DATE_FORMAT = 14;

    /**
     * One cell style per workbook and data format, so row-by-row exports reuse them.
     */
    private static final Map<Workbook, Map<Integer, CellStyle>> STYLES = new WeakHashMap<Workbook, Map<Integer, CellStyle>>();

    protected HssfTableUtils() {
    }

    /**
     * Converts cell values for export. Row and column are view indexes of the table.
     */
    public interface CellValueConverter extends ValueConverter<JTable, Object> {
        Object convert(JTable table, Object value, int row, int column);

        /**
         * The Excel data format index for the cell; -1 means the default format.
         */
        int getDataFormat(JTable table, Object value, int row, int column);
    }

    /**
     * Keeps values as they are, with the default format.
     */
    public static class DefaultCellValueConverter implements CellValueConverter {
        public Object convert(JTable table, Object value, int row, int column) {
            return value;
        }

        public int getDataFormat(JTable table, Object value, int row, int column) {
            return -1;
        }
    }

    /**
     * Writes the value into the cell at (row, column), creating the row and cell if missing.
     */
    public static void exportToCell(Sheet sheet, int row, int column, Object value) {
        writeCell(sheet, row, column, value, -1);
    }

    /**
     * Writes the table into the sheet from the format's start row and column: the column names
     * first when the header is included, then the table rows from the format's first row on.
     * Each value goes through the format's converter and gets its data format. Zero-width
     * (hidden) columns are left out.
     */
    public static void exportToSheet(JTable table, Workbook workbook, Sheet sheet, HssfTableFormat format) {
        CellValueConverter converter = format.getCellValueConverter();
        TableColumnModel columns = table.getColumnModel();
        int sheetRow = format.getStartRow();
        if (format.isIncludeTableHeader()) {
            int sheetColumn = format.getStartColumn();
            for (int column = 0; column < table.getColumnCount(); column++) {
                if (columns.getColumn(column).getWidth() != 0) {
                    writeCell(sheet, sheetRow, sheetColumn++, table.getColumnName(column), -1);
                }
            }
            sheetRow++;
        }
        int first = Math.max(0, format.getFirstRow());
        int end = format.getNumberOfRows() < 0 ? table.getRowCount() : Math.min(table.getRowCount(), first + format.getNumberOfRows());
        for (int row = first; row < end; row++, sheetRow++) {
            int sheetColumn = format.getStartColumn();
            for (int column = 0; column < table.getColumnCount(); column++) {
                if (columns.getColumn(column).getWidth() == 0) {
                    continue;
                }
                Object value = table.getValueAt(row, column);
                int dataFormat = -1;
                if (converter != null) {
                    dataFormat = converter.getDataFormat(table, value, row, column);
                    value = converter.convert(table, value, row, column);
                }
                writeCell(sheet, sheetRow, sheetColumn++, value, dataFormat);
            }
        }
    }

    private static void writeCell(Sheet sheet, int rowIndex, int columnIndex, Object value, int dataFormat) {
        Row row = sheet.getRow(rowIndex);
        if (row == null) {
            row = sheet.createRow(rowIndex);
        }
        Cell cell = row.getCell(columnIndex);
        if (cell == null) {
            cell = row.createCell(columnIndex);
        }
        if (value instanceof Calendar) {
            value = ((Calendar) value).getTime();
        }
        if (value == null) {
            cell.setBlank();
        }
        else if (value instanceof Number) {
            cell.setCellValue(((Number) value).doubleValue());
        }
        else if (value instanceof Boolean) {
            cell.setCellValue((Boolean) value);
        }
        else if (value instanceof Date) {
            cell.setCellValue((Date) value);
            if (dataFormat == -1) {
                dataFormat = DATE_FORMAT;
            }
        }
        else {
            cell.setCellValue(value.toString());
        }
        if (dataFormat != -1) {
            cell.setCellStyle(style(sheet.getWorkbook(), dataFormat));
        }
    }

    private static CellStyle style(Workbook workbook, int dataFormat) {
        synchronized (STYLES) {
            Map<Integer, CellStyle> styles = STYLES.computeIfAbsent(workbook, w -> new HashMap<Integer, CellStyle>());
            CellStyle style = styles.get(dataFormat);
            if (style == null) {
                style = workbook.createCellStyle();
                style.setDataFormat((short) dataFormat);
                styles.put(dataFormat, style);
            }
            return style;
        }
    }
}
